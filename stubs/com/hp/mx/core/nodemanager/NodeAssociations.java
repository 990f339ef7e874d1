package com.hp.mx.core.nodemanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the management server's associations of one device: for each association type, the
 * keys of the devices it is linked to. NodeAssociationsManager keeps them.
 */
public class NodeAssociations
{
    private final int nDeviceKey;
    private final LinkedHashMap links = new LinkedHashMap();   // type -> List of Integer device keys

    NodeAssociations(int deviceKey)
    {
        nDeviceKey = deviceKey;
    }

    void add(String type, int deviceKey)
    {
        List keys = (List) links.get(type);
        if (keys == null)
            links.put(type, keys = new ArrayList());
        if (!keys.contains(deviceKey))
            keys.add(deviceKey);
    }

    void remove(String type, int deviceKey)
    {
        List keys = (List) links.get(type);
        if (keys != null && keys.remove(Integer.valueOf(deviceKey)) && keys.isEmpty())
            links.remove(type);
    }

    /** Drops the links of that type and returns the keys they led to. */
    List removeType(String type)
    {
        List keys = (List) links.remove(type);
        return keys == null ? new ArrayList() : keys;
    }

    public String toString()
    {
        return "device " + nDeviceKey + ": " + (links.isEmpty() ? "no links" : links.toString());
    }
}
