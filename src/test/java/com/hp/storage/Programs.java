package com.hp.storage;

import cimom.CimServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in CIM server on the shipped repository (port 5988, as the programs
 * expect it), and the programs run as a user runs them, each in a JVM of its own started from
 * the repository root, since they end with System.exit.
 */
public class Programs
{
    public static final String USER = "admin";
    public static final String PASSWORD = "secret";

    private static CimServer server;

    /** Starts the server once for the whole test run. */
    public static synchronized void startCimServer() throws IOException
    {
        if (server == null)
            server = CimServer.start("stubs/cimom/smis.mof", 5988, USER, PASSWORD);
    }

    /** What a program printed, and how it ended. */
    public static class Run
    {
        public String out;
        public String err;
        public int exit;
    }

    public static Run run(String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        p.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread t = new Thread(() -> copy(p.getErrorStream(), err));
        t.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        t.join();
        Run r = new Run();
        r.out = out.toString(StandardCharsets.UTF_8);
        r.err = err.toString(StandardCharsets.UTF_8);
        r.exit = p.exitValue();
        return r;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        try
        {
            in.transferTo(out);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Runs code in this JVM and gives what it printed on standard output. */
    public static String captureOut(Runnable code)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            code.run();
        }
        finally
        {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** How many times part stands in text. */
    public static int count(String text, String part)
    {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
            n++;
        return n;
    }
}
