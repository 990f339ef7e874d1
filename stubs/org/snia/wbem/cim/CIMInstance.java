package org.snia.wbem.cim;

import java.util.Vector;

/**
 * Stand-in for the WBEM client library's instance: its class name and properties.
 */
public class CIMInstance
{
    private final String sClassName;
    private final Vector vProperties;

    public CIMInstance(String className, Vector properties)
    {
        sClassName = className;
        vProperties = properties;
    }

    public String getClassName()
    {
        return sClassName;
    }

    /**
     * An instance is named by its class.
     */
    public String getName()
    {
        return sClassName;
    }

    /**
     * @return the property of that name, compared ignoring case, or null when absent
     */
    public CIMProperty getProperty(String name)
    {
        for (int i = 0; i < vProperties.size(); i++)
        {
            CIMProperty p = (CIMProperty) vProperties.get(i);
            if (p.getName().equalsIgnoreCase(name))
                return p;
        }
        return null;
    }

    public Vector getProperties()
    {
        return vProperties;
    }

    /**
     * @return the key properties
     */
    public Vector getKeyValuePairs()
    {
        Vector v = new Vector();
        for (int i = 0; i < vProperties.size(); i++)
        {
            CIMProperty p = (CIMProperty) vProperties.get(i);
            if (p.isKey())
                v.add(p);
        }
        return v;
    }

    public String toString()
    {
        return sClassName + vProperties;
    }
}
