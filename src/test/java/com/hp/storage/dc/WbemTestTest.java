/*
 * Checks data collection from a disk array served by the CIM server started once in server(). It
 * drives the WbemTest program through Programs.run with collection methods 1 to 4 and compares the
 * "##End:" traversal lines each method reports. It feeds method 1's printout to PerfSum. It also
 * drives WbemHarvester directly along the parsed SmiArray.xml. For those direct runs, a CIMClient
 * subclass makes one volume unreadable, and a wrong password makes the server refuse access.
 */
package com.hp.storage.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.storage.Programs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMClient;

/**
 * WbemTest collecting the devices along the shipped collection files, PerfSum on its log, and
 * the harvester's rules.
 */
public class WbemTestTest
{
    /**
     * Object path of the array system that eva() parses and every direct harvest starts from; its
     * Name is the value method 1 prints as Name=50001FE150014410.
     */
    private static final String EVA = "root/EVA:HPEVA_StorageSystem.CreationClassName=\"HPEVA_StorageSystem\","
            + "Name=\"50001FE150014410\"";

    @BeforeClass
    public static void server() throws Exception
    {
        // Started once for the whole class; every client below connects to localhost port 5988 and
        // so relies on this server listening there.
        Programs.startCimServer();
    }

    private static Programs.Run wbemTest(String file, String method) throws Exception
    {
        // The program's arguments, in order: collection file under active/, host, port, namespace,
        // user, password, and the method number as a string.
        return Programs.run("WbemTest", "active/" + file, "localhost", "5988", "root", Programs.USER,
                Programs.PASSWORD, method);
    }

    /** The ##End lines, without their indentation or trace prefix, in order. */
    private static List<String> ends(String log)
    {
        // The substring starts at the marker, so a line such as "  trace ##End:[A]..." becomes
        // "##End:[A]...". Lines without the marker are dropped, so a log with none gives an empty
        // list.
        List<String> l = new ArrayList<>();
        for (String line : log.split("\n"))
            if (line.contains("##End:"))
                l.add(line.substring(line.indexOf("##End:")));
        return l;
    }

    @Test
    public void method1PrintsEveryObjectOfTheArray() throws Exception
    {
        Programs.Run r = wbemTest("SmiArray.xml", "1");
        assertTrue(r.out, r.out.contains("Device count = 1\n\nDevice[0]\n[HPEVA_StorageSystem]\n"
                + "CreationClassName=HPEVA_StorageSystem\nName=50001FE150014410\nElementName=EVA 8000 A\n"));
        // Passing the list as the message shows every End line when the count of 13 does not
        // match.
        assertEquals(ends(r.out).toString(), 13, ends(r.out).size());
        assertTrue(r.out.contains("##End:[CIM_ComputerSystem]--CIM_HostedStoragePool->[CIM_StoragePool]: 2 objects"));
        assertTrue(r.out.contains("##End:[CIM_ComputerSystem]--CIM_SystemDevice->[CIM_StorageVolume]: 4 objects"));
        assertTrue(r.out.contains("##End:[CIM_ComputerSystem]--CIM_ComponentCS->[CIM_ComputerSystem]: 2 objects"));
        // The FCPort traversal is reported twice, and the StorageSetting link four times: three
        // times with 1 object and once with 0.
        assertEquals(2, Programs.count(r.out, "##End:[CIM_ComputerSystem]--CIM_SystemDevice->[CIM_FCPort]: 2 objects"));
        assertEquals(3, Programs.count(r.out, "->[CIM_StorageSetting]: 1 objects"));
        assertEquals(1, Programs.count(r.out, "->[CIM_StorageSetting]: 0 objects"));
        for (String s : new String[] {"ElementName=Vdisk 004", "ElementName=RAID 5", "SpaceConsumed=17179869184",
                "ElementName=Default Disk Group", "ElementName=Controller B", "ElementName=Controller A Port 2",
                "PortType=18", "OperationalStatus=3,2"})
            assertTrue(s, r.out.contains(s));
    }

    @Test
    public void methods2To4ReachTheSameObjects() throws Exception
    {
        List<String> expected = ends(wbemTest("SmiArray.xml", "1").out);
        // Method 2 must report the same End lines as method 1, in the same order.
        assertEquals(expected, ends(wbemTest("SmiArray.xml", "2").out));
        for (String method : new String[] {"3", "4"})
        {
            Programs.Run r = wbemTest("SmiArray.xml", method);
            // Methods 3 and 4 print no End lines to standard output. They trace them to the error
            // stream in their own order, so both lists are sorted before comparing.
            assertTrue(ends(r.out).isEmpty());
            List<String> traced = ends(r.err);
            Collections.sort(traced);
            List<String> sorted = new ArrayList<>(expected);
            Collections.sort(sorted);
            assertEquals("method " + method, sorted, traced);
        }
    }

