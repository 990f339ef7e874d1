package com.hp.mx.core.nodemanager;

/**
 * Stand-in for the management server's builder of a device's preferred URL. URL types name it by
 * its class name; the stand-in builds nothing, as the identifier stores each URL whole.
 */
public class DeviceUrlBuilderPreferredUrl
{
}
