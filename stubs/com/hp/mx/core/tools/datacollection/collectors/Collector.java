package com.hp.mx.core.tools.datacollection.collectors;

/**
 * Stand-in for the management server's data collector plug-in contract: the server's
 * data collection calls a collector once per device with the items to collect.
 */
public interface Collector
{
    /**
     * Collects the items that the controls name from the device they name.
     * @return 0 on success, otherwise an error code
     */
    public int performCollection(CollectorControls controls);
}
