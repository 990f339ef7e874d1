/*
 * Wraps the shared DcStorageWAE debug subsystem and puts "{n}" in front of each message, where n
 * is a number unique to the instance. The dispatcher creates one instance per collection run, so
 * the lines of separate runs can be told apart in the shared log.
 */
package com.hp.storage.dc;

import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Hashtable;

public class WbemTrace
{
    /**
     * Process-wide counter that gives each instance its number; for example, the third instance
     * created logs with "{3}".
     */
    private static int nInstance = 0;
    private static DebugSubsystem trace = null;
    private static Hashtable hash = new Hashtable();
    private String sPrefix;

    public WbemTrace()
    {
        // The static table is used only as a lock, guarding the lazy subsystem lookup and the
        // counter so that concurrent constructors get distinct numbers.
        synchronized(hash)
        {
            if (trace == null)
            {
		        // Get the DebugSubsystem interface for logging.
		        trace = DebugOutput.getDebugSubsystem("DcStorageWAE", "");
            }
            nInstance++;
            sPrefix = "{" + nInstance + "}";
        }
    }

    public void panic(String sMessage_in)
    {
        trace.panic(sPrefix + sMessage_in);     
    }

    public void severe(String sMessage_in)
    {
        trace.severe(sPrefix + sMessage_in);     
    }

    public void error(String sMessage_in)
    {
        trace.error(sPrefix + sMessage_in);     
    }

    public void exception(Exception e_in)
    {
        // Logs the exception without the instance prefix; exception2 adds a prefixed error line
        // first.
        trace.exception(e_in);     
    }

    public void exception2(String sMessage_in, Exception e_in)
    {
        trace.error(sPrefix + "Exception: " + sMessage_in);     
        trace.exception(e_in);     
    }

    public void warning(String sMessage_in)
    {
        trace.warning(sPrefix + sMessage_in);     
    }

    public void fine(String sMessage_in)
    {
        trace.fine(sPrefix + sMessage_in);     
    }

    public void finer(String sMessage_in)
    {
        trace.finer(sPrefix + sMessage_in);     
    }

    public void finest(String sMessage_in)
    {
        trace.finest(sPrefix + sMessage_in);     
    }

    public static void main(String[] args)
    {
        System.exit(1);
    }
}
