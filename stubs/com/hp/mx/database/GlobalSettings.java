package com.hp.mx.database;

/** Stand-in for the management server's global settings: read from the Java system properties. */
public class GlobalSettings
{
    /** The system property of that name, else the default. */
    public static String getProperty(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }
}
