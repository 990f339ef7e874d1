package com.hp.mx.utilities;

import java.text.MessageFormat;

/**
 * Stand-in for the management server's trace subsystem, which can't be had here.
 * Each message goes to standard error with its level, so that program output on
 * standard output stays clean.
 */
public class DebugSubsystem
{
    private String sName;

    public DebugSubsystem(Class c)
    {
        this(c.getName());
    }

    DebugSubsystem(String name)
    {
        sName = name;
    }

    public void panic(String msg)        { write("PANIC", msg); }
    public void panic(Throwable t)       { write("PANIC", String.valueOf(t)); t.printStackTrace(); }
    public void severe(String msg)       { write("SEVERE", msg); }
    public void error(String msg)        { write("ERROR", msg); }
    public void warning(String msg)      { write("WARNING", msg); }
    public void fine(String msg)         { write("FINE", msg); }
    public void fine(String msg, Object[] args) { write("FINE", MessageFormat.format(msg, args)); }
    public void finer(String msg)        { write("FINER", msg); }
    public void finest(String msg)       { write("FINEST", msg); }
    public void enter(String method)     { write("ENTER", method); }
    public void exit(String method)      { write("EXIT", method); }

    public void exception(Throwable t)
    {
        write("EXCEPTION", String.valueOf(t));
        t.printStackTrace();
    }

    void write(String level, String msg)
    {
        System.err.println("[" + sName + "] " + level + ": " + msg);
    }
}
