package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MxNode;

/**
 * Stand-in for the management server's base of identifier plug-ins. The host runs identifyNode on
 * a node; the identifier records the types and subtypes it suggests in the identification data.
 */
public abstract class BaseIdentifier
{
    public abstract void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject);
}
