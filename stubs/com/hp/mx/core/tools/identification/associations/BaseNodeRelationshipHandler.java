package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;

/**
 * Stand-in for the management server's base of association handler plug-ins, which load and
 * clean up the associations of a proxy device through the node associations manager.
 */
public abstract class BaseNodeRelationshipHandler
{
    protected NodeAssociationsManager myNodeRelationshipManager;

    public BaseNodeRelationshipHandler(MxNode proxyDevice)
    {
        myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
    }

    public abstract void cleanUpAssociationData(MxNode proxyDevice);

    public abstract NodeAssociations loadAssociationDataFromDb(MxNode proxyDevice);
}
