package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: an operation is not allowed on a management path object. */
public class MxInvalidMpoOperationException extends MxException
{
}
