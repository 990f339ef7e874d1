package com.hp.storage.dc;

import com.hp.mx.core.tools.datacollection.collectors.Collector;
import com.hp.mx.core.tools.datacollection.collectors.CollectorControls;
import com.hp.mx.core.tools.datacollection.collectors.CollectorException;
import com.hp.mx.core.tools.datacollection.collectors.wbem.WbemConnect;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxPathProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMClient;

/**
 * Collector that, for each requested item, parses the matching XML description and harvests the
 * CIM Server through one CIMClient. Returns 0 on success, 5 when the client cannot be created, 3
 * for a bad object path, a missing file or a parse failure, and 1, 3 or 5 when collection fails.
 */
public class WbemDispatcher implements Collector
{
   
    private final static String sVersion = "01.05.04";

    private CollectorControls ccIn;
    private CIMObjectPath coPath; 
    private String sCIMObjectPath; 

    private WbemCollection wc;
    private WbemHarvester wce;
    private WbemConsumer wConsumer;

    private CIMClient cClient; 
    private int nNumOfAttribs;

    // CIM Server credentials
    private String sWbemUserName; //user-name
    private String sWbemPswd; //password
 
	private CIMOMMRO mro;
	private CIMOMMAO mao;

	// CIM Server IP address
	private String sCimomIpAddress;

	// Communication port value determined from the CIM Server.
	private int nPort;
	
	private MxCredential nodeCredential;

	 // CIM Interop Namespace
	
	private String interopNameSpace;
   
    
    //List to be used for uncollected attributes
	private List arUncollected;

    /**
    * DebugOutput variables/constants for tracing
    * support.
    **/
	private static DebugSubsystem _trace = null;
    private WbemTrace _tr = null;

    /**
    * WbemDispatcher Constructor
    **/
    
    public WbemDispatcher()
    {    	
       // Initialize the DebugOutput for the component if null.
		if (_trace == null)
		{
			// Get the DebugSubsystem interface for logging.
			_trace = DebugOutput.getDebugSubsystem("DcStorageWAE", "");
		}
		
		// Runs on every construction, not only the first.
		WbemConnect wConnect = new WbemConnect();
		wConnect.initializeConfigFile();
		
        _trace.warning("WbemDispatcher() version " + WbemDispatcher.sVersion);
    }
    
    
    /***********************************************************
     * Implementation of the Collector interface.
     ***********************************************************
     * Determine the platform of this device.
     * This method is inherited from the Collector interface.
     *
     * @param The devicePlatform signature.
     **********************************************************
     */
    public void determinePlatform(String devicePlatform) 
        throws CollectorException
    {
        // Nothing to do here.
        return;
    }

