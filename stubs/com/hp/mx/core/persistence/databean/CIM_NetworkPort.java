package com.hp.mx.core.persistence.databean;

/**
 * Stand-in for the management server's stored CIM_NetworkPort, also used for CIM_FCPort.
 */
public class CIM_NetworkPort extends DataBean
{
    public CIM_NetworkPort()
    {
        this("CIM_NetworkPort");
    }

    CIM_NetworkPort(String cimClass)
    {
        super(cimClass);
    }

    /** @return the PortType value, e.g. Common.PORT_TYPE_G, or null when not set */
    public Integer getPortType()                    { return getInteger("PortType"); }
    public Short[] getOperationalStatus()           { return getShortArray("OperationalStatus"); }
    public void setR_OperationalStatus(String s)    { setAttribute("R_OperationalStatus", s); }
}
