package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a node was changed without being locked. */
public class MxNodeIsNotLockedException extends MxException
{
}
