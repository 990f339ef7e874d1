/*
 * Checks the collector against the CIM server that Programs starts. TestCore runs every supported
 * profile from start to end into the store that DataOperations reads and clears. WbemDispatcher's
 * return codes are checked for a missing item, a rejected login and a malformed item file. The
 * raid level and status handlers and WbemPersistenceConsumer are driven directly, with beans and
 * instances built here. The store is cleared before each test, so every count and lookup sees only
 * what that test stored. The consumer tests call startNavigation, startTraversal, map,
 * stopTraversal and stopNavigation in that order.
 */
package com.hp.storage.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.DataBean;
import com.hp.mx.core.persistence.databean.DataBeanFactory;
import com.hp.mx.core.tools.datacollection.collectors.CollectorControls;
import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.storage.Programs;
import com.hp.storage.dc.handlers.StorageRaidLevelHandler;
import com.hp.storage.dc.handlers.StorageStatusHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;

/**
 * The collector plug-in as TestCore plays its host, and the rules of the persistence consumer
 * and the derived property handlers.
 */
public class CollectorTest
{
    /**
     * The classes the full collection stores beans of; their counts together must reach the 38
     * that the TestCore test expects.
     */
    private static final String[] STORED = { "CIM_ComputerSystem", "CIM_PhysicalPackage", "CIM_Product",
        "CIM_SoftwareIdentity", "CIM_StoragePool", "CIM_StorageVolume", "CIM_StorageSetting",
        "CIM_AllocatedFromStoragePool", "CIM_PortController", "CIM_FCPort" };

    @BeforeClass
    public static void server() throws Exception
    {
        Programs.startCimServer();
    }

    @Before
    public void emptyStore()
    {
        // Without this, beans from an earlier test would be found by stored and counted by
        // getStoredBeans.
        DataOperations.clearStore();
    }

    /**
     * Returns the first stored bean of the class whose attribute equals the value. The comparison
     * is value.equals, so a missing attribute never matches. The test fails when no bean matches;
     * the return after fail is there only because the compiler needs it.
     */
    private static DataBean stored(String cimClass, String attribute, String value)
    {
        for (Iterator it = DataOperations.getStoredBeans(cimClass).iterator(); it.hasNext();)
        {
            DataBean b = (DataBean) it.next();
            if (value.equals(b.getAttribute(attribute)))
                return b;
        }
        fail("no stored " + cimClass + " with " + attribute + "=" + value);
        return null;
    }

