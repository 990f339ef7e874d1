package com.hp.storage.dc;

import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.wbemutil.CIMUtil;

import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;
import org.snia.wbem.client.CIMOMHandle;

/**
 * Walks the WBEM associations described by a WbemCollection and hands
 * the objects found to a WbemConsumer.
 */
public class WbemHarvester
{
     /**
     * version is set as final here
     */
	 private final static String sVersion = "01.00.017";
	
    /**
     * Class name 
     */
    private final static String CLASSNAME ="WbemHarvester";

    protected
    CIMOMHandle _cClient = null;

    protected
    CIMObjectPath _pStartObject;

    protected
    WbemCollection _wControl;


    protected
    WbemConsumer _wConsumer;

    /**
     * Second consumer that receives the same data without the snapshot LUID.
     * It is only created when a snapshot is collected; otherwise it is null.
     */
    protected WbemConsumer  _wConsumer_ForNonSnapshotData = null;

    /**
    * Device name, used to check whether the collection was cancelled or the device deleted.
    */

    protected
    String _sDevName;

    protected
    DcController _dcCtlr;

    private
    int _method = 1;

    private
    int _nNode = 0;

    private static DebugSubsystem _trace = null;


    private WbemTrace _tr = null;

    /**
     * Constructor
     * @param wControl
     * @param wCons
     */
    public WbemHarvester(WbemCollection wControl, WbemConsumer wCons)
    {
        //Set the controller
        _wControl = wControl;

        //Set Consumer
        _wConsumer = wCons;

        if(_trace == null)
            _trace = DebugOutput.getDebugSubsystem("DcStorageWAE", "");

        //print the version of the class
		_trace.warning(CLASSNAME + "() version " + sVersion);
    }

    /**
     * Collects the data of a device, starting at the given object
     * @param cClient
     * @param pStartObject
     * @param nMxNodeLUID
     * @param nSnapshotLUID
     * @param tr
     * @param sDevName
     * @param dcCtlr
     * @param nMethod
     * @throws DCException
     */
    public void collectFromDevice(
        CIMClient cClient, CIMObjectPath pStartObject, long nMxNodeLUID,
        long nSnapshotLUID, WbemTrace tr, String sDevName, DcController dcCtlr,
        int nMethod)	throws DCException
    {
        //get the method name
        String METHOD = "collectFromDevice()";
        String errMsg = "";
        //set the client
        _cClient = cClient;
        //start object
        _pStartObject = pStartObject;
        //device name
        _sDevName = sDevName;
        //controller
        _dcCtlr = dcCtlr;
        //method
        _method = nMethod;

        CIMInstance oStartObject = null;

        //set trace
        _tr = tr;

        if( nSnapshotLUID != -1 )
        {
            /**
             * A snapshot is collected: the same data also goes to a persistence consumer
             */
            _wConsumer_ForNonSnapshotData = new WbemPersistenceConsumer();

        }
        else
        {
            /**
             * No snapshot: only the main consumer is used
             */
            _wConsumer_ForNonSnapshotData = null;
        }

        _tr.fine("start=" + stringObject(_pStartObject,
                        _wControl.asClassPropList, 0));

        try
        {
            oStartObject = _cClient.getInstance(pStartObject, false,
                            false, false, _wControl.getClassPropList());
        }
        catch(CIMException ce)
        {
            String sErr = "CIMException on getInstance() of start object";
            _tr.error(sErr);
            _tr.exception(ce);
            int nErrorCode = 5;
            if(ce.getID().equals("CIM_ERR_ACCESS_DENIED"))
                nErrorCode = 39;
            throw new DCException(nErrorCode, getClass().getName(),
                "collectFromDevice", sErr, null);
        }

        //set the trace in the consumer
        _wConsumer.setTraceObject(_tr);

        /**
         * Do the same for the non-snapshot consumer
         */
        if( _wConsumer_ForNonSnapshotData != null )
        {
            _wConsumer_ForNonSnapshotData.setTraceObject(_tr);
        }

        //start navigation
        try
        {
            _wConsumer.startNavigation(_wControl, pStartObject,
                                oStartObject, nMxNodeLUID, nSnapshotLUID);
            /**
             * The second consumer gets no snapshot LUID
             */
            if( _wConsumer_ForNonSnapshotData != null )
            {
            _wConsumer_ForNonSnapshotData.startNavigation(_wControl, pStartObject,
                                oStartObject, nMxNodeLUID, -1);
            }
            _nNode++;

        }
        catch (DCException dce)
        {
            errMsg = "DCException in WbemHarvester::collectFromDevice() " +
                     "calling startNavigation. " + dce.toString();

            //trace message
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);

            //trace exception
            _tr.exception(dce);

            //throw exception
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }

        //get the time
        long lStartTime = new Date().getTime();

        //push the stack
        stackElapsedTime.push( new Long(0) );

        //get length
        int n = _wControl.awtTraversals.length;

        //loop through all traversal elements
        for(int i = 0; i < n; i++)
        {
            //depending on the method call the method
            switch(_method )
            {
                case 1:
                    //call association
                    associate(_pStartObject, _wControl.getInputClass(),
                              _wControl.awtTraversals[i], 1);
                    break;

                case 2:
                    //associate
                    associate2(_pStartObject, _wControl.getInputClass(),
                               _wControl.awtTraversals[i], 1);

                    break;

                case 3:
                    //associate3
                    associate3(_pStartObject, _wControl.getInputClass(),
                               _wControl.awtTraversals[i], 1);

                    break;

                case 4:
                    associate4(_pStartObject, _wControl.getInputClass(),
                               _wControl.awtTraversals[i], 1);

                    break;
            }
        }

