package com.hp.mx.core.tools.identification;

import com.hp.mx.core.controllers.MpoController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Iterator;

/**
 * Stand-in for the management server's identification coordinator, which runs the identifier
 * plug-ins on nodes. It holds their trace subsystem; its main plays the host for one CIM server:
 * it makes the proxy node, runs an identifier on it, prints what that found, then links the proxy
 * to the nodes it manages and runs the association handler on those links.
 */
public class IdentifierCoordinator
{
    public static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("Identification", "");

    private static final String ASSOCIATION_TYPE = "CIMOMMANAGESDEVICE";
    private static final String ASSOCIATION_HANDLER = "com.hp.storage.identification.ProxiedSMIAssociation";

    public static void main(String[] args) throws Exception
    {
        if (args.length < 7)
        {
            System.out.println("Usage: IdentifierCoordinator <host> <port> <interopNamespace> <user> <password> <protocol> <identifierClassName>");
            System.exit(1);
        }
        MxNode proxy = makeProxy(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], args[5]);
        runIdentifier(args[6], proxy);
        showAssociations(proxy);
    }

    /** Caches a proxy node named after the host, hosting an MAO for the CIM server there. */
    public static MxNode makeProxy(String host, int port, String interopNameSpace, String user,
            String password, String protocol) throws MxDuplicateNodeException
    {
        MxCoreTransaction tx = new MxCoreTransaction();
        MxNode proxy = new MxNode();
        proxy.setDeviceName(host);
        MxNodeController.getDefaultController().addNodeToCacheForDiscovery(tx, proxy);
        CIMOMMAO mao = new CIMOMMAO();
        mao.setIPAddress(host);
        mao.setPortNumber(port);
        mao.setInteropNameSpace(interopNameSpace);
        mao.setNodeCredential(new MxCredential(host, "WBEM", user, password));
        mao.setProtocol(protocol);
        MpoController.getDefaultController().addMpo(tx, proxy.getGUID(), mao);
        return proxy;
    }

    /**
     * Loads the identifier class, runs it on the proxy and prints the suggested types and subtypes,
     * each cached node with its MROs, and each device URL. Returns the identification data.
     */
    public static DeviceIdentificationData runIdentifier(String identifierClassName, MxNode proxy)
            throws ReflectiveOperationException
    {
        BaseIdentifier identifier =
            (BaseIdentifier) Class.forName(identifierClassName).getDeclaredConstructor().newInstance();
        DeviceIdentificationData data = new DeviceIdentificationData();
        identifier.identifyNode(proxy, data);
        System.out.println("Suggested for " + proxy.getNameString() + ": " + data);

        MxCoreTransaction tx = new MxCoreTransaction();
        for (Iterator i = MxNodeController.getDefaultController().getNodes().iterator(); i.hasNext();)
        {
            MxNode node = (MxNode) i.next();
            System.out.println("Node " + node.getDeviceKey() + " " + node.getNameString()
                    + ": durable name " + node.getDurableName() + ", type " + node.getDeviceType()
                    + ", subtypes " + node.getDeviceSubTypes() + ", model " + node.getModel()
                    + ", protocols " + node.getProtocolSupport());
            for (Iterator j = MpoController.getDefaultController()
                    .getListofManagementPathsManaging(tx, node.getGUID()).iterator(); j.hasNext();)
            {
                CIMOMMRO mro = (CIMOMMRO) j.next();
                System.out.println("    MRO profiles " + mro.getProfileList() + ", version " + mro.getVersion()
                        + ", namespace " + mro.getNameSpace() + ", path " + mro.getCimCSPath());
            }
        }
        for (Iterator i = NodeUrlManager.getDefaultManager().getDeviceUrls().iterator(); i.hasNext();)
            System.out.println("URL " + i.next());
        return data;
    }

    /**
     * Links the proxy to each other node it manages through its MROs, as the host does, then has
     * the association handler load those links, clean them up and load again, printing each load.
     */
    public static void showAssociations(MxNode proxy) throws ReflectiveOperationException
    {
        for (Iterator i = MpoController.getDefaultController()
                .getListofManagementPathsManaged(new MxCoreTransaction(), proxy.getGUID()).iterator(); i.hasNext();)
        {
            int nodeKey = ((CIMOMMRO) i.next()).getNodeKey();
            if (nodeKey != proxy.getDeviceKey())
                NodeAssociationsManager.getDefaultManager().addAssociation(proxy.getDeviceKey(), nodeKey, ASSOCIATION_TYPE);
        }
        BaseNodeRelationshipHandler handler = (BaseNodeRelationshipHandler)
            Class.forName(ASSOCIATION_HANDLER).getConstructor(MxNode.class).newInstance(proxy);
        System.out.println("Associations of " + proxy.getNameString() + ": " + handler.loadAssociationDataFromDb(proxy));
        handler.cleanUpAssociationData(proxy);
        System.out.println("After clean-up: " + handler.loadAssociationDataFromDb(proxy));
    }
}
