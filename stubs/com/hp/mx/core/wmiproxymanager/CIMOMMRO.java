package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.nodesecurity.MxCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the management server's managed resource object (MRO): one device (a CIM system
 * path in a namespace) that a node stands for, reached through a CIM server's MAO, with the
 * profiles it is managed by.
 */
public class CIMOMMRO
{
    private CIMOMMAO mao;
    private String sNameSpace;
    private List profileList = new ArrayList();
    private String sVersion;
    private String sCimCSPath;
    private MxGUID nodeGUID;
    private MxCredential nodeCredential;

    public CIMOMMAO getMao() { return mao; }
    public void setMao(CIMOMMAO mao) { this.mao = mao; }
    public String getNameSpace() { return sNameSpace; }
    public void setNameSpace(String nameSpace) { sNameSpace = nameSpace; }
    public List getProfileList() { return profileList; }
    public void setProfileList(List profiles) { profileList = profiles; }
    public void addProfile(String profile) { profileList.add(profile); }
    public String getVersion() { return sVersion; }
    public void setVersion(String version) { sVersion = version; }
    public String getCimCSPath() { return sCimCSPath; }
    public void setCimCSPath(String path) { sCimCSPath = path; }
    public MxGUID getNodeGUID() { return nodeGUID; }
    public void setNodeGUID(MxGUID guid) { nodeGUID = guid; }
    public MxCredential getNodeCredential() { return nodeCredential; }
    public void setNodeCredential(MxCredential credential) { nodeCredential = credential; }

    /** The device key of the managed node, which is its GUID's key. */
    public int getNodeKey()
    {
        return (int) nodeGUID.getKey();
    }

    /**
     * True when both stand for the same device through the same CIM server: equal MAOs, and the
     * same namespace and CIM system path, ignoring case.
     */
    public boolean isEquivalent(CIMOMMRO other)
    {
        return mao.equals(other.mao) && same(sNameSpace, other.sNameSpace)
                && same(sCimCSPath, other.sCimCSPath);
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public String toString()
    {
        return "MRO " + profileList + " " + sVersion + " " + sNameSpace + " " + sCimCSPath + " node " + nodeGUID;
    }
}
