package com.hp.mx.utilities;

import java.util.HashMap;

/**
 * Stand-in for the management server's trace registry: one DebugSubsystem per name,
 * all writing to standard error.
 */
public class DebugOutput
{
    private static final HashMap subsystems = new HashMap();

    public static void initializeServerSideDebugs(String name)
    {
        System.err.println("[DebugOutput] tracing for " + name + " goes to standard error");
    }

    public static synchronized DebugSubsystem getDebugSubsystem(String name, String resource)
    {
        DebugSubsystem ds = (DebugSubsystem) subsystems.get(name);
        if (ds == null)
        {
            ds = new DebugSubsystem(name);
            subsystems.put(name, ds);
        }
        return ds;
    }

    public static void log(DebugSubsystem subsystem, int level, String text)
    {
        subsystem.write("LEVEL" + level, text);
    }
}
