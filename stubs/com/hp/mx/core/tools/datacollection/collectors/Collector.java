package com.hp.mx.core.tools.datacollection.collectors;

import java.util.Collection;

/**
 * Stand-in for the management server's data collector plug-in contract: the server's
 * data collection calls a collector once per device with the items to collect.
 */
public interface Collector
{
    /**
     * Tells the collector the platform of the device it is about to collect.
     */
    public void determinePlatform(String devicePlatform) throws CollectorException;

    /**
     * Collects the items that the controls name from the device they name.
     * @return 0 on success, otherwise an error code
     */
    public int performCollection(CollectorControls controls);

    /**
     * Releases what the last collection held.
     */
    public void cleanUp();

    /**
     * @return the items of the last collection that could not be collected
     */
    public Collection getUncollectedList();
}
