package com.hp.mx.core.tools.datacollection.rmi;

/**
 * Stand-in for the management server's data collection controller, which can't be had
 * here: nothing is ever cancelled or deleted.
 */
public class DcController
{
    private static final DcController defaultController = new DcController();

    public static DcController getDefaultController()
    {
        return defaultController;
    }

    public boolean isDcAbandonned(String devName)
    {
        return false;
    }

    public boolean isNodeDeleted(String devName)
    {
        return false;
    }
}
