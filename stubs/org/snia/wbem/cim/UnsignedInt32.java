package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's uint32 value.
 */
public class UnsignedInt32 extends Number
{
    private final long n;

    public UnsignedInt32(long n)
    {
        if (n < 0 || n > 0xFFFFFFFFL)
            throw new NumberFormatException("uint32 out of range: " + n);
        this.n = n;
    }

    public int intValue() { return (int) n; }
    public long longValue() { return n; }
    public float floatValue() { return n; }
    public double doubleValue() { return n; }
    public String toString() { return Long.toString(n); }
}
