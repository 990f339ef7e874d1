package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a node name is not valid. */
public class MxInvalidNodeNameException extends MxException
{
    public MxInvalidNodeNameException(String msg) { super(msg); }
}
