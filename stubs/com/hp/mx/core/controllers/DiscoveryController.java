package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;

import java.util.Iterator;

/** Stand-in for the management server's discovery controller: only its taking of a node's queue. */
public class DiscoveryController
{
    private static final DiscoveryController defaultController = new DiscoveryController();

    public static DiscoveryController getDefaultController()
    {
        return defaultController;
    }

    /**
     * Takes the MROs queued on the node into MpoController and empties its queue, as discovery
     * does once it has the node. The flag is not used by the stand-in.
     */
    public void identifyASystem(MxCoreTransaction tx, MxNode node, boolean flag)
    {
        for (Iterator i = node.getDeviceAddQueue().iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof CIMOMMRO)
                MpoController.getDefaultController().addMpo(tx, (CIMOMMRO) o);
        }
        node.getDeviceAddQueue().clear();
    }
}
