/*
 * Runs the small command-line tools wbemx, PathTest, WbemHarvester, Echo, WbemParser and Crypt as
 * separate processes and checks their output, mostly against the CIM server that Programs starts
 * on port 5988. One test calls WbemHarvester.connect and TestCore.connect in this JVM instead, and
 * captures standard output to see which connection attempts were printed. The Echo, parser and
 * Crypt tests read or write files under the working directory, so the tests must run from the
 * repository root.
 */
package com.hp.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.storage.dc.TestCore;
import com.hp.storage.dc.WbemHarvester;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snia.wbem.cim.CIMException;

/**
 * The small tools of the first commit, each run as a user runs it against the stand-in server.
 */
public class ToolsTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        // The server is started once for every test class that calls this.
        Programs.startCimServer();
    }

    @Test
    public void wbemxEnumeratesVolumeNamesWithTheirInstances() throws Exception
    {
        Programs.Run r = Programs.run("wbemx", "localhost", "5988", "root/EVA", Programs.USER, Programs.PASSWORD,
                "enumerateInstanceNames", "CIM_StorageVolume");
        // Four volumes exist in the namespace. Each object path is printed and followed by its
        // fetched instance, so both counts must be four.
        assertEquals(4, Programs.count(r.out, "CIMObjectPath: "));
        assertEquals(4, Programs.count(r.out, "Here is the corresponding CIMInstance:"));
        assertTrue(r.out, r.out.contains("CIM_StorageVolume.CreationClassName=\"CIM_StorageVolume\",DeviceID=\"VOL-0004\""));
        assertTrue(r.out, r.out.contains("  DeviceID special: VOL-0001"));
    }

    @Test
    public void wbemxEnumeratesInstancesWithTheirProperties() throws Exception
    {
        Programs.Run r = Programs.run("wbemx", "localhost", "5988", "root/EVA", Programs.USER, Programs.PASSWORD,
                "enumerateInstances", "CIM_StorageVolume");
        assertEquals(4, Programs.count(r.out, "\nCIMInstance: "));
        // Each property line shows whether it is a key, then its CIM type, name and value. Array
        // values print in bracket form.
        assertTrue(r.out, r.out.contains("  key: true string:DeviceID==VOL-0003"));
        assertTrue(r.out, r.out.contains("  key: false uint64:NumberOfBlocks==16777216"));
        assertTrue(r.out, r.out.contains("  key: false uint16[]:OperationalStatus==[3, 2]"));
    }

    @Test
    public void wbemxWithAWrongPasswordPrintsTheConnectionError() throws Exception
    {
        // Only the password differs from the passing runs. The failure is printed on standard
        // output and the CIM error on standard error.
        Programs.Run r = Programs.run("wbemx", "localhost", "5988", "root/EVA", Programs.USER, "wrong",
                "enumerateInstances", "CIM_StorageVolume");
        assertTrue(r.out, r.out.contains("Connection Error"));
        assertTrue(r.err, r.err.contains("CIM_ERR_ACCESS_DENIED"));
    }

    @Test
    public void pathTestReadsTheArrayByItsPath() throws Exception
    {
        Programs.Run r = Programs.run("PathTest", "localhost", "5988", "root", Programs.USER, Programs.PASSWORD);
        assertTrue(r.out, r.out.contains("  Name=50001FE150014410(9)\n  NameFormat=WWN(9)\n  ElementName=EVA 8000 A(9)\n"
                + "  Dedicated=3(103)\n  OperationalStatus=2(103)\n  Caption=EVA 8000 A storage system(9)\n"
                + "  Description=Enterprise virtual disk array with two controllers(9)\n"));
    }

    @Test
    public void harvesterTriesSslThenConnectsWithout() throws Exception
    {
        Programs.Run r = Programs.run("com.hp.storage.dc.WbemHarvester", "localhost", "5988", "root/EVA",
                Programs.USER, Programs.PASSWORD);
        // The harvester's main first tries SSL on the given port and prints the connection
        // failure. The endsWith check below shows that the attempt without SSL is the last thing
        // printed.
        assertTrue(r.out, r.out.contains("Connect to localhost in namespace root/EVA with SSL=true\n"
                + "Exception connection: ID=CIMCLIENT_ERR_CONNECTION_FAILED"));
        assertTrue(r.out, r.out.trim().endsWith("Connect to localhost in namespace root/EVA with SSL=false"));
    }

    @Test
    public void aFailedSslConnectionIsNotRetriedInClearText() throws Exception
    {
        // On port 5990 connect returns null, and the captured output shows it made no attempt
        // without SSL afterwards.
        String out = Programs.captureOut(() -> assertNull(WbemHarvester.connect("localhost", "5990", "root/EVA",
                Programs.USER, Programs.PASSWORD)));
        assertFalse(out, out.contains("SSL=false"));
        out = Programs.captureOut(() -> {
            try
            {
                // TestCore.connect signals a failed connection by throwing CIMException, which the
                // empty catch accepts. Reaching fail means something answered on 5989.
                new TestCore().connect("localhost", "5989", "root", Programs.USER, Programs.PASSWORD);
                fail("connected to a port where nothing listens");
            }
            catch (CIMException ce)
            {
            }
        });
        assertFalse(out, out.contains("SSL=false"));
    }

    @Test
    public void echoEchoesTagsAndText() throws Exception
    {
        Programs.Run r = Programs.run("Echo", "src/test/resources/echo.xml");
        // The whole output is compared, so the leading and trailing newlines are part of Echo's
        // format.
        assertEquals("\n<a> text<b> more</b></a>\n", r.out);
    }

    @Test
    public void parserPrintsTheCollection() throws Exception
    {
        // Reads the collection file from the config tree under the working directory.
        Programs.Run r = Programs.run("com.hp.storage.dc.WbemParser", "config/datacol/active/SmiArray.xml");
        assertTrue(r.out, r.out.contains("  Name=SmiArray\n  InputClass=CIM_ComputerSystem\n"));
        // One traversal is printed field by field in a fixed order, ending with its stitch setting
        // and the property it stitches on.
        assertTrue(r.out, r.out.contains("      AssocName=CIM_AllocatedFromStoragePool\n      ThisRole=Dependent\n"
                + "      ThatRole=Antecedent\n      ClassName=CIM_StoragePool\n      AssocPropList(SpaceConsumed)\n"
                + "      ClassPropList(InstanceID)\n      ClassKeyList(InstanceID)\n      Stitch=1(Prop=InstanceID)"));
        // Six traversals are counted across the whole printout.
        assertEquals(6, Programs.count(r.out, "Traversal ["));
    }

    @Test
    public void cryptGivesBackTheTextItEncrypted() throws Exception
    {
        // Crypt's main encrypts a fixed sentence, stores the result in c.tmp in the working
        // directory and decrypts it again. The round trip must give back the same text.
        Programs.Run r = Programs.run("com.hp.storage.util.Crypt");
        assertEquals("Plain text before: \"Mary had a little lamb...\"\n"
                + "Plain text after : \"Mary had a little lamb...\"\n", r.out);
        // Read as ISO-8859-1 so that every byte maps to exactly one char and no decoding error can
        // occur on encrypted bytes.
        String stored = new String(Files.readAllBytes(Paths.get("c.tmp")), StandardCharsets.ISO_8859_1);
        assertFalse(stored, stored.contains("Mary"));
    }
}
