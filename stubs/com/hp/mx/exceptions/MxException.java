package com.hp.mx.exceptions;

/** Stand-in for the management server's checked exception, which all its Mx exceptions extend. */
public class MxException extends Exception
{
    protected MxException() { }

    public MxException(String msg) { super(msg); }
}
