package org.snia.wbem.client;

import java.util.Enumeration;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;

/**
 * Stand-in for the WBEM client library's handle on a CIM server: the operations the
 * tools call. A path that carries a namespace is asked in that namespace, else in the
 * handle's own. Enumerations hold CIMObjectPath or CIMInstance objects.
 */
public interface CIMOMHandle
{
    Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException;

    Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException;

    Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException;

    CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
            String role, String resultRole) throws CIMException;

    Enumeration associators(CIMObjectPath path, String assocClass, String resultClass, String role,
            String resultRole, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException;

    Enumeration referenceNames(CIMObjectPath path, String resultClass, String role) throws CIMException;

    Enumeration references(CIMObjectPath path, String resultClass, String role, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException;
}
