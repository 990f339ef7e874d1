package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

/** Stand-in for the management server's exception: node associations could not be read or stored. */
public class NodeAssociationsPersistenceException extends MxException
{
}
