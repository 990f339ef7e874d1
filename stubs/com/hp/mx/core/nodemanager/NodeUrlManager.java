package com.hp.mx.core.nodemanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the management server's store of device URLs, kept in memory. */
public class NodeUrlManager
{
    private static NodeUrlManager defaultManager = new NodeUrlManager();

    private final ArrayList urls = new ArrayList();

    public static NodeUrlManager getDefaultManager()
    {
        return defaultManager;
    }

    /** Forgets every device URL (for tests). */
    public static void reset()
    {
        defaultManager = new NodeUrlManager();
    }

    /** The device's URL of that type (matched by type name), or null. */
    public synchronized DeviceUrl getDeviceUrl(int deviceKey, DeviceUrlType type)
    {
        for (Iterator i = urls.iterator(); i.hasNext();)
        {
            DeviceUrl url = (DeviceUrl) i.next();
            if (url.nDeviceKey == deviceKey && url.urlType.getUrlName().equals(type.getUrlName()))
                return url;
        }
        return null;
    }

    public synchronized void addDeviceUrl(DeviceUrl url)
    {
        urls.add(url);
    }

    public synchronized void removeDeviceUrl(DeviceUrl url)
    {
        urls.remove(url);
    }

    /** Every device URL, in the order they were added. */
    public synchronized List getDeviceUrls()
    {
        return new ArrayList(urls);
    }
}
