package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.nodesecurity.MxCredential;

/**
 * Stand-in for the management server's management access object (MAO) of a CIM server: where to
 * reach it and with which credential. A node hosts it (see MpoController). Two MAOs are equal when
 * they reach the same server: same address and port, and the same interop namespace ignoring case.
 */
public class CIMOMMAO
{
    private String sIPAddress;
    private int nPortNumber;
    private String sInteropNameSpace;
    private MxCredential nodeCredential;
    private String sProtocol;

    public String getIPAddress() { return sIPAddress; }
    public void setIPAddress(String ipAddress) { sIPAddress = ipAddress; }
    public int getPortNumber() { return nPortNumber; }
    public void setPortNumber(int port) { nPortNumber = port; }
    public String getInteropNameSpace() { return sInteropNameSpace; }
    public void setInteropNameSpace(String nameSpace) { sInteropNameSpace = nameSpace; }
    public MxCredential getNodeCredential() { return nodeCredential; }
    public void setNodeCredential(MxCredential credential) { nodeCredential = credential; }
    public String getProtocol() { return sProtocol; }
    public void setProtocol(String protocol) { sProtocol = protocol; }

    public boolean equals(Object o)
    {
        if (!(o instanceof CIMOMMAO))
            return false;
        CIMOMMAO m = (CIMOMMAO) o;
        return nPortNumber == m.nPortNumber && same(sIPAddress, m.sIPAddress)
                && same(sInteropNameSpace, m.sInteropNameSpace);
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public int hashCode()
    {
        return nPortNumber + (sIPAddress == null ? 0 : sIPAddress.toLowerCase().hashCode());
    }

    public String toString()
    {
        return sProtocol + "://" + sIPAddress + ":" + nPortNumber + " " + sInteropNameSpace;
    }
}
