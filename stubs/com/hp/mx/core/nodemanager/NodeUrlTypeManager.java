package com.hp.mx.core.nodemanager;

import java.util.HashMap;

/** Stand-in for the management server's registry of device URL types, kept in memory by name. */
public class NodeUrlTypeManager
{
    private static NodeUrlTypeManager defaultManager = new NodeUrlTypeManager();

    private final HashMap types = new HashMap();

    public static NodeUrlTypeManager getDefaultManager()
    {
        return defaultManager;
    }

    /** Forgets every URL type (for tests). */
    public static void reset()
    {
        defaultManager = new NodeUrlTypeManager();
    }

    /** The type of that name, or null. */
    public synchronized DeviceUrlType getUrlTypeByName(String name)
    {
        return (DeviceUrlType) types.get(name);
    }

    /**
     * Registers a type under its name, replacing any of that name. The stand-in keeps the name and
     * the builder class name; the priority, template, description and tool are not used.
     */
    public synchronized DeviceUrlType registerUrlType(String name, int priority, String urlTemplate,
            String description, String builderClassName, String toolName)
    {
        DeviceUrlType type = new DeviceUrlType(name, builderClassName);
        types.put(name, type);
        return type;
    }
}
