package com.hp.mx.core.persistence.util.storage;

/**
 * Stand-in for the management server's storage persistence constants.
 */
public class Common
{
    /**
     * The PortType value of an FC G port (CIM_FCPort.PortType).
     */
    public static final Integer PORT_TYPE_G = Integer.valueOf(18);
}
