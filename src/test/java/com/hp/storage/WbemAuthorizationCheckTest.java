/*
 * Runs WbemAuthorizationCheck as a separate process against the CIM server that Programs starts,
 * and checks the settings it prints and its final PASSED or FAILED line.
 */
package com.hp.storage;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WbemAuthorizationCheck against the stand-in server.
 */
public class WbemAuthorizationCheckTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        Programs.startCimServer();
    }

    @Test
    public void rightCredentialsPass() throws Exception
    {
        Programs.Run r = Programs.run("WbemAuthorizationCheck", "localhost", "5988", "root", Programs.USER,
                Programs.PASSWORD);
        // With only the five connection arguments, the password is printed masked and verbosity 5
        // is shown.
        assertTrue(r.out, r.out.contains("  host:      localhost\n  port:      5988\n  protocol:  http\n"
                + "  namespce:  root\n  verbosity: 5\n  user:      admin\n  password:  *******\n"));
        assertTrue(r.out, r.out.endsWith("\nAUTHORIZATION CHECK PASSED\n\n"));
        // With the two extra arguments 0 and true, the password is printed as given instead of
        // masked.
        r = Programs.run("WbemAuthorizationCheck", "localhost", "5988", "root", Programs.USER,
                Programs.PASSWORD, "0", "true");
        assertTrue(r.out, r.out.contains("  password:  secret\n"));
        assertTrue(r.out, r.out.endsWith("\nAUTHORIZATION CHECK PASSED\n\n"));
    }

    @Test
    public void aWrongPasswordFails() throws Exception
    {
        Programs.Run r = Programs.run("WbemAuthorizationCheck", "localhost", "5988", "root", Programs.USER, "wrong");
        // Only the password differs. The output still ends with the FAILED line.
        assertTrue(r.out, r.out.endsWith("\nAUTHORIZATION CHECK FAILED\n\n"));
    }
}
