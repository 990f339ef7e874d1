package com.hp.mx.core.nodemanager;

import java.util.Locale;

/** Stand-in for the management server's device URL: one URL of a type, for the device with that key. */
public class DeviceUrl
{
    final int nDeviceKey;
    final DeviceUrlType urlType;
    private final String sUrl;

    public DeviceUrl(int deviceKey, DeviceUrlType urlType, String url)
    {
        nDeviceKey = deviceKey;
        this.urlType = urlType;
        sUrl = url;
    }

    /** The type's link text in the default locale's language, else the type's name. */
    public String getUrlDescription()
    {
        String text = urlType.getUrlLinkDisplay(Locale.getDefault().getLanguage());
        return text != null ? text : urlType.getUrlName();
    }

    public String toString()
    {
        return "device " + nDeviceKey + " " + urlType.getUrlName() + " (" + getUrlDescription() + "): " + sUrl;
    }
}
