package com.hp.mx.core.persistence.databean;

/**
 * Stand-in for the management server's bean factory: the typed bean for the CIM classes
 * that have one, else a plain DataBean of the class.
 */
public class DataBeanFactory
{
    /**
     * @param cimClass a CIM class name, compared ignoring case
     * @return a new bean of that class (a CIM_FCPort is a CIM_NetworkPort bean)
     */
    public static DataBean createDataBean(String cimClass)
    {
        if (cimClass == null)
            throw new IllegalArgumentException("No CIM class for the bean");
        if (cimClass.equalsIgnoreCase("CIM_ComputerSystem"))
            return new CIM_ComputerSystem();
        if (cimClass.equalsIgnoreCase("CIM_PortController"))
            return new CIM_PortController();
        if (cimClass.equalsIgnoreCase("CIM_NetworkPort"))
            return new CIM_NetworkPort();
        if (cimClass.equalsIgnoreCase("CIM_FCPort"))
            return new CIM_NetworkPort("CIM_FCPort");
        if (cimClass.equalsIgnoreCase("CIM_StorageVolume"))
            return new CIM_StorageVolume();
        if (cimClass.equalsIgnoreCase("CIM_StorageSetting"))
            return new CIM_StorageSetting();
        return new DataBean(cimClass);
    }
}