    @Test
    public void perfSumPrintsARowPerTraversal() throws Exception
    {
        File log = File.createTempFile("wbemtest", ".log");
        // PerfSum reads a file path, so method 1's output goes through a temporary file that is
        // removed when the JVM exits.
        log.deleteOnExit();
        Files.writeString(log.toPath(), wbemTest("SmiArray.xml", "1").out);
        Programs.Run r = Programs.run("PerfSum", log.getPath());
        // Expected 15 lines: 3 plus 2 for each of 6 rows, each row being a traversal line followed
        // by a line of numbers, as the patterns below match.
        assertEquals(r.out, 3 + 2 * 6, r.out.split("\n").length);
        // (?s) lets .* span newlines, so the row may appear anywhere, and " +" allows any column
        // padding.
        assertTrue(r.out, r.out.matches("(?s).*\\[CIM_ComputerSystem\\]--CIM_SystemDevice->\\[CIM_StorageVolume\\]\n"
                + " +1 +4 +0 .*"));
        assertTrue(r.out, r.out.matches("(?s).*\\[CIM_StorageVolume\\]--CIM_ElementSettingData->\\[CIM_StorageSetting\\]\n"
                + " +3 +3 +1 .*"));
        assertTrue(r.out, r.out.matches("(?s).*\\[CIM_ComputerSystem\\]--CIM_SystemDevice->\\[CIM_FCPort\\]\n"
                + " +2 +4 +0 .*"));
    }

    private static WbemCollection array()
    {
        // The same collection file that wbemTest passes as active/SmiArray.xml, read from
        // config/datacol.
        return new WbemParser().parse("config/datacol/active/SmiArray.xml");
    }

    private static CIMObjectPath eva() throws CIMException
    {
        CIMObjectPath p = new CIMObjectPath();
        p.parse(EVA);
        return p;
    }

    /** A client on the stand-in server for which the volume VOL-0002 has vanished. */
    private static CIMClient vanishingClient() throws CIMException
    {
        return new CIMClient(new CIMNameSpace("http://localhost:5988", "root"), Programs.USER,
                Programs.PASSWORD, 2)
        {
            public CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                    boolean includeClassOrigin, String[] propertyList) throws CIMException
            {
                // Only the StorageVolume whose path contains VOL-0002 fails; every other read goes
                // to the server unchanged.
                if (path.getObjectName().equals("CIM_StorageVolume") && path.toString().contains("VOL-0002"))
                    throw new CIMException("CIM_ERR_NOT_FOUND");
                return super.getInstance(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
            }
        };
    }

    /** Harvests the array along SmiArray.xml into a TestConsumer; gives what it printed. */
    private static String harvest(CIMClient client, long nSnapshot, int nMethod)
    {
        // The lambda cannot throw checked exceptions, so any failure is rethrown unchecked and
        // fails the test.
        return Programs.captureOut(() -> {
            try
            {
                new WbemHarvester(array(), new TestConsumer()).collectFromDevice(client, eva(), 7L, nSnapshot,
                        new WbemTrace(), "test", DcController.getDefaultController(), nMethod);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aVanishedObjectIsSkipped() throws Exception
    {
        // With VOL-0002 unreadable, the volume traversal reports 3 objects instead of 4. The
        // ComponentCS traversal that follows still reports 2, so harvesting goes on past the
        // failed read.
        String out = harvest(vanishingClient(), -1L, 1);
        assertTrue(out, out.contains("##End:[CIM_ComputerSystem]--CIM_SystemDevice->[CIM_StorageVolume]: 3 objects"));
        assertFalse(out, out.contains("Vdisk 002"));
        assertTrue(out, out.contains("Vdisk 003"));
        assertTrue(out, out.contains("##End:[CIM_ComputerSystem]--CIM_ComponentCS->[CIM_ComputerSystem]: 2 objects"));
    }

    @Test
    public void method3GoesOnAfterAFailedRead() throws Exception
    {
        // There is no assertion here: the test passes as long as method 3 finishes without
        // throwing.
        harvest(vanishingClient(), -1L, 3);
    }

    @Test
    public void aSnapshotCollectedWithMethod2IsAlsoStoredWithoutTheSnapshot() throws Exception
    {
        // Emptying the store first means the count below holds only this harvest's beans: the 4
        // volumes, the same number method 1 reports.
        DataOperations.clearStore();
        harvest(new CIMClient(new CIMNameSpace("http://localhost:5988", "root"), Programs.USER, Programs.PASSWORD, 2),
                9L, 2);
        assertEquals(4, DataOperations.getStoredBeans("CIM_StorageVolume").size());
    }

    @Test
    public void anAccessRefusalEndsTheDeviceWithItsCode() throws Exception
    {
        CIMClient client = new CIMClient(new CIMNameSpace("http://localhost:5988", "root"), Programs.USER,
                "wrong", 2);
        try
        {
            new WbemHarvester(array(), new TestConsumer()).collectFromDevice(client, eva(), -1L, -1L,
                    new WbemTrace(), "test", DcController.getDefaultController(), 1);
            // fail() throws an AssertionError, which the DCException clause does not catch, so a
            // harvest that succeeds fails the test.
            fail("collected with a wrong password");
        }
        catch (DCException dce)
        {
            // The wrong password gets a 401 from the server, and the harvester must end the device
            // with error code 39.
            assertEquals(39, dce.getErrCode());
        }
    }
}
