package com.hp.mx.utilities;

import java.io.File;

/**
 * Stand-in for the management server's install path lookup: the stand-in knows the
 * data collection folder only, config/datacol under the working directory.
 */
public class MxPathProperty
{
    /**
     * @param key the folder's name, "DATACOL"
     * @param sub the path below that folder
     * @return the file sub below the folder that key names
     * @throws IllegalArgumentException for a key the stand-in does not know
     */
    public static File getExpandedFilePath(String key, String sub)
    {
        if (!"DATACOL".equals(key))
            throw new IllegalArgumentException("Unknown path property: " + key);
        return new File("config/datacol", sub);
    }
}
