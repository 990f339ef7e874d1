package org.snia.wbem.cim;

import java.util.Vector;

/**
 * Stand-in for the WBEM client library's value. getValue() is a String, Boolean,
 * UnsignedInt16/32/64, a CIMObjectPath for a reference, or a Vector for an array.
 * toString() is the bare value, without quotes; an array's elements are joined by commas.
 */
public class CIMValue
{
    private final Object oValue;
    private final CIMDataType type;

    public CIMValue(Object value)
    {
        oValue = value;
        type = CIMDataType.of(value);
    }

    public Object getValue()
    {
        return oValue;
    }

    public CIMDataType getType()
    {
        return type;
    }

    public String toString()
    {
        if (oValue instanceof Vector)
        {
            StringBuffer sb = new StringBuffer();
            Vector v = (Vector) oValue;
            for (int i = 0; i < v.size(); i++)
            {
                if (i > 0)
                    sb.append(',');
                sb.append(v.get(i));
            }
            return sb.toString();
        }
        return String.valueOf(oValue);
    }
}
