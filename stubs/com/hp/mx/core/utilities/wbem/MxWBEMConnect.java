package com.hp.mx.core.utilities.wbem;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMClient;

/**
 * Stand-in for the management server's WBEM connection helper, which can't be had here.
 * checkAuthorization() connects through the WBEM client with the settings given and makes
 * a trial request. Tracing goes to standard output: level 3 and up tells what is tried,
 * 5 and up what went wrong, 9 and up the exception's details.
 */
public class MxWBEMConnect
{
    private boolean bTracing = false;
    private int nTraceLevel = 0;
    private boolean bNonSSLEnabled = false;
    private int nPort;
    private String sProtocol = "https";
    private String sManagedSystem;
    private String sNamespace;
    private String sUser;
    private String sPasswd;

    public void enableToolTracing(boolean enable, int level)
    {
        bTracing = enable;
        nTraceLevel = level;
    }

    /**
     * @param enabled whether an https attempt that can't connect may be tried again over http
     */
    public void setNonSSLEnabledFlag(boolean enabled) { bNonSSLEnabled = enabled; }

    /**
     * The stand-in serves every protocol on the one port given.
     */
    public void setPort(int port, String protocol) { nPort = port; }
    public int getPort() { return nPort; }
    public void setProtocol(String protocol) { sProtocol = protocol; }
    public String getProtocol() { return sProtocol; }
    public void setManagedSystem(String host) { sManagedSystem = host; }
    public String getManagedSystem() { return sManagedSystem; }
    public void setNamespace(String namespace) { sNamespace = namespace; }
    public String getNamespace() { return sNamespace; }
    public void setUser(String user) { sUser = user; }
    public String getUser() { return sUser; }
    public void setPasswd(String passwd) { sPasswd = passwd; }

    /**
     * @return true when the server accepts the credentials, false when it refuses them
     *         or can't be reached
     */
    public boolean checkAuthorization()
    {
        try
        {
            tryConnect(sProtocol);
            return true;
        }
        catch (CIMException ce)
        {
            trace(5, "Connection over " + sProtocol + " failed: " + ce.getID(), ce);
            if (!bNonSSLEnabled || !"https".equalsIgnoreCase(sProtocol)
                    || !"CIMCLIENT_ERR_CONNECTION_FAILED".equals(ce.getID()))
                return false;
        }
        try
        {
            tryConnect("http");
            return true;
        }
        catch (CIMException ce)
        {
            trace(5, "Connection over http failed: " + ce.getID(), ce);
            return false;
        }
    }

    private void tryConnect(String protocol) throws CIMException
    {
        String sUrl = protocol + "://" + sManagedSystem + ":" + nPort;
        trace(3, "Connecting to " + sUrl + " namespace " + sNamespace + " as " + sUser, null);
        CIMClient cc = new CIMClient(new CIMNameSpace(sUrl, sNamespace), sUser, sPasswd, 2);
        try
        {
            cc.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredProfile"));
        }
        finally
        {
            cc.close();
        }
        trace(3, "Authorized on " + sUrl, null);
    }

    private void trace(int level, String msg, Exception e)
    {
        if (!bTracing || nTraceLevel < level)
            return;
        System.out.println("MxWBEMConnect: " + msg);
        if (e != null && nTraceLevel >= 9)
            e.printStackTrace(System.out);
    }
}
