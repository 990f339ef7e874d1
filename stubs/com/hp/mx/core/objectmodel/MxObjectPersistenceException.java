package com.hp.mx.core.objectmodel;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: an object could not be read or stored. */
public class MxObjectPersistenceException extends MxException
{
}
