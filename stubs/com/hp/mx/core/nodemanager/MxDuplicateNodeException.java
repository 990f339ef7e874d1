package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: another node already has this name. */
public class MxDuplicateNodeException extends MxException
{
    public MxDuplicateNodeException(String msg) { super(msg); }
}