    @Test
    public void testCoreCollectsEverySupportedProfile() throws Exception
    {
        // TestCore.main prints to standard output. Its checked exceptions are rethrown unchecked
        // because Runnable cannot throw them.
        String out = Programs.captureOut(() -> {
            try
            {
                TestCore.main(new String[] {"localhost", "5988", "root", Programs.USER, Programs.PASSWORD});
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // Each profile found is printed with its version. The Items line lists the collection
        // files run for it, in order.
        for (String s : new String[] {"Array, 1.1.0\n    Items = SmiCommon,SmiArray,", "Switch, 1.1.0",
                "FC HBA, 1.1.0\n    Items = SmiFcHba,", "Storage Library, 1.1.0"})
            assertTrue(out, out.contains(s));
        // One "Collection complete: 0" line is expected per profile, four in all.
        assertEquals(out, 4, Programs.count(out, "Collection complete: 0\n"));
        int nStored = 0;
        for (int i = 0; i < STORED.length; i++)
            nStored += DataOperations.getStoredBeans(STORED[i]).size();
        assertEquals(38, nStored);
        // The expected last id is 102 plus the stored count, here 102 + 38 = 140. This ties id
        // allocation to the number of beans stored.
        assertTrue(out, out.endsWith("TEST CORE COMPLETE: Last Id: " + (102 + nStored) + "\n"));

        // Derived attributes start with R_. Port counts are integers; status values are
        // comma-joined strings.
        DataBean array = stored("CIM_ComputerSystem", "Name", "50001FE150014410");
        assertEquals(4, array.getAttribute("R_PortCount"));
        assertEquals(3, array.getAttribute("R_PortUtilized"));
        assertEquals("2", array.getAttribute("R_OperationalStatus"));
        assertEquals(1, stored("CIM_ComputerSystem", "Name", "50001FE150014411").getAttribute("R_PortUtilized"));
        assertEquals("RAID 5", stored("CIM_StorageVolume", "ElementName", "Vdisk 001").getAttribute("R_RaidLevel"));
        DataBean vol4 = stored("CIM_StorageVolume", "ElementName", "Vdisk 004");
        // Vdisk 004 has no setting, so its level comes from the redundancies and ends in an
        // asterisk. Its status list is expected in ascending order.
        assertEquals("RAID 1 *", vol4.getAttribute("R_RaidLevel"));
        assertEquals("2,3", vol4.getAttribute("R_OperationalStatus"));
        assertEquals("2", stored("CIM_FCPort", "ElementName", "Controller B Port 1").getAttribute("R_OperationalStatus"));
        // the pool allocation is stitched to the pool stored from the HostedStoragePool traversal
        DataBean alloc = stored("CIM_AllocatedFromStoragePool", "SpaceConsumed", "17179869184");
        // assertSame: the stitch sets the association's role attributes to the very beans in the
        // store.
        assertSame(vol4, alloc.getAttribute("Dependent"));
        assertSame(stored("CIM_StoragePool", "InstanceID", "POOL-DG1"), alloc.getAttribute("Antecedent"));

        DataBean fabric = stored("CIM_ComputerSystem", "ElementName", "SAN Switch 01");
        assertEquals(4, fabric.getAttribute("R_PortCount"));
        assertEquals(3, fabric.getAttribute("R_PortUtilized"));
        assertEquals("2", fabric.getAttribute("R_OperationalStatus"));
        // Each of the four switch ports must come through with the same status.
        for (int i = 0; i < 4; i++)
            assertEquals("2", stored("CIM_FCPort", "ElementName", "Port " + i).getAttribute("R_OperationalStatus"));
        DataBean host = stored("CIM_ComputerSystem", "Name", "host01.example.com");
        assertEquals(2, host.getAttribute("R_PortCount"));
        assertEquals(1, host.getAttribute("R_PortUtilized"));
        assertEquals("2", stored("CIM_PortController", "ElementName", "FC HBA 0").getAttribute("R_OperationalStatus"));
        assertEquals("RAID 5", stored("CIM_StorageSetting", "InstanceID", "SETTING-VOL-0001").getAttribute("ElementName"));
    }

    /**
     * Builds the controls the dispatcher reads: server address, protocol and credentials, the
     * switch namespace, the path of the starting system, and an item list of SmiCommon followed by
     * the given item. A failure in that second item therefore comes after SmiCommon has been
     * collected.
     */
    private static CollectorControls controls(String password, String item)
    {
        CIMOMMAO mao = new CIMOMMAO();
        mao.setIPAddress("localhost");
        mao.setPortNumber(5988);
        mao.setInteropNameSpace("root");
        mao.setProtocol("http");
        mao.setNodeCredential(new MxCredential("localhost", "WBEM", Programs.USER, password));
        CIMOMMRO mro = new CIMOMMRO();
        mro.setMao(mao);
        mro.setNameSpace("root/switch");
        mro.setCimCSPath("//localhost/root/switch:CIM_ComputerSystem.CreationClassName=\"CIM_ComputerSystem\","
                + "Name=\"100000051E000001\"");
        mro.setNodeGUID(new MxGUID(-1L));
        CollectorControls cc = new CollectorControls();
        cc.setCimomMro(mro);
        cc.setDcItemList(new ArrayList(Arrays.asList(new String[] {"SmiCommon", item})));
        cc.setSnapShotId(-1L);
        cc.setDevName("test");
        cc.setDcController(DcController.getDefaultController());
        return cc;
    }

    @Test
    public void aMissingItemFileEndsWith3() throws Exception
    {
        WbemDispatcher wd = new WbemDispatcher();
        // 3 is what a missing item file gives. Nothing is listed as uncollected.
        assertEquals(3, wd.performCollection(controls(Programs.PASSWORD, "NoSuchItem")));
        assertTrue(wd.getUncollectedList().isEmpty());
        // the items before it were collected
        stored("CIM_Product", "Name", "FS-16 Fabric Switch");
    }

    @Test
    public void aWrongPasswordEndsWith5() throws Exception
    {
        // A rejected login ends the collection with 5.
        assertEquals(5, new WbemDispatcher().performCollection(controls("wrong", "SmiSwitch")));
    }

    @Test
    public void aTraversalMissingARoleOrABadStitchIsAParserErrorThatEndsWith3() throws Exception
    {
        // Four bad traversals: a ThatRole without a ThisRole, a strong stitch with an association
        // but no role attribute, an unknown stitch side, and a stitch that uses the attribute name
        // property instead of prop.
        String[] traversals = {
            "<AssocPropList><Prop name=\"SpaceConsumed\"/></AssocPropList><ThatRole>Antecedent</ThatRole>",
            "<Stitch side=\"strong\" prop=\"InstanceID\" assoc=\"CIM_HostedStoragePool\"/>",
            "<Stitch side=\"sideways\" prop=\"InstanceID\"/>",
            "<Stitch side=\"weak\" property=\"InstanceID\"/>" };
        // The file goes in the active item directory so that the dispatcher can find BadItem by
        // name. The finally block deletes it so that later runs do not pick it up.
        File item = new File("config/datacol/active/BadItem.xml");
        try
        {
            for (int i = 0; i < traversals.length; i++)
            {
                Files.writeString(item.toPath(), "<WBEMCollection><Name>BadItem</Name>"
                        + "<InputClass>CIM_ComputerSystem</InputClass><Traversal><AssocName>CIM_AllocatedFromStoragePool"
                        + "</AssocName><ClassName>CIM_StoragePool</ClassName>" + traversals[i]
                        + "</Traversal></WBEMCollection>");
                // Each version must make the parser report error 1. The assertion message names
                // the traversal that got through.
                assertEquals(traversals[i], 1, new WbemParser().parse(item.getPath()).getError());
            }
            // The last version written stays on disk, and the dispatcher turns its parser error
            // into 3.
            assertEquals(3, new WbemDispatcher().performCollection(controls(Programs.PASSWORD, "BadItem")));
        }
        finally
        {
            item.delete();
        }
    }

    @Test
    public void raidLevelComesFromTheSettingElseFromTheRedundancies()
    {
        CIM_ComputerSystem cs = (CIM_ComputerSystem) DataBeanFactory.createDataBean("CIM_ComputerSystem");
        // Each row holds PackageRedundancy, DataRedundancy and the expected R_RaidLevel. Levels
        // derived from the pair end in " *", and pairs outside the table, such as 0,2 or 3,1, give
        // "Unknown *". The last row's pair alone would give "RAID 5 *", but its setting's
        // ElementName wins and has no asterisk.
        String[][] cases = { {"0", "1", "RAID 0 *"}, {"1", "1", "RAID 5 *"}, {"1", "2", "RAID 1 *"},
            {"2", "1", "RAID 6 *"}, {"2", "2", "RAID 15/51 *"}, {"0", "2", "Unknown *"}, {"3", "1", "Unknown *"},
            {"1", "1", "RAID 10"} };
        List volumes = new ArrayList();
        for (int i = 0; i < cases.length; i++)
        {
            DataBean vol = DataBeanFactory.createDataBean("CIM_StorageVolume");
            vol.setAttribute("PackageRedundancy", cases[i][0]);
            vol.setAttribute("DataRedundancy", cases[i][1]);
            // The test adds to the list that getAssociations returns, and that list is where the
            // handler finds the volumes under the system.
            cs.getAssociations("CIM_SystemDevice", "CIM_StorageVolume", null).add(vol);
            volumes.add(vol);
        }
        DataBean setting = DataBeanFactory.createDataBean("CIM_StorageSetting");
        setting.setAttribute("ElementName", "RAID 10");
        ((DataBean) volumes.get(cases.length - 1)).getAssociations("CIM_ElementSettingData", "CIM_StorageSetting", null)
                .add(setting);
        new StorageRaidLevelHandler().mapDerivedProperties(cs, new WbemTrace());
        for (int i = 0; i < cases.length; i++)
            assertEquals(Arrays.toString(cases[i]), cases[i][2], ((DataBean) volumes.get(i)).getAttribute("R_RaidLevel"));
    }

    @Test
    public void statusValuesAreSortedWithoutDuplicates()
    {
        CIM_ComputerSystem cs = (CIM_ComputerSystem) DataBeanFactory.createDataBean("CIM_ComputerSystem");
        // Unsorted and with a repeat, to show that the handler sorts and drops duplicates: 6,2,6
        // becomes 2,6.
        cs.setAttribute("OperationalStatus", "6,2,6");
        DataBean vol = DataBeanFactory.createDataBean("CIM_StorageVolume");
        cs.getAssociations("CIM_SystemDevice", "CIM_StorageVolume", null).add(vol);
        DataBean controller = DataBeanFactory.createDataBean("CIM_ComputerSystem");
        controller.setAttribute("OperationalStatus", "3");
        cs.getAssociations("CIM_ComponentCS", "CIM_ComputerSystem", null).add(controller);
        DataBean port = DataBeanFactory.createDataBean("CIM_FCPort");
        // Expected back as 10,2, which is ascending order when the values are compared as strings.
        port.setAttribute("OperationalStatus", "10,2");
        controller.getAssociations("CIM_SystemDevice", "CIM_FCPort", null).add(port);
        new StorageStatusHandler().mapDerivedProperties(cs, new WbemTrace());
        assertEquals("2,6", cs.getAttribute("R_OperationalStatus"));
        // A volume with no OperationalStatus gets an empty string.
        assertEquals("", vol.getAttribute("R_OperationalStatus"));
        assertEquals("3", controller.getAttribute("R_OperationalStatus"));
        assertEquals("10,2", port.getAttribute("R_OperationalStatus"));
    }

    /**
     * Builds an instance whose properties all hold string values.
     */
    private static CIMInstance instance(String cimClass, String[][] props)
    {
        Vector v = new Vector();
        for (int i = 0; i < props.length; i++)
            v.add(new CIMProperty(props[i][0], new CIMValue(props[i][1])));
        return new CIMInstance(cimClass, v);
    }

    /**
     * The starting system, keyed by CreationClassName and Name.
     */
    private static final CIMInstance SWITCH = instance("CIM_ComputerSystem",
        new String[][] {{"CreationClassName", "CIM_ComputerSystem"}, {"Name", "SW1"}});

    /**
     * Object path in namespace root/switch, built from the named properties of the instance. Each
     * of those keys must be present in the instance.
     */
    private static CIMObjectPath path(CIMInstance o, String[] keys)
    {
        CIMObjectPath p = new CIMObjectPath(o.getClassName(), "root/switch");
        for (int i = 0; i < keys.length; i++)
            p.addKey(keys[i], o.getProperty(keys[i]).getValue());
        return p;
    }

    /**
     * Minimal collection: a computer system start with only Name listed as its property.
     */
    private static WbemCollection collection()
    {
        WbemCollection wc = new WbemCollection();
        wc.setName("test");
        wc.setInputClass("CIM_ComputerSystem");
        wc.setClassPropList(new String[] {"Name"});
        return wc;
    }

    /**
     * Port traversal over CIM_SystemDevice, keyed by DeviceID. ElementName is listed so that long
     * values can be tested, and PermanentAddress so that it can be stitched on.
     */
    private static WbemTraversal ports()
    {
        WbemTraversal wt = new WbemTraversal();
        wt.setAssocName("CIM_SystemDevice");
        wt.setClassName("CIM_FCPort");
        wt.setClassPropList(new String[] {"DeviceID", "ElementName", "PermanentAddress"});
        wt.setClassKeyList(new String[] {"DeviceID"});
        return wt;
    }

    /**
     * Starts the navigation from SWITCH with node id 7 and snapshot id 9. The snapshot id matches
     * the snapshotID given to the link bean in the stitch test.
     */
    private static WbemPersistenceConsumer start(WbemCollection wc) throws DCException
    {
        WbemPersistenceConsumer c = new WbemPersistenceConsumer();
        c.setTraceObject(new WbemTrace());
        c.startNavigation(wc, path(SWITCH, new String[] {"CreationClassName", "Name"}), SWITCH, 7L, 9L);
        return c;
    }

    @Test
    public void aLongValueIsTruncatedWithItsCrc() throws Exception
    {
        // 300 characters, longer than the 255 that are kept.
        char[] a = new char[300];
        Arrays.fill(a, 'x');
        String sLong = new String(a);
        WbemPersistenceConsumer c = start(collection());
        WbemTraversal wt = ports();
        c.startTraversal("CIM_ComputerSystem", path(SWITCH, new String[] {"CreationClassName", "Name"}), wt, 1);
        c.map(null, instance("CIM_FCPort", new String[][] {{"DeviceID", "P1"}, {"ElementName", sLong}}), "CIM_ComputerSystem", wt, 1);
        c.stopTraversal("CIM_ComputerSystem", wt, 1);
        c.stopNavigation(collection());
        CRC32 crc = new CRC32();
        crc.update(sLong.getBytes());
        // Expected rule: append the CRC32 of the full value in decimal, then keep the last 255
        // characters. For 300 x's plus a CRC of 1 to 10 digits, between 46 and 55 leading x's
        // drop.
        String sExpected = sLong + crc.getValue();
        assertEquals(sExpected.substring(sExpected.length() - 255), stored("CIM_FCPort", "DeviceID", "P1").getAttribute("ElementName"));
    }

    @Test
    public void aStrongStitchPointsTheStitchAssociationsAtTheObject() throws Exception
    {
        // Stores a CIM_DeviceSAPImplementation bean directly, in its own committed transaction, so
        // that the stitch can find it by PermanentAddress under snapshot 9.
        DataOperations dop = new DataOperations(true);
        dop.beginTransaction();
        DataBean link = DataBeanFactory.createDataBean("CIM_DeviceSAPImplementation");
        link.setAttribute("PermanentAddress", "WWN1");
        link.setAttribute("snapshotID", "9");
        dop.insert(link);
        dop.commitTransaction();
        dop.close();

        WbemPersistenceConsumer c = start(collection());
        WbemTraversal wt = ports();
        // A strong stitch on PermanentAddress: once the port is stored, the stored association of
        // the named class with the same address gets its Antecedent set to the port bean.
        wt.setStitch(WbemTraversal.STITCH_STRONG);
        wt.setStitchProp("PermanentAddress");
        wt.setStitchAssoc("CIM_DeviceSAPImplementation");
        wt.setStitchRole("Antecedent");
        c.startTraversal("CIM_ComputerSystem", path(SWITCH, new String[] {"CreationClassName", "Name"}), wt, 1);
        // map returns 0, meaning mapping goes on.
        assertEquals(0, c.map(null, instance("CIM_FCPort", new String[][] {{"DeviceID", "P1"},
            {"PermanentAddress", "WWN1"}}), "CIM_ComputerSystem", wt, 1));
        c.stopTraversal("CIM_ComputerSystem", wt, 1);
        c.stopNavigation(collection());
        assertSame(stored("CIM_FCPort", "DeviceID", "P1"), link.getAttribute("Antecedent"));
    }

    @Test
    public void anErrorRollsBackWhatTheNavigationStored() throws Exception
    {
        WbemPersistenceConsumer c = start(collection());
        // startNavigation has already stored the starting system.
        stored("CIM_ComputerSystem", "Name", "SW1");
        CIMInstance port = instance("CIM_FCPort", new String[][] {{"DeviceID", "P9"}});
        try
        {
            // A traversal from a port that was never stored is refused with a DCException carrying
            // code 38.
            c.startTraversal("CIM_FCPort", path(port, new String[] {"DeviceID"}), ports(), 2);
            fail("a traversal from an object never stored went on");
        }
        catch (DCException dce)
        {
            assertEquals(38, dce.getErrCode());
        }
        // The error also undid what startNavigation stored, so no computer system is left in the
        // store.
        assertTrue(DataOperations.getStoredBeans("CIM_ComputerSystem").isEmpty());
    }
}
