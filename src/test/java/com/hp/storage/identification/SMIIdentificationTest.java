/*
 * Checks device identification on a host whose node, path and URL managers are reset before every
 * test. One test runs IdentifierCoordinator as a program through Programs.run and checks the
 * report it prints. The others build a proxy node for the local CIM server and run the identifier
 * on it in-process, once or several times. They then inspect the nodes, the management paths
 * managing or managed by each node, and the device URLs the host keeps.
 */
package com.hp.storage.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.controllers.MpoController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.tools.identification.IdentifierCoordinator;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.storage.Programs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMIIdentification run on a proxy node for the stand-in server, as the host runs it, and
 * ProxiedSMIAssociation on the links the host makes.
 */
public class SMIIdentificationTest
{
    /**
     * runIdentifier takes the identifier by class name and can throw ReflectiveOperationException,
     * so it is named here as a string.
     */
    private static final String IDENTIFIER = "com.hp.storage.identification.SMIIdentification";

    @BeforeClass
    public static void server() throws Exception
    {
        Programs.startCimServer();
    }

    @Before
    public void emptyHost()
    {
        // The default controllers and managers keep their state between tests; without these
        // resets, nodes and paths from an earlier test would change counts such as the 4 nodes
        // expected below.
        MpoController.reset();
        MxNodeController.reset();
        NodeUrlManager.reset();
        NodeUrlTypeManager.reset();
        NodeAssociationsManager.reset();
    }

    private static MxNode proxy() throws Exception
    {
        // Plain "http" is used because the local server cuts off any TLS handshake.
        return IdentifierCoordinator.makeProxy("localhost", 5988, "root", Programs.USER, Programs.PASSWORD, "http");
    }

