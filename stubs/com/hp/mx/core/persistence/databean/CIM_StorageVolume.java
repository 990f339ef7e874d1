package com.hp.mx.core.persistence.databean;

import java.util.Set;

/**
 * Stand-in for the management server's stored CIM_StorageVolume.
 */
public class CIM_StorageVolume extends DataBean
{
    public CIM_StorageVolume()
    {
        super("CIM_StorageVolume");
    }

    public Short[] getOperationalStatus()           { return getShortArray("OperationalStatus"); }
    /** @return -1 when not set */
    public short getPackageRedundancy()             { return getShort("PackageRedundancy"); }
    /** @return -1 when not set */
    public short getDataRedundancy()                { return getShort("DataRedundancy"); }
    public Set getSettings()                        { return getAssociated(CIM_StorageSetting.class); }

    public void setR_RaidLevel(String s)            { setAttribute("R_RaidLevel", s); }
    public void setR_OperationalStatus(String s)    { setAttribute("R_OperationalStatus", s); }
}
