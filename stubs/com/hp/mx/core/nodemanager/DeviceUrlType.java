package com.hp.mx.core.nodemanager;

import java.util.HashMap;

/**
 * Stand-in for the management server's device URL type, registered by NodeUrlTypeManager: a
 * unique name, the class name of its URL builder and the link text to show, per locale.
 */
public class DeviceUrlType
{
    private final String sName;
    private final String sBuilderClassName;
    private final HashMap linkDisplays = new HashMap();

    DeviceUrlType(String name, String builderClassName)
    {
        sName = name;
        sBuilderClassName = builderClassName;
    }

    public String getUrlName()
    {
        return sName;
    }

    public void setUrlLinkDisplay(String locale, String text)
    {
        linkDisplays.put(locale, text);
    }

    String getUrlLinkDisplay(String locale)
    {
        return (String) linkDisplays.get(locale);
    }
}
