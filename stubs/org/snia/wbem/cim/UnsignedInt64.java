package org.snia.wbem.cim;

import java.math.BigInteger;

/**
 * Stand-in for the WBEM client library's uint64 value.
 */
public class UnsignedInt64 extends Number
{
    private final BigInteger n;

    public UnsignedInt64(BigInteger n)
    {
        if (n.signum() < 0 || n.bitLength() > 64)
            throw new NumberFormatException("uint64 out of range: " + n);
        this.n = n;
    }

    public int intValue() { return n.intValue(); }
    public long longValue() { return n.longValue(); }
    public float floatValue() { return n.floatValue(); }
    public double doubleValue() { return n.doubleValue(); }
    public BigInteger bigIntValue() { return n; }
    public String toString() { return n.toString(); }
}
