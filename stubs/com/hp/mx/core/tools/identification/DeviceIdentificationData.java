package com.hp.mx.core.tools.identification;

import java.util.ArrayList;

/**
 * Stand-in for the management server's identification data of one node: the types and subtypes
 * the identifiers suggest for it, each kept once, in the order first suggested.
 */
public class DeviceIdentificationData
{
    private final ArrayList types = new ArrayList();
    private final ArrayList subTypes = new ArrayList();

    public void addSubType(String subType)
    {
        if (!subTypes.contains(subType))
            subTypes.add(subType);
    }

    public void addIdStateInfo(String type, String subType, String osName, int priority)
    {
        addIdStateInfo(type, subType, osName, priority, false);
    }

    /**
     * Suggests a type and, unless null, a subtype. The stand-in does not weigh suggestions, so the
     * OS name, priority and flag are not kept.
     */
    public void addIdStateInfo(String type, String subType, String osName, int priority, boolean flag)
    {
        if (!types.contains(type))
            types.add(type);
        if (subType != null)
            addSubType(subType);
    }

    public String toString()
    {
        return "types " + types + ", subtypes " + subTypes;
    }
}
