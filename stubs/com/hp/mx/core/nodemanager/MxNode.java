package com.hp.mx.core.nodemanager;

import com.hp.mx.core.objectmodel.MxGUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the management server's node: one managed system, with its names, type, subtypes,
 * model, management protocols, client attributes and the objects queued for discovery to add. A new
 * node has an empty name and no GUID; MxNodeController gives it its GUID, and so its device key,
 * when it caches it.
 */
public class MxNode implements Cloneable
{
    private String sName = "";
    private String sDurableName;
    private MxGUID guid;
    private String sDeviceType;
    private String sModel;
    private boolean bPending;
    private ArrayList subTypes = new ArrayList();
    private LinkedHashMap protocols = new LinkedHashMap();
    private HashMap clientAttributes = new HashMap();
    private ArrayList deviceAddQueue = new ArrayList();

    public String getName() { return sName; }
    public String getNameString() { return sName; }
    public void setDeviceName(String name) { sName = name; }
    public String getDurableName() { return sDurableName; }
    public void setDurableName(String durableName) { sDurableName = durableName; }
    public MxGUID getGUID() { return guid; }
    public String getDeviceType() { return sDeviceType; }
    public void setDeviceType(String type) { sDeviceType = type; }
    public String getModel() { return sModel; }
    public void setModel(String model) { sModel = model; }
    public String getClientAttribute(String name) { return (String) clientAttributes.get(name); }
    public void setClientAttribute(String name, String value) { clientAttributes.put(name, value); }
    public void addObjectToDeviceAddQueue(Object o) { deviceAddQueue.add(o); }
    /** Marks the node as waiting for discovery to take its queue. */
    public void setDevicePending() { bPending = true; }

    /** Set by MxNodeController when it caches the node. */
    public void setGUID(MxGUID guid)
    {
        this.guid = guid;
    }

    /** The key of the node's GUID; -1 while the node is not cached. */
    public int getDeviceKey()
    {
        return guid == null ? -1 : (int) guid.getKey();
    }

    /** Adds the subtype unless the node has it already. */
    public void addDeviceSubType(String subType)
    {
        if (!subTypes.contains(subType))
            subTypes.add(subType);
    }

    public List getDeviceSubTypes()
    {
        return subTypes;
    }

    public void addProtocolSupport(MgmtProtoType_t protocol, String version)
    {
        protocols.put(protocol, version);
    }

    /** Each supported protocol with its version. */
    public Map getProtocolSupport()
    {
        return protocols;
    }

    /** The objects queued by addObjectToDeviceAddQueue, which DiscoveryController takes. */
    public List getDeviceAddQueue()
    {
        return deviceAddQueue;
    }

    /** A copy whose lists and maps are its own. */
    public Object clone()
    {
        try
        {
            MxNode copy = (MxNode) super.clone();
            copy.subTypes = new ArrayList(subTypes);
            copy.protocols = new LinkedHashMap(protocols);
            copy.clientAttributes = new HashMap(clientAttributes);
            copy.deviceAddQueue = new ArrayList(deviceAddQueue);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