    /**********************************************************
     * Perform the specified collection. Retrieve info from the
     * CIM Server and return all collected data to DcController.
     *
     * @param CollectorControls input info
     * @return 0 on success, otherwise an error code
     **********************************************************
     */
    public int performCollection(CollectorControls ccIn)
    {
        int nErr = 0;
        // A new WbemTrace is made on every call, so each run logs under its own {n} prefix.
        _tr = new WbemTrace();
        // Reset on each run, so getUncollectedList reports only the latest run. Items are added
        // only when DoCollection fails; the earlier returns leave the list empty.
        arUncollected = new ArrayList();
        _tr.finest("In performCollection");
		this.ccIn = ccIn;
		 
		// mro and mao supply every connection setting, so they must be read before CreateCIMClient
		// and CreateCIMObjectPath, which use these fields.
		mro = ccIn.getCimomMro();
		
        String [] arAttribs = (String [])ccIn.getDcItemList().toArray(new String[0]);
        nNumOfAttribs = arAttribs.length;

        // Get the CIM Agent credentials and other information from mro.
        mao = (CIMOMMAO)mro.getMao();
		
		// Trimmed because it is spliced into the namespace URL in CreateCIMClient.
		sCimomIpAddress = mao.getIPAddress().trim();				
		_tr.finest("CIMOM IP = " + sCimomIpAddress);
		
		nPort = mao.getPortNumber();
		interopNameSpace = mao.getInteropNameSpace();
		_tr.finest("IopNameSpace = " + interopNameSpace);
   	
		nodeCredential = mao.getNodeCredential();
		sWbemUserName = nodeCredential.getUsername();
		sWbemPswd = nodeCredential.getPassword();
		_tr.finest("UserName = " + sWbemUserName);
		
        sCIMObjectPath = mro.getCimCSPath();
        			
        // A DCException from CreateCIMClient or CreateCIMObjectPath
        // ends the collection with its error code.
                
        // Create and test the CIMClient.
        try
        {
            // Code 5 on failure; no item is attempted and none is marked uncollected.
            CreateCIMClient();
        }
        catch (DCException e)
        {
            _tr.error(e.TraceBack());
            nErr = e.getErrCode();
            return nErr;
        }

    
        // Create the CIMObjectPath to point to the instance
        // of the CIM_ComputerSystem for this CIM Agent.
        try
        {
            // Code 3 on failure.
            CreateCIMObjectPath();
        }
        catch (DCException e)
        {
            _tr.error(e.TraceBack());
            nErr = e.getErrCode();
            return nErr;
        }

        for(int i = 0; i < nNumOfAttribs;i++)
        {
            // Each item has one description file: an item named Disk reads Disk.xml.
            String sFilename = arAttribs[i]+".xml";
             
            // Locate the "active" directory
            File active = MxPathProperty.getExpandedFilePath("DATACOL", "active");
            // The active directory from MxPathProperty is tried first. Otherwise the path is
            // resolved against the working directory.
            File myFile = new File (active, sFilename);
            String myFilePath = null;
            
            try 
            {
				if (myFile.exists())
				{					
					myFilePath = myFile.getCanonicalPath();
					_tr.finer("Filepath(from method call) =" + myFilePath);
					
					// ParseFile replaces the wc field and DoCollection reads it, so these two must
					// stay in this order.
					nErr = ParseFile(myFilePath);					
				}
				else
				{
					myFilePath = "./config/datacol/active/" + sFilename;
					myFile = new File(myFilePath);
					if(myFile.exists())
					{
						myFilePath = myFile.getCanonicalPath();
						_tr.finer("Filepath(relative) =" + myFilePath);
					
						nErr = ParseFile(myFilePath);
					}
					else
					{
						_tr.error("Unable to find XML collection file");
						// A missing file stops the whole run at once; later items are not tried.
						nErr = 3;
						return nErr;
					}
				}
            }
            catch (IOException ioe)
            {
            	
            	_tr.error("IOException on getCanonicalpath");
            	_tr.exception(ioe);
				nErr = 1;
            }
            catch (Exception ex)
	    	{	    	
				_tr.error("WbemCollectorParser.loadXML()-- " + 
					ex.getMessage() + " while loading file");
				
				_tr.exception(ex);
				nErr = 1;
	    	}
    
            // Any nonzero result (parser error, IOException or other exception) reaches the caller
            // as 3, not as the value of nErr.
            if(nErr != 0)
            {
            	_tr.severe("Error with the parser. Collection not possible");
            	return 3;
            }

            // Now pass it off to the collection code
            _tr.warning("Start collection: device="+mro.getCimCSPath()+"("+mro.getNodeGUID().getKey()+"); file="+sFilename);
            try
            {
                DoCollection();
            }
            catch (DCException e)
            {
                // If the collection fails, this and all remaining items are uncollected
                for(int j = i ; j < nNumOfAttribs; j++)
            		arUncollected.add(arAttribs[j]);
			_tr.error("DCException thrown by DoCollection -- "+e.getMessage());
		_tr.fine(e.TraceBack());
                nErr = e.getErrCode();
                return nErr;
            }
            _tr.warning("Stop collection: device="+mro.getCimCSPath()+"("+mro.getNodeGUID().getKey()+"); file="+sFilename);
        }
	   // Always 0 here, including when the item list is empty; the client and path were still
	   // created.
	   return nErr;
	}


    /**********************************************************
     * Perform cleanup/housekeeping if necessary.
     **********************************************************
     */
    public void cleanUp()
    {
        // There is no cleanup to perform.
    }


    /***********************************************************
     * Return a Collection of DcItems that are supported by this 
     * collector, but were not collected in the last snapshot.
     *
     * An uncollected DcItem is a DcItem that was unable to be 
     * collected.  A collected DcItem may have some data or the
     * element(s) collected may be empty.
     *
     * @return Collection whose members are DcItems uncollected.
     ***********************************************************
     */
    public Collection getUncollectedList()
    {
        return arUncollected;
    }

    
    /**********************************************************
     * Parse XML file
     **********************************************************
     */
    private int ParseFile(String sXmlFile)
    {
        _tr.finest("Creating the WbemParser");
        WbemParser wp = new WbemParser();
        _tr.finest("Parsing the file " + sXmlFile);
        wc = wp.parse(sXmlFile);
                
        return wc.getError();
    }
    
