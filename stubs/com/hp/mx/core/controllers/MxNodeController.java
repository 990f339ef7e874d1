package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxInvalidNodeOperationException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxNodeIsLockedException;
import com.hp.mx.core.nodemanager.MxNodeIsNotLockedException;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the management server's node controller: the node cache, kept in memory and
 * looked up by name, durable name and key. Caching a node gives it its GUID, whose key is its
 * device key (1, 2, ... in the order nodes are cached). Look-ups hand out the cached nodes
 * themselves. Methods declare what the server's controller may throw; the stand-in throws only
 * what its Javadoc says.
 */
public class MxNodeController
{
    private static MxNodeController defaultController = new MxNodeController();

    private final LinkedHashMap nodes = new LinkedHashMap();   // Integer device key -> MxNode
    private int nNextKey = 1;

    public static MxNodeController getDefaultController()
    {
        return defaultController;
    }

    /** Same as getDefaultController: the stand-in's never fails. */
    public static MxNodeController getDefaultControllerNoEx()
    {
        return defaultController;
    }

    /** Forgets every node and starts keys at 1 again (for tests). */
    public static void reset()
    {
        defaultController = new MxNodeController();
    }

    /** Caches the node and gives it its GUID; MxDuplicateNodeException if its name is taken. */
    public synchronized void addNodeToCacheForDiscovery(MxCoreTransaction tx, MxNode node)
            throws MxDuplicateNodeException
    {
        if (findByName(node.getNameString()) != null)
            throw new MxDuplicateNodeException("A node is already named " + node.getNameString());
        node.setGUID(new MxGUID(nNextKey));
        nodes.put(nNextKey++, node);
    }

    /** MxUndefinedNodeException if no node has that durable name. */
    public synchronized MxNode getNodeByDurableName(MxCoreTransaction tx, String durableName, boolean lock)
            throws MxInvalidTransactionException, MxUndefinedNodeException, MxNodeIsLockedException
    {
        for (Iterator i = nodes.values().iterator(); i.hasNext();)
        {
            MxNode node = (MxNode) i.next();
            if (durableName.equals(node.getDurableName()))
                return node;
        }
        throw new MxUndefinedNodeException("No node has the durable name " + durableName);
    }

    /** MxInvalidNodeNameException for an empty name, MxUndefinedNodeException if no node has it. */
    public synchronized MxNode getNodeByNodeOrHostName(String name)
            throws MxUndefinedNodeException, MxInvalidNodeNameException
    {
        if (name == null || name.length() == 0)
            throw new MxInvalidNodeNameException("Empty node name");
        MxNode node = findByName(name);
        if (node == null)
            throw new MxUndefinedNodeException("No node is named " + name);
        return node;
    }

    /** MxUndefinedNodeException if no node has that key. */
    public synchronized MxNode getNodeByKey(int key) throws MxUndefinedNodeException, MxObjectPersistenceException
    {
        MxNode node = (MxNode) nodes.get(key);
        if (node == null)
            throw new MxUndefinedNodeException("No node has the key " + key);
        return node;
    }

    /** Stores the changed node; see store. The flag is not used by the stand-in. */
    public synchronized void modifyNode(MxCoreTransaction tx, MxNode node, boolean flag)
            throws MxInvalidTransactionException, MxObjectPersistenceException, MxDuplicateNodeException,
            MxNodeIsNotLockedException, MxInvalidNodeOperationException
    {
        store(node.getDeviceKey(), node);
    }

    /** Stores the node under orig's key, with its new name; see store. */
    public synchronized void renameNode(MxCoreTransaction tx, MxNode orig, MxNode node)
            throws MxDuplicateNodeException, MxInvalidNodeOperationException
    {
        store(orig.getDeviceKey(), node);
    }

    /** The cached nodes, in key order. */
    public synchronized List getNodes()
    {
        return new ArrayList(nodes.values());
    }

    /**
     * MxInvalidNodeOperationException if no node is cached under the key, MxDuplicateNodeException
     * if another node has the node's name.
     */
    private void store(int key, MxNode node) throws MxInvalidNodeOperationException, MxDuplicateNodeException
    {
        if (!nodes.containsKey(key))
            throw new MxInvalidNodeOperationException("No node is cached under the key " + key);
        MxNode named = findByName(node.getNameString());
        if (named != null && named.getDeviceKey() != key)
            throw new MxDuplicateNodeException("A node is already named " + node.getNameString());
        nodes.put(key, node);
    }

    private MxNode findByName(String name)
    {
        for (Iterator i = nodes.values().iterator(); i.hasNext();)
        {
            MxNode node = (MxNode) i.next();
            if (node.getNameString().equals(name))
                return node;
        }
        return null;
    }
}
