package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.core.wmiproxymanager.MxInvalidMpoOperationException;
import com.hp.mx.core.wmiproxymanager.MxUndefinedMpoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the management server's controller of management paths (MPOs), kept in memory:
 * the MAOs (CIM servers) each node hosts, and the MROs. An MRO belongs to the node it manages (its
 * node GUID) and to the proxy that hosts an MAO equal to its own. Lists hand out the stored
 * objects themselves.
 */
public class MpoController
{
    private static MpoController defaultController = new MpoController();

    private final HashMap hostedMaos = new HashMap();   // MxGUID of the hosting node -> List of CIMOMMAO
    private final ArrayList mros = new ArrayList();

    public static MpoController getDefaultController()
    {
        return defaultController;
    }

    /** Forgets every MAO and MRO (for tests). */
    public static void reset()
    {
        defaultController = new MpoController();
    }

    /** The MAOs the node hosts. */
    public synchronized List getListofManagementPathsHosted(MxCoreTransaction tx, MxGUID nodeGUID)
    {
        List maos = (List) hostedMaos.get(nodeGUID);
        return maos == null ? new ArrayList() : new ArrayList(maos);
    }

    /** The MROs that manage the node; none for a node not cached yet (null GUID). */
    public synchronized List getListofManagementPathsManaging(MxCoreTransaction tx, MxGUID nodeGUID)
    {
        List rtn = new ArrayList();
        for (Iterator i = mros.iterator(); i.hasNext();)
        {
            CIMOMMRO mro = (CIMOMMRO) i.next();
            if (nodeGUID != null && nodeGUID.equals(mro.getNodeGUID()))
                rtn.add(mro);
        }
        return rtn;
    }

    /** The MROs managed through the proxy: those whose MAO the proxy hosts. */
    public synchronized List getListofManagementPathsManaged(MxCoreTransaction tx, MxGUID proxyGUID)
    {
        List maos = getListofManagementPathsHosted(tx, proxyGUID);
        List rtn = new ArrayList();
        for (Iterator i = mros.iterator(); i.hasNext();)
        {
            CIMOMMRO mro = (CIMOMMRO) i.next();
            if (maos.contains(mro.getMao()))
                rtn.add(mro);
        }
        return rtn;
    }

    /** Adds an MAO hosted by the node with that GUID. */
    public synchronized void addMpo(MxCoreTransaction tx, MxGUID hostGUID, CIMOMMAO mao)
    {
        List maos = (List) hostedMaos.get(hostGUID);
        if (maos == null)
            hostedMaos.put(hostGUID, maos = new ArrayList());
        maos.add(mao);
    }

    /** Adds an MRO. */
    public synchronized void addMpo(MxCoreTransaction tx, CIMOMMRO mro)
    {
        mros.add(mro);
    }

    /** Stores a changed MRO; as lists hand out the stored MROs, it only checks that it is held. */
    public synchronized void modifyMpo(MxCoreTransaction tx, CIMOMMRO mro) throws MxUndefinedMpoException
    {
        if (!mros.contains(mro))
            throw new MxUndefinedMpoException("No such MRO: " + mro);
    }

    /** Removes an MRO; the flag is not used by the stand-in. */
    public synchronized void removeMpo(MxCoreTransaction tx, CIMOMMRO mro, boolean flag)
            throws MxUndefinedMpoException, MxInvalidTransactionException, MxInvalidMpoOperationException
    {
        if (!mros.remove(mro))
            throw new MxUndefinedMpoException("No such MRO: " + mro);
    }
}
