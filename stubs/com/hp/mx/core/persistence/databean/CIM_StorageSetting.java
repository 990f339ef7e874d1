package com.hp.mx.core.persistence.databean;

/**
 * Stand-in for the management server's stored CIM_StorageSetting.
 */
public class CIM_StorageSetting extends DataBean
{
    public CIM_StorageSetting()
    {
        super("CIM_StorageSetting");
    }

    public String getElementName()                  { return (String) getAttribute("ElementName"); }
}