    /**********************************************************
     * Create the CIMClient based on retrieved CIMOM information.
     **********************************************************
     */
    private void CreateCIMClient() throws DCException
    {
        String sProtocol = null;
        
        sProtocol = mao.getProtocol();
        CIMNameSpace cNameSpace = new CIMNameSpace(
                                      sProtocol+"://"+sCimomIpAddress+":"+nPort, 
                                      interopNameSpace);
        // The password never enters the trace; a fixed placeholder is printed instead. The user
        // name is logged.
        _tr.fine("Protocol=" + sProtocol +
        	";IP=" + sCimomIpAddress +
        	";Port=" + nPort + 
        	";ions=" + interopNameSpace + 
        	";user=" + sWbemUserName + 
        	";pass=?????");
        
        try
        {
            // The enumeration below checks that the connection and credentials work. A
            // CIMException from either step becomes code 5.
            cClient = new CIMClient(cNameSpace,
			        sWbemUserName,
			        sWbemPswd, 2);
                        
            _tr.finest("Test the CIMClient" );
            cClient.enumerateClassNames(
                           new CIMObjectPath("CIM_ComputerSystem"), false);
        }
        catch (CIMException ce)
        {
            _tr.error("Exception creating CIMClient. " +
                    "ID = "+ce.getID()+" Msg = "+ce.getMessage());
            _tr.exception(ce);
            
            throw new DCException(5, 
                "WbemDispatcher", 
                "CreateCIMClient", 
                ce.toString(), 
                null);
        }
    }

    /**********************************************************
     * Create the CIMObjectPath from the CIM_ComputerSystem path
     * and set the namespace of the Manageability Object.
     *
     * @throws DCException
     **********************************************************
     */
    private void CreateCIMObjectPath() throws DCException
    {
        _tr.finest("coPath = " + sCIMObjectPath);
                
        coPath = new CIMObjectPath();
        try
        {
            // A malformed path from mro ends the run with code 3.
            coPath.parse(sCIMObjectPath);
        }
        catch (CIMException ce)
        {
            _tr.error("Exception on CIMObjectPath.parse");
            _tr.exception(ce);
            throw new DCException(3,
                "WbemDispatcher",
                "CreateCIMObjectPath",
                "Error in parse("+sCIMObjectPath+")",
                 null);
        }
         
        // Get the namespace from the Manageability Object.
        _tr.fine("namespace="+mro.getNameSpace());
        // Set after parse so the namespace from mro replaces whatever the parsed path carried.
        coPath.setNameSpace(mro.getNameSpace());
        _tr.finest("real coPath = "+coPath.toString());
    }
    
    /**********************************************************
     * Collect asset information from the specified
     * CIM Server.
     **********************************************************
     */
    public void DoCollection() throws DCException
    {
        // Create the consumer that will be used to post the
        // collected data
        wConsumer = new WbemPersistenceConsumer();

        // Build the harvester from the parsed collection description
        _tr.finest("Creating the WbemHarvester");
        // Built from the wc of the latest ParseFile, so it covers the current item only.
        wce = new WbemHarvester(wc, wConsumer);
        
        
        // Now that the harvester is ready, start the collection
        long lMxNodeLuid = mro.getNodeGUID().getKey();
        long lSnapShotId = ccIn.getSnapShotId();
      
        try
        {   
        	_tr.finest("Starting collection.");
            wce.collectFromDevice(cClient, coPath, lMxNodeLuid, lSnapShotId, _tr, ccIn.getDevName(),ccIn.getDcController(),1);
        }
        catch (DCException dce)
        {
        	// Map the error code from collectFromDevice to the returned code.

            int nRealErrCode = dce.getErrCode();
            // Mapping: 1 stays 1; 4, 5 and 39 become 5; 38 and every other code become 3. The
            // original exception is chained as the cause.
            int nReturnErrCode = 3;
		
            switch (nRealErrCode)
            {
                case 1: // non specific error from collectFromDevice  	
                	nReturnErrCode = 1;
                    break;
                case 4:
                case 5:
                case 39:
                	nReturnErrCode = 5;
                    break;
                case 38:
                	nReturnErrCode = 3;
                    break;
                default: // All other errors not explicitly handled above 
                	nReturnErrCode = 3;
            }
            throw new DCException(nReturnErrCode, 
			    "WbemDispatcher", "DoCollection", "Error in collectFromDevice", dce);            
        }
        catch(Exception e)
    	{
            // If the collection fails for whatever reason
            // we will need to do a wbemCleanup
            wce.cleanup();
            _tr.exception(e);
            // Only this path runs cleanup(). Here the cause is not chained; only its message is
            // kept.
            throw new DCException(3,
            		"WbemDispatcher", "DoCollection", e.getMessage(), null);
    	}
    }

    /**
     * @return wb CollectorControls
    **/
    public CollectorControls getCcIn( )
	{
        return ccIn;
    }
}
