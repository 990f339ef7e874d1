package com.hp.mx.core.tools.datacollection.collectors;

import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;

import java.util.List;

/**
 * Stand-in for the management server's collection controls: what the server hands a
 * collector for one run (the CIM server object, its profile, the items to collect, the
 * snapshot, the device name and the controller that receives the results).
 */
public class CollectorControls
{
    private CIMOMMRO mro;
    private String sCimomProfile;
    private List lDcItems;
    private long nSnapShotId;
    private String sDevName;
    private DcController dcController;

    public void setCimomMro(CIMOMMRO mro)        { this.mro = mro; }
    public CIMOMMRO getCimomMro()                { return mro; }
    public void setCimomProfile(String profile)  { sCimomProfile = profile; }
    public void setDcItemList(List items)        { lDcItems = items; }
    public List getDcItemList()                  { return lDcItems; }
    public void setSnapShotId(long id)           { nSnapShotId = id; }
    public long getSnapShotId()                  { return nSnapShotId; }
    public void setDevName(String name)          { sDevName = name; }
    public String getDevName()                   { return sDevName; }
    public void setDcController(DcController c)  { dcController = c; }
    public DcController getDcController()        { return dcController; }
}
