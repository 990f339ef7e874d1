package com.hp.mx.core.persistence.databean;

import java.util.Set;

/**
 * Stand-in for the management server's stored CIM_PortController (e.g. an HBA).
 */
public class CIM_PortController extends DataBean
{
    public CIM_PortController()
    {
        super("CIM_PortController");
    }

    public Short[] getOperationalStatus()           { return getShortArray("OperationalStatus"); }
    public Set getPorts()                           { return getAssociated(CIM_NetworkPort.class); }

    public Integer getR_PortCount()                 { return getInteger("R_PortCount"); }
    public void setR_PortCount(Integer n)           { setAttribute("R_PortCount", n); }
    public Integer getR_PortUtilized()              { return getInteger("R_PortUtilized"); }
    public void setR_PortUtilized(Integer n)        { setAttribute("R_PortUtilized", n); }
    public void setR_OperationalStatus(String s)    { setAttribute("R_OperationalStatus", s); }
}
