package com.hp.mx.core.daemon;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: a transaction is not valid. */
public class MxInvalidTransactionException extends MxException
{
}