    private static void identify(MxNode proxy)
    {
        // The identifier's printout is captured and discarded; only the state left on the host is
        // checked.
        Programs.captureOut(() -> {
            try
            {
                IdentifierCoordinator.runIdentifier(IDENTIFIER, proxy);
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    private static List mros(MxNode node)
    {
        // The management paths managing the node, looked up by its GUID.
        return MpoController.getDefaultController().getListofManagementPathsManaging(new MxCoreTransaction(),
                node.getGUID());
    }

    @Test
    public void theExampleMakesANodeForEachDevice() throws Exception
    {
        Programs.Run r = Programs.run("com.hp.mx.core.tools.identification.IdentifierCoordinator", "localhost",
                "5988", "root", Programs.USER, Programs.PASSWORD, "http", IDENTIFIER);
        assertTrue(r.out, r.out.startsWith("Suggested for localhost: types [Server], subtypes [SMI-S, Storage]\n"));
        assertTrue(r.out, r.out.contains("Node 2 EVA_8000_A: durable name 50001FE150014410, type Storage, "
                + "subtypes [SMI-S, Storage], model EVA 8000, protocols {WBEM_PROTO=1.0}\n"
                + "    MRO profiles [Array], version 1.1.0, namespace root/EVA, path //localhost/root/EVA:"
                + "HPEVA_StorageSystem.CreationClassName=\"HPEVA_StorageSystem\",Name=\"50001FE150014410\"\n"));
        assertTrue(r.out, r.out.contains("Node 3 SAN_Switch_01: durable name 100000051E000001, type Switch, "
                + "subtypes [SMI-S, Storage], model FS-16 Fabric Switch"));
        assertTrue(r.out, r.out.contains("Node 4 Tape_Library_01: durable name LIB-0001, type TapeLibrary, "
                + "subtypes [SMI-S, Storage], model TL-2D Tape Library"));
        assertTrue(r.out, r.out.contains("    MRO profiles [FC HBA], version 1.1.0, namespace root/hba"));
        assertTrue(r.out, r.out.contains("URL device 2 SMI-SArray management console (Array management console): "
                + "https://array-mgmt.example.com:2372/\n"));
        // The proxy is device 1 and links to the three devices found. The clean-up at the end of
        // the run must leave it with no links.
        assertTrue(r.out, r.out.endsWith("Associations of localhost: device 1: {CIMOMMANAGESDEVICE=[2, 3, 4]}\n"
                + "After clean-up: device 1: no links\n"));
    }

    @Test
    public void aSecondRunFindsTheSameNodesAndAddsNoMro() throws Exception
    {
        MxNode proxy = proxy();
        identify(proxy);
        identify(proxy);
        List nodes = MxNodeController.getDefaultController().getNodes();
        // After two runs there are still 4 nodes, the proxy and the three devices, each managed by
        // exactly one path. There is also a single device URL, so the second run duplicated
        // nothing.
        assertEquals(4, nodes.size());
        for (int i = 0; i < nodes.size(); i++)
            assertEquals(((MxNode) nodes.get(i)).getNameString(), 1, mros((MxNode) nodes.get(i)).size());
        assertEquals(1, NodeUrlManager.getDefaultManager().getDeviceUrls().size());
    }

    @Test
    public void aStoredNodeWhoseNameIsTakenIsRenamedMinus1AndKeepsThatName() throws Exception
    {
        MxNode proxy = proxy();
        identify(proxy);
        // The stored array is renamed, and a second node with another durable name takes the name
        // EVA_8000_A. The next run must name the array EVA_8000_A-1 and leave the other node
        // alone; the third run must keep -1.
        array().setDeviceName("OLD_NAME");
        MxNode other = new MxNode();
        other.setDeviceName("EVA_8000_A");
        other.setDurableName("ANOTHER-ARRAY");
        MxNodeController.getDefaultController().addNodeToCacheForDiscovery(new MxCoreTransaction(), other);
        identify(proxy);
        assertEquals("EVA_8000_A-1", array().getNameString());
        assertEquals("EVA_8000_A", other.getNameString());
        identify(proxy);
        assertEquals("EVA_8000_A-1", array().getNameString());
    }

    private static MxNode array() throws Exception
    {
        // Found by durable name, so the array is found whatever its current device name.
        return MxNodeController.getDefaultController().getNodeByDurableName(new MxCoreTransaction(),
                "50001FE150014410", false);
    }

    @Test
    public void anMroOfADeviceNoLongerReportedIsRemovedButAnHbaMroIsKept() throws Exception
    {
        MxNode proxy = proxy();
        // The first path hosted by the proxy is taken as its MAO; both made-up MROs below hang
        // from it.
        CIMOMMAO mao = (CIMOMMAO) MpoController.getDefaultController()
                .getListofManagementPathsHosted(new MxCoreTransaction(), proxy.getGUID()).get(0);
        CIMOMMRO gone = mro(mao, "Array", "GONE-ARRAY");
        CIMOMMRO hba = mro(mao, "FC HBA", "GONE-HOST");
        identify(proxy);
        List managed = MpoController.getDefaultController().getListofManagementPathsManaged(new MxCoreTransaction(),
                proxy.getGUID());
        // The Array MRO for a device the server no longer reports is removed, while the FC HBA one
        // survives. Five managed paths remain, the kept one among them.
        assertFalse(managed.contains(gone));
        assertTrue(managed.contains(hba));
        assertEquals(5, managed.size());
    }

    /** A device managed through the MAO, with an MRO for the profile. */
    private static CIMOMMRO mro(CIMOMMAO mao, String profile, String durableName) throws Exception
    {
        MxNode node = new MxNode();
        // The durable name doubles as device name and as the Name key of the system path. This
        // lets a device the server does not report be built for any profile.
        node.setDeviceName(durableName);
        node.setDurableName(durableName);
        MxNodeController.getDefaultController().addNodeToCacheForDiscovery(new MxCoreTransaction(), node);
        CIMOMMRO mro = new CIMOMMRO();
        mro.setMao(mao);
        mro.setNameSpace("root/old");
        mro.setProfileList(new ArrayList(Arrays.asList(new String[] {profile})));
        mro.setCimCSPath("root/old:CIM_ComputerSystem.Name=\"" + durableName + "\"");
        mro.setNodeGUID(node.getGUID());
        // The new MRO reuses the MAO's credential and is linked to the new node by GUID before it
        // is stored.
        mro.setNodeCredential(mao.getNodeCredential());
        MpoController.getDefaultController().addMpo(new MxCoreTransaction(), mro);
        return mro;
    }
}