        //done
        try
        {
            _wConsumer.stopNavigation(_wControl);
            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.stopNavigation(_wControl);
            }

        }
        catch(DCException dce)
        {
            errMsg = "DCException calling stopNavigation. " + dce.toString();

            //trace message
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);

            //trace exception
            _tr.exception(dce);

            //throw exception
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }

        //get the end time
        long lEndTime = new Date().getTime();

        //pop the stack
        long lower = ( (Long) stackElapsedTime.pop()).longValue();

        //get the gross and net time
        long gross = lEndTime - lStartTime;
        long net = gross - lower;

        //trace finest
        _tr.finest("Done(" + _nNode + "): Gross Time: " +
                   getElapsedTime(lStartTime, lEndTime) + "; " + "Net Time: " +
                   getElapsedTime(0, net));
    }

    /**
     * Cleanup method, calls abort on consumer
     *
     */
    public void cleanup()
    {
        //abort
        _wConsumer.abort();

        if( _wConsumer_ForNonSnapshotData != null )
        {
            //abort non snapshot
            _wConsumer_ForNonSnapshotData.abort();
        }

    }

    //uses referenceNames and associatorNames, then reads each instance
    /**
     *
     * @param pObject
     * @param sStartName
     * @param wt
     * @param nAssoc
     * @throws DCException
     */
    protected void associate(CIMObjectPath pObject,
                             String sStartName, WbemTraversal wt, int nAssoc)
        throws DCException
    {
        //get the method name
        String METHOD = "associate()";
        String errMsg = "";


        try
        {
            //start traversal
            _wConsumer.startTraversal(sStartName, pObject, wt, nAssoc);

            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.startTraversal(sStartName,
                    pObject, wt, nAssoc);
            }
        }
        catch (DCException dce)
        {
            errMsg = "DCException calling startTraversal(). " + dce.toString();

            //trace message
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);

            //trace exception
            _tr.exception(dce);

            //throw exception
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }

        //trace performance
        startPerfTrace(sStartName, wt, 4 * nAssoc);
        int nCount = 0;

        //get association path enumerator
        Enumeration eAssoc = null;

        // Get the association instances.
        // If this association was requested without properties,
        // we are not interested in it
        if(wt.asAssocPropList != null && wt.asAssocPropList.length > 0)
        {
            try
            {
                //get data from CIM client and make an Enumeration of association names
                eAssoc = _cClient.referenceNames(pObject, wt.getAssocName(),
                                              wt.getThisRole());

                //check if association exists
                if(!eAssoc.hasMoreElements())
                {
                    _tr.fine("**  NO " + wt.getAssocName() +
                           " association found");
                }
            }
            catch(CIMException ce)
            {
                _tr.error("** Exception enumerating association " +
                        wt.getAssocName());
                _tr.exception(ce);
            }
        }

        //check if the object class is known or not
        if (wt.sClassName == null)
        {
            // Unknown class: only the association objects are collected

            //if enumerator exists
            if(eAssoc != null)
            {
                //loop through all the association  objects
                while(eAssoc.hasMoreElements())
                {
                    //get the next element
                    CIMInstance oAssoc = null;

                    //get the next path
                    CIMObjectPath pAssoc = (CIMObjectPath) eAssoc.
                                        nextElement();

                    //read the association object
                    try
                    {
                        oAssoc = _cClient.getInstance(pAssoc, false,
                                        false, false, wt.getAssocPropList());
                    }
                    catch(CIMException ce)
                    {
                        String sErr =
                            "** Exception on getInstance() of association " +
                            wt.getAssocName();

                        _tr.error(sErr);
                        _tr.exception(ce);

                        String sId = ce.getID();

                        //a vanished association is skipped
                        if(sId.equals("CIM_ERR_NOT_FOUND"))
                        {
                            //continue to association
                            continue;
                        }

                        //abort the consumer
                        _wConsumer.abort();

                        if( _wConsumer_ForNonSnapshotData != null )
                        {
                            _wConsumer_ForNonSnapshotData.abort();
                        }

                        int nErrorCode = 3;

                        if(sId.equals("CIMCLIENT_ERR_CONNECTION_FAILED"))
                            nErrorCode = 5;

                        //throw the exception
                        throw new DCException(nErrorCode, getClass().getName(),
                                "associate", sErr, null);
                    }

                    nCount++;

                    _tr.fine(stringObject(oAssoc, wt.getAssocPropList(),
                            4 * nAssoc - 2));

                    //map the object
                    try
                    {
                        _wConsumer.map(oAssoc, null, sStartName, wt, nAssoc);

                        if( _wConsumer_ForNonSnapshotData != null )
                        {
                            _wConsumer_ForNonSnapshotData.map(oAssoc, null,
                                sStartName, wt, nAssoc);
                        }

                    }
                    catch(DCException dce)
                    {
                        errMsg = "DCException calling map().";

                        //report the error
                        _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                        //dump stack trace
                        _tr.exception(dce);

                        //throw an exception
                        throw new DCException(dce.getErrCode(), CLASSNAME,
                                              METHOD, errMsg, dce);
                    }

                }
            }
        }
        else
        {
            // Normal situation: we know the name of the class
            // that is the target of the association.

            //declare destination object
            CIMObjectPath pDestObject = null;
            Enumeration eDestObject = null;

            try
            {
                //do an enumeration of the destination objects (from association)
                eDestObject = CIMUtil.associatorNames(_cClient, pObject,
                                wt.sAssocName, wt.sClassName, wt.sThisRole,
                                wt.sThatRole);
            }
            catch (CIMException ce)
            {
                _tr.error("** CIMException enumerating association " +
                        wt.getAssocName() + " to object " + wt.getClassName());
                _tr.exception(ce);
            }

            // Destination objects and association objects are
            // processed in pairs.
            if(eDestObject != null)
            {
                //check if enumerator includes any more objects
                if(!eDestObject.hasMoreElements())
                {
                    _tr.fine("** NO " + wt.sClassName + " found");
                }
                //loop through all the destination objects
                while(eDestObject.hasMoreElements())
                {
                    //get the nxt destination object
                    CIMInstance oDestObject = null;
                    //get the element
                    pDestObject = (CIMObjectPath) eDestObject.nextElement();

                    //get the destination object
                    try
                    {
                        oDestObject = _cClient.getInstance(pDestObject, false,
                            false, false, wt.asClassPropList);
                    }
                    catch(CIMException ce)
                    {
                        String sErr = "** Exception on getInstance() " +
                                      "association " +
                                      wt.getAssocName() + " to object " +
                                      wt.getClassName();
                        _tr.error(sErr);
                        _tr.exception(ce);

                        String sId = ce.getID();

                        //a vanished object is skipped
                        if(sId.equals("CIM_ERR_NOT_FOUND") )
                        {
                            //see if we have any more association objects to get
                            if(eAssoc != null)
                            {
                                //if there are any more
                                if( eAssoc.hasMoreElements() )
                                {
                                    //skip the matching association object
                                    CIMObjectPath pAssoc =
                                            (CIMObjectPath) eAssoc.
                                            nextElement();
                                }
                            }

                            //continue to the next object
                            continue;
                        }

                        //abort the consumer
                        _wConsumer.abort();

                        if( _wConsumer_ForNonSnapshotData != null )
                        {
                            _wConsumer_ForNonSnapshotData.abort();
                        }


                        // Any other failure aborts the collection
                        int nErrorCode = 3;

                        if( sId.equals("CIMCLIENT_ERR_CONNECTION_FAILED") )
                        {
                            nErrorCode = 5;
                        }

                        throw new DCException(nErrorCode, getClass().getName(),
                                              "associate",
                                              sErr + ":" + ce.getMessage(),
                                              null);
                    }

                    //get the matching association object, if any
                    CIMInstance oAssoc = null;
                    //if there is no association objects to collect
                    if(eAssoc == null)
                    {
                        oAssoc = null;
                    }
                    else
                    {
                        //if there are association objects available
                        if(!eAssoc.hasMoreElements())
                        {
                            //log an error and stop the loop
                            _tr.error("** PROBLEM: association, class count " +
                                    "don't match");
                            break;
                        }

                        //get the next path
                        CIMObjectPath pAssoc = (CIMObjectPath) eAssoc.
                                nextElement();

                        //get the association object
                        try
                        {
                            //get the instance
                            oAssoc = _cClient.getInstance(pAssoc, false,
                                                    false, false,
                                                    wt.getAssocPropList());
                        }
                        catch (CIMException ce)
                        {
                            String sErr =
                                "** Exception doing getInstance on path " +
                                pAssoc;
                            _tr.error(sErr);
                            _tr.exception(ce);

                            _wConsumer.abort();
                            if( _wConsumer_ForNonSnapshotData != null )
                            {
                                _wConsumer_ForNonSnapshotData.abort();
                            }

                            int nErrorCode = 3;

                            if(ce.getID().equals(
                                    "CIMCLIENT_ERR_CONNECTION_FAILED"))
                            {
                                nErrorCode = 5;
                            }
                            throw new DCException(nErrorCode, getClass().getName(),
                                                  "associate", sErr, null);
                        }

                        //if this exists, log it
                        if(oAssoc != null)
                        {
                            _tr.fine(stringObject(
                                oAssoc, wt.getAssocPropList(), 4 * nAssoc - 2));
                        }
                    }

                    nCount++;
                    _tr.fine(stringObject(oDestObject, wt.asClassPropList,
                                          4 * nAssoc));


                    //map the object
                    try
                    {
                        _wConsumer.map(oAssoc, oDestObject,
                                       sStartName, wt, nAssoc);

                        if( _wConsumer_ForNonSnapshotData != null )
                        {
                            _wConsumer_ForNonSnapshotData.map(oAssoc, oDestObject,
                                sStartName, wt, nAssoc);
                        }
                    }
                    catch (DCException dce)
                    {
                        errMsg = "DCException calling map().";

                        //trace the error
                        _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                        _tr.exception(dce);
                        //throw an exception
                        throw new DCException(dce.getErrCode(), CLASSNAME,
                                              METHOD, errMsg, dce);
                    }

                    int n = 0;
                    if(wt.awtDependents != null)
                        n = wt.awtDependents.length;

                    for(int i = 0; i < n; i++)
                    {

                        associate(pDestObject, wt.getClassName(),
                                  wt.awtDependents[i], nAssoc + 1);
                    }

                }
            }
        }

        stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);
        // Check if the device collection has been cancelled
        if(_dcCtlr != null && _dcCtlr.isDcAbandonned(_sDevName))
        {
            _wConsumer.abort();
            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.abort();
            }

            String sErr = "Storage Data Collection for " + _sDevName +
                          " cancelled.";
            _tr.error(sErr);
            throw new DCException(1,
                                  getClass().getName(),
                                  "associate", sErr, null);
        }

        // Check if the node that's being collected was deleted
        // in the mean time
        if(_dcCtlr != null && _dcCtlr.isNodeDeleted(_sDevName))
        {
            _wConsumer.abort();
            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.abort();
            }

            String sErr = "Storage Data Collection for " + _sDevName +
                          " aborted - device deleted.";
            _tr.error(sErr);
            throw new DCException(4,
                                  getClass().getName(), "associate", sErr,
                                  null);
        }

        try
        {
            _wConsumer.stopTraversal(sStartName, wt, nAssoc);

            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.stopTraversal(sStartName,
                    wt, nAssoc);
            }

        }
        catch (DCException dce)
        {
            errMsg = "DCException calling stopTraversal().";

            //trace error
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dce);
            //throw an exception, processing aborted
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }
    }

    //uses references and associators methods from CIMClient

    /**
     *
     * @param pObject
     * @param sStartName
     * @param wt
     * @param nAssoc
     * @throws DCException
     */
    protected void associate2(CIMObjectPath pObject,
                              String sStartName, WbemTraversal wt, int nAssoc)
        throws DCException
    {
        //get the method name
        String METHOD = "associate2()";
        String errMsg = "";

        //start traversal
        try
        {
            _wConsumer.startTraversal(sStartName, pObject, wt, nAssoc);

            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.startTraversal(sStartName,
                    pObject, wt, nAssoc);
            }
        }
        catch (DCException dce)
        {
            errMsg = "DCException calling stopNavigation(). " + dce.toString();

            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dce);
            //throw exception
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }

        //trace performance
        startPerfTrace(sStartName, wt, 4 * nAssoc);
        int nCount = 0;


        Enumeration eAssoc = null;

        //if association property list exists
        if(wt.asAssocPropList != null && wt.asAssocPropList.length > 0)
        {
            try
            {
                //get data from CIM client and make an Enumeration of association objects
                eAssoc = _cClient.references(pObject, wt.getAssocName(),
                                         wt.getThisRole(), false, false, wt.getAssocPropList());

                //check if association exists
                if(eAssoc == null || !eAssoc.hasMoreElements())
                {
                    _tr.fine("**  NO " + wt.getAssocName() +
                           " association found");
                }
            }
            catch(CIMException ce)
            {
                String sErr = "**  Exception enumerating association " +
                    wt.getAssocName();
                _tr.error(sErr);
                _tr.exception(ce);
            }

        }

        //if a class name DOES exist
        if (wt.sClassName != null)
        {
            //used to store paths
            CIMObjectPath pDestObject = null;
            Enumeration theEnum = null;

            //obtains the instances associated to the source object
            try
            {
                //get data from CIM client and make an Enumeration of objects
                theEnum = _cClient.associators(pObject, wt.sAssocName,
                                wt.sClassName, wt.sThisRole, wt.sThatRole,
                                false, false, wt.asClassPropList);

                if (!theEnum.hasMoreElements())
                {
                    _tr.fine( "** NO " + wt.sClassName + " found");
                }
            }
            catch (CIMException e)
            {
                _tr.error( "** Exception enumerating association " +
                          wt.sAssocName + " to object " + wt.sClassName);
                _tr.exception(e);
            }

            //loop while objects exist
            while (theEnum != null && theEnum.hasMoreElements())
            {

                //get destination object
                CIMInstance oDestObject = null;
                oDestObject = (CIMInstance) theEnum.nextElement();

                //used to store association
                CIMInstance oAssoc = null;


                //if the enum is not null
                if(eAssoc != null)
                {
                    //if there are no association objects left
                    if(!eAssoc.hasMoreElements())
                    {
                        //log an error and stop the loop
                        _tr.error("** PROBLEM: association, class count " +
                                "don't match");
                        break;
                    }

                    //get next element
                    oAssoc = (CIMInstance) eAssoc.nextElement();
                    //print to trace
                    _tr.fine(stringObject(oAssoc,
                                      wt.getAssocPropList(), 4 * nAssoc - 2));
                }

                //map the objects
                try
                {
                    _wConsumer.map(oAssoc, oDestObject, sStartName, wt, nAssoc);

                    if( _wConsumer_ForNonSnapshotData != null )
                    {
                        _wConsumer_ForNonSnapshotData.map(oAssoc, oDestObject,
                            sStartName, wt, nAssoc);
                    }
                }
                catch (DCException dce)
                {
                    errMsg = " DCException calling map().";
                    _tr.error(CLASSNAME + "::" + METHOD + errMsg);
                    _tr.exception(dce);
                    //throw exception
                    throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                          errMsg, dce);
                }

                //print contents to trace
                _tr.fine(stringObject(oDestObject,
                                      wt.asClassPropList, 4 * nAssoc));

                //build the path from the key properties
                pDestObject = getPathFromObject(oDestObject, wt);

                //increment counter
                nCount++;

                //go through all the dependents object
                int n = 0;
                if(wt.awtDependents != null)
                {
                    n = wt.awtDependents.length;
                }

                for(int i = 0; i < n; i++)
                {
                    //do recursive call
                    associate2(pDestObject, wt.getClassName(),
                               wt.awtDependents[i], nAssoc + 1);
                }
            }

        }
        else
        {
            //if the association enumeration exists
            if(eAssoc != null)
            {
                //loop through enum
                while(eAssoc.hasMoreElements())
                {
                    //increment count
                    nCount++;

                    //get associations object
                    CIMInstance oA = (CIMInstance) eAssoc.nextElement();

                    //map objects
                    try
                    {
                        _wConsumer.map(oA, null, sStartName, wt, nAssoc);

                        if( _wConsumer_ForNonSnapshotData != null )
                        {
                            _wConsumer_ForNonSnapshotData.map(oA, null,
                                sStartName, wt, nAssoc);
                        }
                    }
                    catch (DCException dce)
                    {
                        errMsg = " DCException calling map().";

                        //log the error
                        _tr.error(CLASSNAME + "::" + METHOD + errMsg);
                        _tr.exception(dce);

                        //throw exception
                        throw new DCException(dce.getErrCode(), CLASSNAME,
                                              METHOD, errMsg, dce);
                    }

                    //log it
                    _tr.fine(stringObject(oA, wt.getAssocPropList(),
                                          4 * nAssoc - 2));
                }
            }

        }

        stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);

        try
        {
            _wConsumer.stopTraversal(sStartName, wt, nAssoc);

            if( _wConsumer_ForNonSnapshotData != null )
            {
                _wConsumer_ForNonSnapshotData.stopTraversal(sStartName,
                    wt, nAssoc);
            }
        }
        catch (DCException dce)
        {
            errMsg = "DCException calling stopTraversal(). " + dce.toString();

            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dce);

            //throw exception
            throw new DCException(dce.getErrCode(), CLASSNAME, METHOD,
                                  errMsg, dce);
        }


    }

    //does NOT get association
    /**
     *
     * @param pObject
     * @param sStartName
     * @param wt
     * @param nAssoc
     */
    protected void associate3(CIMObjectPath pObject,
                              String sStartName, WbemTraversal wt, int nAssoc)

    {
        //call startPerfTraverse
        startPerfTrace(sStartName, wt, 4 * nAssoc);

        //number of items
        int nCount = 0;

        //association properties are not collected here
        if(wt.asAssocPropList != null && wt.asAssocPropList.length > 0)
        {
        }

        //if the class name does not exist, we can't do much here
        if (wt.sClassName == null)
        {
            //stop the performance trace for this object
            stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);
            return;
        }

        //used to store paths
        CIMObjectPath pDestObject = null;
        Enumeration theEnum = null;

        //get data from CIM client and make an Enumeration of objects

        try
        {
            theEnum = _cClient.associatorNames(pObject, wt.sAssocName,
                                wt.sClassName, wt.sThisRole, wt.sThatRole);

            //create a vector to instantiate it all at once
            Vector vObjects = new Vector();
            //iterate through enum
            while ( theEnum.hasMoreElements() )
            {
                //get the next path
                CIMObjectPath pNext = (CIMObjectPath) theEnum.nextElement();

                //get instance
                CIMInstance oDestObject = _cClient.getInstance(pNext, false,
                    false, false, wt.asClassPropList);

                //fill vector
                vObjects.add(oDestObject);
            }

            //get elements
            theEnum = vObjects.elements();

        }
        catch (CIMException e)
        {
            _tr.error("** Exception enumerating association " +
                      wt.sAssocName + " to object " + wt.sClassName);
            _tr.exception(e);
            //the paths read so far are not instances
            theEnum = null;
        }

        //if there is no associated element
        if (theEnum != null && !theEnum.hasMoreElements())
        {
            //log it to trace
            _tr.fine( "** NO " + wt.sClassName + " found");
        }

        //while elements exist
        while (theEnum != null && theEnum.hasMoreElements())
        {
            //get the destination object
            CIMInstance oDestObject = null;
            oDestObject = (CIMInstance) theEnum.nextElement();

            //get the string
            _tr.fine(stringObject(oDestObject,
                                  wt.asClassPropList, 4 * nAssoc));
            //get path
            pDestObject = getPathFromObject(oDestObject, wt);

            //increment counter
            nCount++;

            //get the size
            int n = 0;
            if(wt.awtDependents != null)
            {
                n = wt.awtDependents.length;
            }

            //recursively go through and fill objects
            for(int i = 0; i < n; i++)
            {
                associate3(pDestObject, wt.getClassName(),
                           wt.awtDependents[i], nAssoc + 1);
            }
        }

        //call stop perf trace
        stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);


    }

    //only traces the objects found, does not map them

    /**
     *
     * @param pObject
     * @param sStartName
     * @param wt
     * @param nAssoc
     */
    protected void associate4(CIMObjectPath pObject,
                              String sStartName, WbemTraversal wt, int nAssoc)
    {
        //calls startPerfTraverse
        startPerfTrace(sStartName, wt, 4 * nAssoc);

        //number of objects
        int nCount = 0;

        //enum for storing association class
        Enumeration eAssoc = null;

        //if property list exists
        if(wt.asAssocPropList != null && wt.asAssocPropList.length > 0)
        {
            try
            {
                //get data from CIM client and make an Enumeration of objects
                eAssoc = _cClient.references(pObject, wt.getAssocName(),
                                         wt.getThisRole(), false, false, wt.getAssocPropList());
                //if there are no associated objects
                if(!eAssoc.hasMoreElements())
                {
                    _tr.fine("**  NO " + wt.getAssocName() +
                           " association found");
                }
            }
            catch(CIMException ce)
            {
                _tr.error("**  Exception enumerating association " +
                         wt.getAssocName());
                _tr.exception(ce);
            }

            //if an enumeration exists
            if(eAssoc != null)
            {
                //get enumeration values and set counter
                while(eAssoc.hasMoreElements())
                {
                    nCount++;

                    //get the associated object
                    CIMInstance oAssoc = (CIMInstance) eAssoc.nextElement();

                    //print to trace
                    _tr.fine(stringObject(oAssoc,
                                      wt.getAssocPropList(), 4 * nAssoc - 2));
                }

            }

        }

        //if a class name is not available for this object
        if (wt.sClassName == null)
        {
            //stop the performance trace for this object
            stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);

            return;
        }

        //create object path and get enumerator
        CIMObjectPath pDestObject = null;
        Enumeration eDestObject = null;

        //get data from CIM client and make an Enumeration of objects
        try
        {
            eDestObject = _cClient.associators(pObject, wt.sAssocName,
                                wt.sClassName, wt.sThisRole, wt.sThatRole,
                                false, false, wt.asClassPropList);
        }
        catch (CIMException e)
        {
            _tr.error("** Exception enumerating association " +
                      wt.sAssocName + " to object " + wt.sClassName);
            _tr.exception(e);
        }

        //if enumerator exists
        if(eDestObject != null)
        {
            //if it doesn't have any more objects...
            if (!eDestObject.hasMoreElements())
                _tr.fine( "** NO " + wt.sClassName + " found");
            else
                nCount = 0;

            //while it has more elements
            while (eDestObject.hasMoreElements())
            {
                //get a destination object
                CIMInstance oDestObject = null;
                oDestObject = (CIMInstance) eDestObject.nextElement();

                //trace result
                _tr.fine(stringObject(oDestObject,
                                      wt.asClassPropList, 4 * nAssoc));
                //get path
                pDestObject = getPathFromObject(oDestObject, wt);

                //increment count
                nCount++;

                //get size of dependents array
                int n = 0;
                if(wt.awtDependents != null)
                {
                    n = wt.awtDependents.length;
                }

                //recurse through all endpoint object
                for(int i = 0; i < n; i++)
                {
                    associate4(pDestObject, wt.getClassName(),
                               wt.awtDependents[i], nAssoc + 1);
                }
            }

        }

        //stop the performance trace for this object
        stopPerfTrace(sStartName, wt, 4 * nAssoc, nCount);


    }

    private Stack stackStartTime = new Stack();
    private Stack stackElapsedTime = new Stack();

    /**
     * Method called to start the performance trace
     * @param sStartObject
     * @param wt
     * @param nIndent
     */
    private void startPerfTrace(String sStartObject, WbemTraversal wt,
                                int nIndent)
    {
        //get the current time
        long lStartTime = new Date().getTime();

        //push the start time onto a stack
        stackStartTime.push( new Long(lStartTime) );

        //build indent string
        String sIndent = "";
        for(int j = 0; j < nIndent; j++)
        {
            sIndent += " ";
        }

        //traverse description formatting
        String sTraverseDescr = "[" + sStartObject + "]--" +
            wt.getAssocName() + "->" + "[" + wt.getClassName() + "]";

        _tr.finest(sIndent + "##Begin:" + sTraverseDescr);
        //push to stack zero as long value, init
        stackElapsedTime.push( new Long(0) );

    }

    /**
     * Called by the associate method, used to stop
     * performance trace
     * @param sStartObject
     * @param wt
     * @param nIndent
     * @param nCount
     */
    private void stopPerfTrace(String sStartObject, WbemTraversal wt,
                               int nIndent, int nCount)
    {
        //build indent string
        String sIndent = "";
        for(int j = 0; j < nIndent; j++)
        {
            sIndent += " ";
        }

        //format the nested traversal description
        String sTraverseDescr = "[" + sStartObject + "]--" +
            wt.getAssocName() + "->" + "[" + wt.getClassName() + "]";

        //get the stop time
        long lStopTime = new Date().getTime();

        //pop the first start time off the stack
        long lStartTime = ( (Long) stackStartTime.pop()).longValue();

        //get the gross time
        long gross = lStopTime - lStartTime;

        //pop from the elapsed time stack
        long lower = ( (Long) stackElapsedTime.pop()).longValue();

        //get the net time
        long net = gross - lower;

        //trace result to the finest trace
        _tr.finest(sIndent + "##End:" + sTraverseDescr + ": " + nCount +
                   " objects");
        _tr.finest(sIndent + "##  Gross Time: " +
                   getElapsedTime(lStartTime, lStopTime) +
                   "; " + "Net Time: " +
                   getElapsedTime(0, net));
        if(nCount > 0)
        {
            _tr.finest(sIndent + "##  Gross Per Object: " +
                    getElapsedTime(0, gross / nCount) +
                    "; Net Per Object: " +
                    getElapsedTime(0, net / nCount));
        }

        //add the gross time to the parent's elapsed time
        long total = ( (Long) stackElapsedTime.pop()).longValue();
        total += gross;
        stackElapsedTime.push( new Long(total) );
    }

    /**
     * get path
     * @param o
     * @param wt
     * @return
     */
    private CIMObjectPath getPathFromObject(CIMInstance o, WbemTraversal wt)
    {
        // Build a path that can be used to access the provided object
        // To construct the path we need name of the class, namespace,
        // and a list of key values


        //get the class and set it
        String cn = o.getClassName();
        CIMObjectPath p = new CIMObjectPath();

        //set namespace etc
        p.setNameSpace(_pStartObject.getNameSpace());
        p.setObjectName(cn);

        //loop through the keys and put them in
        for(int i = 0; i < wt.getClassKeyList().length; i++)
        {
            String sKey = wt.asClassKeyList[i];
            CIMProperty prop = o.getProperty(sKey);
            String sVal = prop.getValue().toString();
            p.addKey(sKey, new CIMValue(sVal));
        }

        //return path
        return (p);
    }

    /**
     * get elapsed time
     * @param lStart
     * @param lEnd
     * @return
     */
    private String getElapsedTime(long lStart, long lEnd)
    {
        //calculate the total time, minutes, seconds and millis
        long lTotalTime = lEnd - lStart;
        int iMinutes = (int) (lTotalTime / 60000);
        int iSeconds = (int) ( (lTotalTime % 60000) / 1000);
        int iMilliSeconds = (int) (lTotalTime % 1000);

        //init elapsed time
        String sElapsedTime = "";

        //mins
        sElapsedTime += iMinutes;
        sElapsedTime += ":";

        //sec
        if(iSeconds == 0)
        {
            sElapsedTime += "00";
        }
        else if(iSeconds < 10)
        {
            sElapsedTime += "0" + iSeconds;
        }
        else
        {
            sElapsedTime += iSeconds;
        }

        //add the .
        sElapsedTime += ".";

        //milli
        if(iMilliSeconds == 0)
        {
            sElapsedTime += "000";
        }
        else if(iMilliSeconds < 10)
        {
            sElapsedTime += "00" + iMilliSeconds;
        }
        else if(iMilliSeconds < 100)
        {
            sElapsedTime += "0" + iMilliSeconds;
        }
        else
        {
            sElapsedTime += iMilliSeconds;
        }

        //return time
        return (sElapsedTime);
    }

    /**
     * converts an object to a string
     * @param o
     * @param asField
     * @param nIndent
     * @return
     */
    protected String stringObject(CIMInstance o, String[] asField, int nIndent)
    {
        //return string
        String sReturn = "";
        //level of indent
        String sIndent = "";

        //set the indent by nIndent
        for(int i = 0; i < nIndent; i++)
            sIndent += " ";

        //format the strings
        sReturn += sIndent + "[" + o.getClassName() + "]";

        //get the length of the array
        int n = asField.length;

        //iterate
        for(int i = 0; i < n; i++)
        {
            //get the property
            CIMProperty prop = o.getProperty(asField[i]);
            //string property
            sReturn += stringProperty(prop, sIndent, asField[i]) + ";";
        }

        //return string
        return (sReturn);
    }

    /**
     * reads the object at the given path and converts it to a string
     * @param p
     * @param asField
     * @param nIndent
     * @return
     */
    protected String stringObject(CIMObjectPath p, String[] asField, int nIndent)
    {
        //return string
        String sReturn = "";

        //get the length
        int n = asField.length;

        //declare instance
        CIMInstance object;

        if(n == 0)
        {

            try
            {
                //get the instance
                object = _cClient.getInstance(p, false, false, false, null);
            }
            catch (CIMException ce2)
            {
                //dump stack
            	ce2.printStackTrace();

                //return string
                return (sReturn);
            }
        }
        else
        {
            try
            {
                //get the object instance
                object = _cClient.getInstance(p, false, false, false,
                                asField);
            }
            catch (CIMException ce3)
            {
                //dump stack
            	ce3.printStackTrace();
                //return result
                return (sReturn);
            }
        }

        //return result
        return (stringObject(object, asField, nIndent));
    }


    /**
     * formats the property as a string
     * @param prop
     * @param sIndent
     * @param sPropName
     * @return
     */
    protected String stringProperty(CIMProperty prop, String sIndent,
                                    String sPropName)
    {
        //check for property
        if(prop == null)
        {
            return (sPropName + "=<not present>");
        }

        //property value
        CIMValue value = prop.getValue();

        //check for nul value
        if(value == null)
        {
            return (prop.getName() + "=<no value>");
        }

        //return the name and properties
        return (prop.getName() + "=" + value.toString() + "(" +
                value.getType().getType() + ")");
    }

    /**
     * Routine to connect to the CIM Server.
     * This routine first tries to connect with SSL and only tries to connect without SSL if
     * the first attempt failed and the port is the http port 5988, so that the credentials
     * are not sent in clear text elsewhere.
     * @param sHost
     * @param sPort
     * @param sNameSpace
     * @param sUser
     * @param sPassword
     * @return the client, or null if both attempts failed
     */
    public static
    CIMClient connect(String sHost, String sPort, String sNameSpace,
                                String sUser, String sPassword)
    {
        CIMClient cc = null;

        // First, try with SSL;
        // if it does not work, try without SSL
        boolean bSSL = true;


        try
        {
            //connect and then set cc with the output
            cc = connect(sHost, sPort, sNameSpace, sUser, sPassword, bSSL);
        }
        catch (CIMException ce)
        {
            // Try again without SSL, on the http port only
            bSSL = false;
            try
            {
                if(!sPort.equals("5988"))
                    throw(ce);
                //connect
                cc = connect(sHost, sPort, sNameSpace, sUser, sPassword, bSSL);
            }
            catch (CIMException ce2)
            {
                //print the stack trace
                ce2.printStackTrace();
            }
        }

        //return client
        return(cc);
    }

    /**
     * This routine is an overloaded routine that includes a parameter to specify the use of SSL or not.
     *
     * @param sHost			CIM server address
     * @param sPort			CIM server port number
     * @param sNameSpace	CIM name space to connect with
     * @param sUser			The user of the credential to be used for the connection
     * @param sPassword		User password for the credential to be used for the connection
     * @param bSSL			Boolean indicating the need for using SSL
     * @return				A CIMClient handle if successful or an exception if not
     * @throws CIMException
     */
    public static
    CIMClient connect(String sHost, String sPort, String sNameSpace,
                                String sUser, String sPassword, boolean bSSL)
        throws CIMException
    {
        CIMClient cc = null;

        // Be careful: CIMClient does not like URLs that begin
        // with something else but HTTP or HTTPS
        CIMNameSpace cns = null;

        //if SSL is set
        if(bSSL)
        {
            cns = new CIMNameSpace("https://" + sHost + ":" + sPort,sNameSpace);
        }
        else
        {
            cns = new CIMNameSpace("http://" + sHost + ":" + sPort,sNameSpace);
        }

        try
        {
            System.out.println("Connect to " + sHost + " in namespace " + sNameSpace + " with SSL=" + bSSL);
            // Invoke the effective connection
            cc = new CIMClient(cns, sUser, sPassword, 2);
            //try to do an enumeration..if this works, then we have the correct user credential.
            cc.enumerateClassNames(new CIMObjectPath("CIM_ComputerSystem"), false);
        }
        catch (CIMException ce)
        {
            System.out.println("Exception connection: ID=" + ce.getID() + "; Msg=" + ce.getMessage());
            //close the client that failed
            if(cc != null)
                cc.close();
            //rethrow exception
            throw(ce);
        }

        //return the client
        return(cc);
    }
    public static
    Vector findDevices(CIMClient cc)
    {
        // Devices are the top-level CIM_ComputerSystem instances,
        // i.e. those that are not a part of another CIM_ComputerSystem.
        // This method returns the paths of those instances.


        Vector vpDevice = new Vector();
        try
        {
            System.out.println("Finding (top-level)CIM_ComputerSystem ...");
            Enumeration eComputerSystem = cc.enumerateInstanceNames(new CIMObjectPath("CIM_ComputerSystem"));
            while (eComputerSystem.hasMoreElements())
            {
                CIMObjectPath pComputerSystem = (CIMObjectPath) eComputerSystem.nextElement();

                Enumeration eTopCS = CIMUtil.associatorNames(cc, pComputerSystem, "CIM_ComponentCS", "CIM_ComputerSystem", null, "GroupComponent");

                if(!eTopCS.hasMoreElements())
                {
                    vpDevice.add(pComputerSystem);
                }
            }
        }
        catch (CIMException ce)
        {
            System.out.println("EXCEPTION ENUMERATING CIM_ComputerSystem");
            ce.printStackTrace();
        }

        System.out.println("... found " + vpDevice.size());
        return(vpDevice);
    }
    public static
    void displaySyntax()
    {
        System.out.println("Usage: WbemTest <host> [<port> [<namespace> [<user> <passwd>]]]");
        System.out.println("       Defaults:  ...  5989 root/EVA administrator administrator");
    }





    public static
    void main(String[] args)
    {
        String host = "cimhost.example";
        String port = "5989";
        String namespace = "root/EVA";
        String user = "administrator";
        String password = "administrator";

        if(args.length < 1)
        {
            displaySyntax();
            System.exit(-1);
        }
        if(args.length > 0) host = args[0];
        if(args.length > 1) port = args[1];
        if(args.length > 2) namespace = args[2];
        if(args.length > 3) user = args[3];
        if(args.length > 4) password = args[4];

        WbemTraversal wtStorageSetting = new WbemTraversal();
        wtStorageSetting.setAssocName("CIM_ElementSettingData");
        wtStorageSetting.setClassName("CIM_StorageSetting");
        wtStorageSetting.setAssocPropList(null);
        wtStorageSetting.setClassPropList(new String[] {"ElementName"});
        wtStorageSetting.setThisRole(null);
        wtStorageSetting.setThatRole(null);
        wtStorageSetting.setDependents(null);

        WbemTraversal wtStoragePool = new WbemTraversal();
        wtStoragePool.setAssocName("CIM_AllocatedFromStoragePool");
        wtStoragePool.setClassName(null);
        wtStoragePool.setAssocPropList(new String[]{ "SpaceConsumed" });
        wtStoragePool.setClassPropList(null);
        wtStoragePool.setThisRole(null);
        wtStoragePool.setThatRole(null);
        wtStoragePool.setDependents(null);

        WbemTraversal wtStorageVolume = new WbemTraversal();
        wtStorageVolume.setAssocName("CIM_SystemDevice");
        wtStorageVolume.setClassName("CIM_StorageVolume");
        wtStorageVolume.setAssocPropList(null);
        //set class property list
        wtStorageVolume.setClassPropList(new String[]{"Name",
                                             "ElementName",
                                             "BlockSize",
                                             "NumberOfBlocks",

                                             "PackageRedundancy",
                                             "DataRedundancy",
                                             "NoSinglePointOfFailure",
                                             "OperationalStatus"
        });
        wtStorageVolume.setThisRole(null);
        wtStorageVolume.setThatRole("PartComponent");
        wtStorageVolume.setDependents( new WbemTraversal[]{ wtStorageSetting, wtStoragePool });



        //construct the collection
        WbemCollection wc = new WbemCollection();
        wc.setName("Storage Volumes");
        wc.setProfileList(new String[]{"Array"});
        wc.setInputClass("CIM_ComputerSystem");
        wc.setInputDescription("(top-level)CIM_ComputerSystem object");
        wc.setClassPropList(new String[]{"Name",
                                   "ElementName",
                                   "Caption",
                                   "Description",
                                   "OperationalStatus"

        });
        wc.setTraversals(new WbemTraversal[]{ wtStorageVolume });



        CIMClient client = null;

        try
        {
            client = connect(host, port, namespace, user, password);
        }
        catch (Exception x)
        {
            //print stack trace
            x.printStackTrace();
        }

        //exit out
        System.exit(1);
    }
}
