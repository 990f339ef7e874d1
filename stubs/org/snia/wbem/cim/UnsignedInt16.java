package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's uint16 value.
 */
public class UnsignedInt16 extends Number
{
    private final int n;

    public UnsignedInt16(int n)
    {
        if (n < 0 || n > 0xFFFF)
            throw new NumberFormatException("uint16 out of range: " + n);
        this.n = n;
    }

    public int intValue() { return n; }
    public long longValue() { return n; }
    public float floatValue() { return n; }
    public double doubleValue() { return n; }
    public String toString() { return Integer.toString(n); }
}
