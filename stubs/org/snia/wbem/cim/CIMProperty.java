package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's property: a name, a value (null when the
 * property has none) and whether it is a key.
 */
public class CIMProperty
{
    private final String sName;
    private final CIMValue value;
    private final boolean bKey;

    public CIMProperty(String name, CIMValue value)
    {
        this(name, value, false);
    }

    public CIMProperty(String name, CIMValue value, boolean key)
    {
        sName = name;
        this.value = value;
        bKey = key;
    }

    public String getName()
    {
        return sName;
    }

    public CIMValue getValue()
    {
        return value;
    }

    public boolean isKey()
    {
        return bKey;
    }

    public String toString()
    {
        return sName + "=" + value;
    }
}
