package com.hp.wbemutil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;
import org.snia.wbem.client.CIMOMHandle;

/**
 * Stand-in for the outside WBEM utility library (not served): the helpers the tools
 * call, doing their work through a CIMOMHandle.
 */
public class CIMUtil
{
    /**
     * The registered profiles that the storage tools collect.
     */
    public static final List SUPPORTED_SMI_PROFILES = Collections.unmodifiableList(
            Arrays.asList(new String[] {"Array", "Switch", "Storage Library", "FC HBA"}));

    /**
     * Connects with the given protocol and makes a trial request, so that a server
     * that can't be reached or refuses the credentials fails here.
     */
    public static CIMOMHandle connect(String ip, String port, String namespace,
            String user, String password, boolean ssl) throws CIMException
    {
        String sProtocol = ssl ? "https" : "http";
        CIMClient cc = new CIMClient(new CIMNameSpace(sProtocol + "://" + ip + ":" + port, namespace),
                user, password, 2);
        cc.enumerateClassNames(new CIMObjectPath("CIM_ComputerSystem"), false);
        return cc;
    }

    /**
     * Follows an association through referenceNames(path, assocClass, role): reads each
     * association instance and takes its far-end reference (the resultRole one, or the
     * reference that isn't the object), keeping those of resultClass or a subclass.
     * The results keep referenceNames order.
     */
    public static Enumeration associatorNames(CIMOMHandle handle, CIMObjectPath path,
            String assocClass, String resultClass, String role, String resultRole) throws CIMException
    {
        Vector vResult = new Vector();
        Set classes = null;
        Enumeration eAssoc = handle.referenceNames(path, assocClass, role);
        while (eAssoc.hasMoreElements())
        {
            CIMObjectPath pAssoc = (CIMObjectPath) eAssoc.nextElement();
            CIMInstance oAssoc = handle.getInstance(pAssoc, false, false, false, null);
            Vector vProps = oAssoc.getProperties();
            for (int i = 0; i < vProps.size(); i++)
            {
                CIMProperty prop = (CIMProperty) vProps.get(i);
                Object o = prop.getValue() == null ? null : prop.getValue().getValue();
                if (!(o instanceof CIMObjectPath))
                    continue;
                CIMObjectPath pFar = (CIMObjectPath) o;
                boolean bFarEnd = resultRole != null ? prop.getName().equalsIgnoreCase(resultRole)
                        : !sameObject(path, pFar);
                if (!bFarEnd)
                    continue;
                if (resultClass != null)
                {
                    if (classes == null)
                        classes = getSubclasses(handle, resultClass, pFar.getNameSpace());
                    if (!classes.contains(pFar.getObjectName().toLowerCase()))
                        continue;
                }
                vResult.add(pFar);
            }
        }
        return vResult.elements();
    }

    /**
     * @return the lower-case names of the class and of the classes under it
     */
    private static Set getSubclasses(CIMOMHandle handle, String className, String namespace) throws CIMException
    {
        Set s = new HashSet();
        s.add(className.toLowerCase());
        Enumeration e = handle.enumerateClassNames(new CIMObjectPath(className, namespace), true);
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            String sName = o instanceof CIMObjectPath ? ((CIMObjectPath) o).getObjectName() : o.toString();
            s.add(sName.toLowerCase());
        }
        return s;
    }

    private static boolean sameObject(CIMObjectPath a, CIMObjectPath b)
    {
        CIMObjectPath c = new CIMObjectPath(b.getObjectName(), b.getKeys());
        c.setNameSpace(a.getNameSpace());
        return a.equals(c);
    }

    /**
     * @return the CIM_RegisteredProfile instance names (subprofiles included)
     */
    public static List getRegisteredProfiles(CIMOMHandle handle) throws CIMException
    {
        return Collections.list(handle.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredProfile")));
    }

    /**
     * Keeps in profiles the paths whose RegisteredName is one of supported.
     */
    public static void filterProfiles(CIMOMHandle handle, List profiles, List supported) throws CIMException
    {
        for (Iterator it = profiles.iterator(); it.hasNext();)
        {
            CIMInstance o = handle.getInstance((CIMObjectPath) it.next(), false, false, false, null);
            if (!supported.contains(getValue(o, "RegisteredName")))
                it.remove();
        }
    }

    /**
     * @return the systems that conform to the profile, with their namespace
     */
    public static List getManagedElements(CIMOMHandle handle, CIMObjectPath profile) throws CIMException
    {
        return Collections.list(associatorNames(handle, profile, "CIM_ElementConformsToProfile", "CIM_System",
                null, null));
    }

    /**
     * The hosts of an HBA profile conform to it as any other system does, so isHba changes nothing here.
     */
    public static List getManagedElements(CIMOMHandle handle, CIMObjectPath profile, boolean isHba)
            throws CIMException
    {
        return getManagedElements(handle, profile);
    }

    /**
     * @return the value object of the instance's property, or null
     */
    public static Object getValue(CIMInstance instance, String name)
    {
        CIMProperty p = instance.getProperty(name);
        if (p == null)
            return null;
        CIMValue v = p.getValue();
        return v == null ? null : v.getValue();
    }
}
