package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a node is locked by another transaction. */
public class MxNodeIsLockedException extends MxException
{
}
