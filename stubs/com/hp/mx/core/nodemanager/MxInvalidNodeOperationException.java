package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: an operation is not allowed on a node. */
public class MxInvalidNodeOperationException extends MxException
{
    public MxInvalidNodeOperationException(String msg) { super(msg); }
}
