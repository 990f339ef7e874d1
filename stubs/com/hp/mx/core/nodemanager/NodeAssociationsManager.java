package com.hp.mx.core.nodemanager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the management server's store of node associations, kept in memory by device key.
 * A link between two devices is kept as two entries, one on each device.
 */
public class NodeAssociationsManager
{
    private static NodeAssociationsManager defaultManager = new NodeAssociationsManager();

    private final HashMap byDevice = new HashMap();   // Integer device key -> NodeAssociations

    public static NodeAssociationsManager getDefaultManager()
    {
        return defaultManager;
    }

    /** Forgets every association (for tests). */
    public static void reset()
    {
        defaultManager = new NodeAssociationsManager();
    }

    /** The device's associations; when it has none, an empty set if create is true, else null. */
    public synchronized NodeAssociations getNodeAssociations(int deviceKey, boolean create)
    {
        NodeAssociations na = (NodeAssociations) byDevice.get(deviceKey);
        if (na == null && create)
        {
            na = new NodeAssociations(deviceKey);
            byDevice.put(deviceKey, na);
        }
        return na;
    }

    /** Links the two devices with that type: an entry on each. */
    public synchronized void addAssociation(int fromKey, int toKey, String type)
    {
        getNodeAssociations(fromKey, true).add(type, toKey);
        getNodeAssociations(toKey, true).add(type, fromKey);
    }

    /** Drops the device's links of that type and, on each device they led to, the entry back. */
    public synchronized void deleteBothEntriesForThisDeviceAndAssocType(int deviceKey, String type)
            throws NodeAssociationsPersistenceException
    {
        NodeAssociations na = (NodeAssociations) byDevice.get(deviceKey);
        if (na == null)
            return;
        for (Iterator i = na.removeType(type).iterator(); i.hasNext();)
        {
            NodeAssociations other = (NodeAssociations) byDevice.get(i.next());
            if (other != null)
                other.remove(type, deviceKey);
        }
    }
}
