package com.hp.mx.core.nodemanager;

/** Stand-in for the management server's node subtypes: each constant's toString() is the subtype name. */
public class NodeSubTypeMapper
{
    public static final NodeSubTypeMapper SMI_SUBTYPE = new NodeSubTypeMapper("SMI-S");
    public static final NodeSubTypeMapper STORAGE_SUBTYPE = new NodeSubTypeMapper("Storage");
    public static final NodeSubTypeMapper STORAGE_ESSENTIALS_SUBTYPE = new NodeSubTypeMapper("SE");

    private final String sName;

    private NodeSubTypeMapper(String name)
    {
        sName = name;
    }

    public String toString()
    {
        return sName;
    }
}
