package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a management path object is not valid. */
public class MxInvalidMpoException extends MxException
{
}
