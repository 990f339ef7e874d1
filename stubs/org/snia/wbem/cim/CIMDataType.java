package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's data type. getType() is 9 for a string and
 * 41 for a reference, the two codes the tools test; an array's code is its element's
 * code plus ARRAY_OFFSET. toString() names the type as MOF does ("uint16[]").
 */
public class CIMDataType
{
    public static final int UINT16 = 3;
    public static final int UINT32 = 5;
    public static final int UINT64 = 7;
    public static final int STRING = 9;
    public static final int BOOLEAN = 10;
    public static final int REFERENCE = 41;
    public static final int ARRAY_OFFSET = 100;

    private final int nType;

    public CIMDataType(int type)
    {
        nType = type;
    }

    public int getType()
    {
        return nType;
    }

    public boolean isArray()
    {
        return nType > ARRAY_OFFSET;
    }

    public String toString()
    {
        String s;
        switch (isArray() ? nType - ARRAY_OFFSET : nType)
        {
            case UINT16:    s = "uint16"; break;
            case UINT32:    s = "uint32"; break;
            case UINT64:    s = "uint64"; break;
            case STRING:    s = "string"; break;
            case BOOLEAN:   s = "boolean"; break;
            case REFERENCE: s = "reference"; break;
            default:        s = "unknown"; break;
        }
        return isArray() ? s + "[]" : s;
    }

    /**
     * The type of a value object: String, Boolean, UnsignedInt16/32/64, CIMObjectPath,
     * or a Vector of one of these (an empty Vector is taken as a string array).
     */
    static CIMDataType of(Object o)
    {
        if (o instanceof java.util.Vector)
        {
            java.util.Vector v = (java.util.Vector) o;
            int n = v.isEmpty() ? STRING : of(v.get(0)).getType();
            return new CIMDataType(n + ARRAY_OFFSET);
        }
        if (o instanceof Boolean)       return new CIMDataType(BOOLEAN);
        if (o instanceof UnsignedInt16) return new CIMDataType(UINT16);
        if (o instanceof UnsignedInt32) return new CIMDataType(UINT32);
        if (o instanceof UnsignedInt64) return new CIMDataType(UINT64);
        if (o instanceof CIMObjectPath) return new CIMDataType(REFERENCE);
        return new CIMDataType(STRING);
    }
}
