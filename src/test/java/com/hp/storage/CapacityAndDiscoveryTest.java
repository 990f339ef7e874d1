/*
 * Runs CimTest, CapTest and WbemDisco as separate processes against the CIM server that Programs
 * starts, and checks fixed passages of what they print. CimTest reads a control file written to a
 * temporary path. Each line of that file names a profile, then a chain of associations, with the
 * properties to print in braces. The last three tests start the programs through DialogDriver.
 * DialogDriver fills in the connection dialog with the ANSWERS string or cancels it, so those
 * tests need an environment where Swing can open a dialog.
 */
package com.hp.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CimTest, CapTest and WbemDisco against the stand-in server, and the connection dialog that
 * CapTest and WbemDisco open when given no argument or only a host.
 */
public class CapacityAndDiscoveryTest
{
    /**
     * Comma-separated answers in the order ip, port, namespace, user, pass, as DialogDriver splits
     * them. The credentials match those the server was started with.
     */
    private static final String ANSWERS = "localhost,5988,root," + Programs.USER + "," + Programs.PASSWORD;

    @BeforeClass
    public static void server() throws Exception
    {
        // Programs starts the server only on the first call, so every test class can call it and
        // all of them share the one server on port 5988.
        Programs.startCimServer();
    }

    /**
     * Writes the control text to a temporary file that is deleted when the JVM exits, and returns
     * its path, which CimTest takes as its first argument.
     */
    private static String controlFile(String text) throws Exception
    {
        File f = File.createTempFile("cimtest", ".ctl");
        f.deleteOnExit();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    @Test
    public void cimTestWalksTheAssociationChains() throws Exception
    {
        // A comment line, then two profile lines. The first chains from volumes to their settings
        // and prints two volume properties and one setting property. The second lists the
        // controllers with an empty pair of braces.
        String ctl = controlFile("# volumes and their settings\n"
                + "Array--SystemDevice(PartComponent)->[StorageVolume]{Name,ElementName}--ElementSettingData->[StorageSetting]{ElementName}\n"
                + "Array--ComponentCS(PartComponent)->[ComputerSystem]{}\n");
        Programs.Run r = Programs.run("CimTest", ctl, "localhost", "5988", "root", Programs.USER, Programs.PASSWORD);
        assertTrue(r.out, r.out.contains("Device count = 1"));
        // The report puts CIM_ before each class name and indents each level of the chain by two
        // more spaces. Each value is followed by a number in parentheses. The first volume's whole
        // block is checked exactly.
        assertTrue(r.out, r.out.contains("\nArray--CIM_SystemDevice->[CIM_StorageVolume]--CIM_ElementSettingData->[CIM_StorageSetting]\n\n"
                + "  --CIM_StorageVolume--\n  Name=600508B4001046490000A00000010000(9)\n  ElementName=Vdisk 001(9)\n"
                + "    --CIM_StorageSetting--\n    ElementName=RAID 5(9)\n"));
        // A volume with no setting at the end of the chain gets a NO-found line in place of a
        // setting block.
        assertTrue(r.out, r.out.contains("  ElementName=Vdisk 004(9)\n** NO CIM_StorageSetting found"));
        // {} prints every property of the controllers
        assertEquals(r.out, 2, Programs.count(r.out, "  --CIM_ComputerSystem--\n"));
        assertTrue(r.out, r.out.contains("  NameFormat=WWN(9)\n"));
        assertTrue(r.out, r.out.contains("  ElementName=Controller B(9)\n"));
    }

    @Test
    public void cimTestReportsALineWithoutAKnownProfile() throws Exception
    {
        Programs.Run r = Programs.run("CimTest", controlFile("Disk--SystemDevice->[StorageVolume]{Name}\n"),
                "localhost", "5988", "root", Programs.USER, Programs.PASSWORD);
        // A first word that is not a known profile name is reported on standard error, with line
        // numbers starting at 1.
        assertTrue(r.err, r.err.contains("Line 1 does not start with a known profile name"));
    }

    @Test
    public void capTestReportsTheArraysCapacity() throws Exception
    {
        Programs.Run r = Programs.run("CapTest", "localhost", "5988", "root", Programs.USER, Programs.PASSWORD);
        assertTrue(r.out, r.out.contains("Array count = 1"));
        // Byte counts come with a GB form to two decimals, for example 1342177280 / 1073741824 =
        // 1.25GB. A level that cannot be found shows as ????.
        assertTrue(r.out, r.out.contains("Vdisk 001 600508B4001046490000A00000010000 1342177280(1.25GB) 1 1 RAID 5 "
                + "1073741824(1.00GB) P\n"));
        assertTrue(r.out, r.out.contains("Vdisk 004 600508B4001046490000A00000040000 17179869184(16.00GB) 2 1 ???? "
                + "8589934592(8.00GB) \n"));
        // The totals line is checked with its exact spacing. For example 27111981056 / 1073741824
        // = 25.25GB.
        assertTrue(r.out, r.out.contains("  4     27111981056(25.25GB)  16106127360(15.00GB)  3221225472(3.00GB)\n"));
        assertTrue(r.out, r.out.contains(" 1 false 68719476736(64.00GB)   41607495680(38.75GB)\n"
                + " 1  true 137438953472(128.00GB)   68719476736(64.00GB)\n"));
        assertTrue(r.out, r.out.contains("Disk 03 HP FC 32GB 15K 3KQ0A003 34359738368(32.00GB)\n"));
        assertTrue(r.out, r.out.contains("  4                                137438953472(128.00GB)\n"));
    }

    @Test
    public void wbemDiscoListsProfilesSystemsAndProducts() throws Exception
    {
        Programs.Run r = Programs.run("WbemDisco", "localhost", "5988", "root", Programs.USER, Programs.PASSWORD);
        assertTrue(r.out, r.out.contains("Profile.RegisteredName=Array\n  Profile.RegisteredVersion=1.1.0\n"
                + "  ProviderVersion=3.0.1\n  Profile.HPVersion=6.0\n    SubProfile.RegisteredName=Block Services\n"));
        // Four registered profiles are expected. The leading newline keeps the indented
        // SubProfile.RegisteredName lines out of the count.
        assertEquals(r.out, 4, Programs.count(r.out, "\nProfile.RegisteredName="));
        assertTrue(r.out, r.out.contains("    NameSpace = root/EVA\n    Vendor=HP\n    Name=EVA 8000\n"
                + "    IdentifyingNumber=SGA0510042\n"));
        assertTrue(r.out, r.out.contains("    Name=FS-16 Fabric Switch\n"));
        // A regular expression is used because the HBA line has text around the class name that
        // the test does not fix; (?s) lets .* run across line breaks.
        assertTrue(r.out, r.out.matches("(?s).*    HBA:[^\n]*CIM_PortController[^\n]*\n      Vendor=Example Adapters\n"
                + "      Name=FC-2P4G Host Bus Adapter\n.*"));
        assertTrue(r.out, r.out.contains("    Name=TL-2D Tape Library\n"));
    }

    @Test
    public void withNoArgumentTheDialogAsks() throws Exception
    {
        // DialogDriver calls WbemDisco's main with no program arguments, so the program opens the
        // dialog itself. The empty brackets show that the host field started blank.
        Programs.Run r = Programs.run("com.hp.storage.DialogDriver", "WbemDisco", ANSWERS);
        assertTrue(r.out + r.err, r.out.contains("Dialog host field: []"));
        // The program prints the settings it will use, here the ones typed into the dialog. The
        // password line is not checked.
        assertTrue(r.out, r.out.contains("HOST   = localhost\nPORT   = 5988\nNAMESP = root\nUSER   = admin\n"));
        assertTrue(r.out, r.out.contains("    Name=EVA 8000\n"));
    }

    @Test
    public void withOnlyAHostTheDialogShowsIt() throws Exception
    {
        // With only a host argument, CapTest opens the dialog with that host already in the field,
        // and then it reports as in the plain run.
        Programs.Run r = Programs.run("com.hp.storage.DialogDriver", "CapTest", ANSWERS, "localhost");
        assertTrue(r.out + r.err, r.out.contains("Dialog host field: [localhost]"));
        assertTrue(r.out, r.out.contains("  4     27111981056(25.25GB)  16106127360(15.00GB)  3221225472(3.00GB)\n"));
    }

    @Test
    public void cancelKeepsTheDefaults() throws Exception
    {
        // Cancel leaves the Properties empty, so WbemDisco keeps its own host, port 5989 and user,
        // which are expected to be printed.
        Programs.Run r = Programs.run("com.hp.storage.DialogDriver", "WbemDisco", "cancel");
        assertTrue(r.out, r.out.contains("HOST   = cimserver.example\nPORT   = 5989\nNAMESP = root\n"
                + "USER   = administrator\n"));
    }
}
