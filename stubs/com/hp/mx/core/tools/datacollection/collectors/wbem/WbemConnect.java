package com.hp.mx.core.tools.datacollection.collectors.wbem;

/**
 * Stand-in for the management server's WBEM collector connection settings.
 */
public class WbemConnect
{
    /**
     * The server loads its WBEM collection settings here; the stand-in has no
     * configuration file to load, so there is nothing to do.
     */
    public void initializeConfigFile()
    {
    }
}
