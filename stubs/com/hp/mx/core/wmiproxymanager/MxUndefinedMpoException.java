package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a management path object is not held. */
public class MxUndefinedMpoException extends MxException
{
    public MxUndefinedMpoException(String msg) { super(msg); }
}
