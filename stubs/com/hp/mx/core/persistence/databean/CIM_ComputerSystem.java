package com.hp.mx.core.persistence.databean;

import java.util.Set;

/**
 * Stand-in for the management server's stored CIM_ComputerSystem (an array, one of its
 * controllers, a switch or a host).
 */
public class CIM_ComputerSystem extends DataBean
{
    public CIM_ComputerSystem()
    {
        super("CIM_ComputerSystem");
    }

    public String getName()                         { return (String) getAttribute("Name"); }
    public Short[] getOperationalStatus()           { return getShortArray("OperationalStatus"); }

    /** @return the associated computer systems, e.g. an array's controllers */
    public Set getControllers()                     { return getAssociated(CIM_ComputerSystem.class); }
    public Set getPortControllers()                 { return getAssociated(CIM_PortController.class); }
    public Set getPorts()                           { return getAssociated(CIM_NetworkPort.class); }
    public Set getStorageVolumes()                  { return getAssociated(CIM_StorageVolume.class); }

    public Integer getR_PortCount()                 { return getInteger("R_PortCount"); }
    public void setR_PortCount(Integer n)           { setAttribute("R_PortCount", n); }
    public Integer getR_PortUtilized()              { return getInteger("R_PortUtilized"); }
    public void setR_PortUtilized(Integer n)        { setAttribute("R_PortUtilized", n); }
    public void setR_OperationalStatus(String s)    { setAttribute("R_OperationalStatus", s); }
}
