package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a node's IP address is not valid. */
public class MxInvalidIPAddressException extends MxException
{
}
