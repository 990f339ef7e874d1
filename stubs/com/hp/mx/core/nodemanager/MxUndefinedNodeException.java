package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: no node answers to a name, durable name or key. */
public class MxUndefinedNodeException extends MxException
{
    public MxUndefinedNodeException(String msg) { super(msg); }
}
