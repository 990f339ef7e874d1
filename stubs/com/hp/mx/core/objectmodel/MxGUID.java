package com.hp.mx.core.objectmodel;

/** Stand-in for the management server's object identifier: a long key. */
public class MxGUID
{
    private final long lKey;

    public MxGUID(long key)
    {
        lKey = key;
    }

    public long getKey()
    {
        return lKey;
    }

    public boolean equals(Object o)
    {
        return o instanceof MxGUID && ((MxGUID) o).lKey == lKey;
    }

    public int hashCode()
    {
        return Long.hashCode(lKey);
    }

    public String toString()
    {
        return String.valueOf(lKey);
    }
}
