package com.hp.storage.dc;

import com.hp.mx.core.persistence.dataaccess.DataAccessException;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.databean.DataBean;
import com.hp.mx.core.persistence.databean.DataBeanFactory;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.CRC32;

import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;

/**
 * WBEM consumer that persists the navigated CIM instances and their
 * associations as DataBeans, within one transaction per navigation.
 */
public class WbemPersistenceConsumer implements WbemConsumer {

    private static final String
            /**
             * The Class name.
             */
            CLASSNAME = "WbemPersistenceConsumer",

    /**
     * The version.
     */
    sVersion = "01.03.002";

    /**
     * Defining tracing facility.
     */
    private static DebugSubsystem _trace = null;

    /**
     * The DataBean database operations.
     */
    private DataOperations dop = null;

    /**
     * Stack of traversals, for recursive navigation.
     */
    private Stack stackTraversals = null;

    /**
     * NodeID for this discovery effort.
     */
    private long nMxNodeId = -1;

    /**
     * SnapshotID for this discovery effort.
     */
    private long nSnapshotId = -1;

    /**
     * Trace object, see setTraceObject.
     */
    private WbemTrace _tr = null;

    /**
     * Keep a handle to the starting object - used for getting derived
     * properties.
     */
    private DataBean _dbStartObject;

    /**
     * Constructor.
     */
    public WbemPersistenceConsumer() {
        // _trace is static and shared by all instances; only the first constructor creates it.
        if (_trace == null) {
            _trace = DebugOutput.getDebugSubsystem("DcStorageWAE", "");
        }
        _trace.warning(CLASSNAME + "() version " + sVersion);
    }

    /**
     * Sets the trace object used for logging.
     */
    public void setTraceObject(WbemTrace trace) {
        _tr = trace;
    }

    /**
     * Opens the DataOperations and begins a transaction. If the input class
     * is a CIM_ComputerSystem, reads the existing starting bean (if any),
     * copies in the key and class properties and inserts or updates it; the
     * resulting bean is kept for the derived property handlers.
     * 
     * @param wc The WbemCollection object.
     * @param pStart The starting object path.
     * @param oStart The starting instance
     * @param nMxNodeLUID The MX NodeID of starting object
     * @param nSnapshotLUID The MX SnapshotID for this discovery effort
     * @throws DCException on some fatal errors
     */
    public void startNavigation(WbemCollection wc, CIMObjectPath pStart, CIMInstance oStart, long nMxNodeLUID,
            long nSnapshotLUID) throws DCException {
        final String METHOD = "startNavigation()";
        String errMsg = "";
        // Falls back to a private trace so later _tr calls do not fail. Other methods use _tr
        // without a check, so startNavigation must run first.
        if (_tr == null) {
            errMsg = "setTraceObject() should be called before startNavigation(); creating own trace object";
            _tr = new WbemTrace();
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
        }

        _tr.fine(CLASSNAME + "::" + METHOD + " " + wc.getName() + " beginning from " + wc.getInputClass());
        nMxNodeId = nMxNodeLUID;
        nSnapshotId = nSnapshotLUID;

        try {
            // Every failure after this point calls cleanupOnError, which rolls back and closes
            // this dop.
            dop = new DataOperations(true);
        }
        catch (DataAccessException dae) {
            errMsg = "DataAccessException in startNavigation constructing DataOperations";
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dae);
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        try {
            dop.beginTransaction();
        }
        catch (DataAccessException dae) {
            errMsg = "DataAccessException in startNavigation on dop.beginTransaction()";
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dae);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }

        // Only a CIM_ComputerSystem start is stored. For any other input class _dbStartObject
        // stays unset and stopNavigation skips the derived property handlers.
        if (wc.getInputClass().equals("CIM_ComputerSystem")) {
            // Read in the starting bean
            DataBean dbStart = null;
            try {
                dbStart = DataBeanFactory.createDataBean(wc.getInputClass());
            }
            catch (Exception e) {
                errMsg = "Exception in startNavigation on createDataBean";
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                _tr.exception(e);
                cleanupOnError();
                throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
            }
            if (dbStart == null) {
                errMsg = "createDataBean(" + wc.getInputClass() + ") returned null.";
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                cleanupOnError();
                throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
            }

            // Set the 'natural' key into the DataBean
            Vector vKeys = pStart.getKeys();
            for (int i = 0; i < vKeys.size(); i++) {
                CIMProperty cp = (CIMProperty) vKeys.get(i);
                String sName = cp.getName();
                // Key properties must carry a value; a key with a null value throws here.
                String sValue = cp.getValue().toString();
                setAttribute(dbStart, sName, sValue);
            }
            // Node and snapshot are part of the lookup, so the same keys in another node or
            // snapshot do not match.
            dbStart.setAttribute("nodeID", Long.toString(nMxNodeId));
            dbStart.setAttribute("snapshotID", Long.toString(nSnapshotId));

            Collection c = null;
            try {
                // A failed read is only logged. The bean built from the keys is then used as is,
                // so insertOrUpdate decides between insert and update. With several matches only
                // the first is used.
                c = dop.read(dbStart);
                if (c != null && !c.isEmpty()) {
                    Iterator itr = c.iterator();
                    dbStart = (DataBean) itr.next();
                }
            }
            catch (DataAccessException dae) {
                errMsg = "Exception in startNavigation on dop.read";
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                _tr.exception(dae);
            }

            // Set the other properties into the DataBean
            String[] saClassPropList = wc.getClassPropList();
            for (int i = 0; i < saClassPropList.length; i++) {
                String sProperty = saClassPropList[i];
                String sValue = getProperty(oStart, sProperty);
                if (sValue != null) {
                    setAttribute(dbStart, sProperty, sValue);
                }
            }

            // do an insertorUpdate
            try {
                // The returned bean carries the generated key that the log below and the derived
                // property handlers use.
                dbStart = dop.insertOrUpdate(dbStart);
                if (dbStart == null) {
                    errMsg = "insertorUpdate returned null";
                    _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                    cleanupOnError();
                    throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
                }
                else {
                    _tr.fine(CLASSNAME
                            + "::"
                            + METHOD
                            + " successfully inserted/updated a "
                            + wc.getInputClass()
                            + " starting object with LUID: "
                            + dbStart.getAttribute(dbStart.generatedKeyField()));
                }
            }
            catch (DataAccessException dae) {
                errMsg = "DataAccessException in startNavigation on insertOrUpdate";
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                _tr.exception(dae);
                cleanupOnError();
                throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
            }
            _dbStartObject = dbStart;
        } // if staring class is a ComputerSystem

        // Remember to stack these for recursive traversals
        stackTraversals = new Stack();
    }

    /**
     * For managed beans that have pre-handlers configured, after all rules /
     * queries are exercised calls the pre-handlers, then commits the
     * transaction.
     * 
     * @param wc The WbemCollection object.
     * @throws DCException on some fatal errors
     */
    public void stopNavigation(WbemCollection wc) throws DCException {
        final String METHOD = "stopNavigation()";
        String errMsg = "";
        _tr.fine("Entering: " + CLASSNAME + "::" + METHOD);

        List handlerList = createHandlers(wc.getDerivedPropertyHandlers());
        // Handlers run before the commit below, inside the same open transaction, and receive the
        // stored start bean.
        if ((handlerList != null) && (_dbStartObject != null)) {
            Iterator it = handlerList.iterator();
            while (it.hasNext()) {
                DerivedPropertyHandler handler = null;
                try {
                    // Fetch the instantiated handler from the list
                    // and exec its mapDerivedProperties method
                    handler = (DerivedPropertyHandler) it.next();
                    _tr
                            .finest("Handler: Using class " + handler.getClass().getName() + " to map a "
                                    + _dbStartObject.getClass().getName());
                    if (handler != null) {
                        handler.mapDerivedProperties(_dbStartObject, _tr);
                    }
                    else {
                        _tr.error(CLASSNAME + ": Got a null handler!");
                    }
                }
                catch (RuntimeException re) {
                    _tr.error("Error: This handler threw an exception: " + handler.getClass().getName());
                    _tr.exception(re);
                }
            }
        }
        else {
            if (handlerList == null) {
                _tr.fine(CLASSNAME + ": Cannot process handlers; handlerList is null for collection: " + wc.getName());
            }
            if (_dbStartObject == null) {
                _tr.error(CLASSNAME + ": Cannot process handlers; _dbStartObject is null for collection: "
                        + wc.getName());
            }
        }

        try {
            // The commit must come before the close. On a commit failure a rollback is tried, the
            // dop is still closed, and the exception is rethrown with the rollback outcome in its
            // message.
            dop.commitTransaction();
            closeDataOperations(dop, METHOD);
            _tr.fine(CLASSNAME + "::" + METHOD + " Successfully commited a transaction.");
        }
        catch (DataAccessException dae) {
            boolean rbSuccess = false;
            try {
                dop.rollbackTransaction();
                rbSuccess = true;
            }
            catch (DataAccessException rbDae) {
                errMsg = "Commit Transaction failed and an Exception was encountered "
                        + "while attempting to roll back the transaction.";
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                _tr.exception(rbDae);
            }

            errMsg = "DataAccessException on commitTransaction. RolledBackedTransaction=" + rbSuccess;
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dae);
            closeDataOperations(dop, METHOD);
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
    }

    // ---- Traversal Methods -----------------------------------------------
    /**
     * Mark beginning of traversal to an association and/or object.
     * 
     * @param sSrcClass : class where previous object was found
     * @param pSource : object path of previous object
     * @param wt traversal object
     * @param nLevel : graph depth of previous object
     * @throws DCException on some fatal errors
     */
    public void startTraversal(String sSrcClass, CIMObjectPath pSource, WbemTraversal wt, int nLevel)
            throws DCException {
        final String METHOD = "startTraversal()";
        String errMsg = "";
        _tr.fine(CLASSNAME + "::" + METHOD + ": [" + sSrcClass + "]--" + wt.getAssocName() + "->[" + wt.getClassName()
                + "]");

        // Create a empty source bean
        DataBean dbFinder = null;
        try {
            dbFinder = DataBeanFactory.createDataBean(sSrcClass);
        }
        catch (Exception e) {
            errMsg = "Exception on createDataBean(" + sSrcClass + ")";
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(e);
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        if (dbFinder == null) {
            errMsg = "DataBean factory returned null on createDataBean(" + sSrcClass
                    + "). Can not continue with startTraversal().";
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }

        // Fill in the search fields
        Vector vKeys = pSource.getKeys();
        for (int i = 0; i < vKeys.size(); i++) {
            CIMProperty cp = (CIMProperty) vKeys.get(i);
            String sName = cp.getName();
            String sValue = cp.getValue().toString();
            setAttribute(dbFinder, sName, sValue);
        }
        dbFinder.setAttribute("nodeID", Long.toString(nMxNodeId));
        dbFinder.setAttribute("snapshotID", Long.toString(nSnapshotId));

        // Perform search
        Collection c = null;
        try {
            c = dop.read(dbFinder);
        }
        catch (DataAccessException dae) {
            errMsg = "Failed to find starting object in db for this traversal. "
                    + "dop.read() Exception (after filling in key values for " + sSrcClass;
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dae);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }

        // Create the data traversal if starting object is found.
        if (c != null && !c.isEmpty()) {
            DataBean dbSource = (DataBean) c.iterator().next();
            Set s = null;
            try {
                // With association properties, the association objects are cleared and re-inserted
                // one by one in map(). Without them, the source's association set is emptied in
                // place and map() adds each destination to that same set. Either way only the
                // links found in this navigation remain once stopTraversal saves the source.
                if (wt.getAssocPropList().length > 0) {
                    dbSource.clearAssociations(wt.getAssocName(), wt.getClassName(), wt.getThisRole());
                }
                else {
                    s = dbSource.getAssociations(wt.getAssocName(), wt.getClassName(), wt.getThisRole());
                    s.clear();
                }
            }
            catch (DataAccessException dae) {
                errMsg = "Failed to modify associations this traversal: " + wt.getAssocName() + " to "
                        + wt.getClassName();
                _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                _tr.exception(dae);
                cleanupOnError();
                throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
            }
            DataTraversal dt = new DataTraversal();
            dt.dbSource = dbSource;
            // Stays null when the traversal has association properties; map() only uses it in the
            // branch without them.
            dt.setAssocs = s;
            // Each push here must be matched by exactly one pop in stopTraversal. map() peeks at
            // the top entry to find the current source, so nested traversals must close in reverse
            // order.
            stackTraversals.push(dt);
        }
        else {
            if (c == null) {
                errMsg = "Failed to find starting object in db for this traversal. "
                        + "dop.read() returned a null collection after filling in key values for " + sSrcClass;
            }
            else {
                errMsg = "Failed to find starting object in db for this traversal. "
                        + "dop.read() returned an empty collection after filling in key values for " + sSrcClass;
            }
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
    }

    /**
     * Clean up actions for traversal.
     * 
     * @param sSrcClass Source class name
     * @param wt Traversal object
     * @param nLevel Traversal level
     * @throws DCException On some fatal errors.
     */
    public void stopTraversal(String sSrcClass, WbemTraversal wt, int nLevel) throws DCException {
        final String METHOD = "stopTraversal()";
        String errMsg = "";
        _tr.fine(CLASSNAME + "::" + METHOD + ": [" + sSrcClass + "]--" + wt.getAssocName() + "->[" + wt.getClassName()
                + "]");
        // Stack.pop() on an empty stack throws EmptyStackException rather than returning null, so
        // a stopTraversal without a matching startTraversal fails here.
        DataTraversal dt = (DataTraversal) stackTraversals.pop();
        if (dt == null) {
            errMsg = "pop() returned null in stopTraversal";
            _tr.error(errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        // Save the source
        try {
            // Saving the source persists the association set changes made since startTraversal.
            dop.saveOrUpdate(dt.dbSource);
        }
        catch (DataAccessException dae) {
            errMsg = "Exception executing dop.saveOrUpdate() for source: " + sSrcClass;
            _tr.error(CLASSNAME + "::" + METHOD + errMsg + "  " + dae.toString());
            _tr.exception(dae);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
    }

    /**
     * @see com.hp.storage.dc.WbemConsumer#map(org.snia.wbem.cim.CIMInstance,
     *      org.snia.wbem.cim.CIMInstance, java.lang.String,
     *      com.hp.storage.dc.WbemTraversal,int)
     *      Stores the destination object and links it to the current traversal
     *      source. Two special cases are handled here:
     *      
     *      Weak stitching (STITCH_WEAK): the destination object is looked up by
     *      its stitch property in the current snapshot and an association from
     *      the source to it is inserted or updated; no destination object is
     *      stored.
     *      
     *      Strong stitching (STITCH_STRONG): after the destination is stored, all
     *      stitch associations matching the stitch property value are pointed
     *      at the destination through the stitch role.
     */
    public int map(CIMInstance oAssoc, CIMInstance oDest, String sSourceName, WbemTraversal wt, int nLevel)
            throws DCException {
        final String METHOD = "map()";
        String errMsg = "";
        String sValue = null;
        _tr.fine("Entering " + CLASSNAME + "::" + METHOD);
        // Weak stitch: link the source to an already stored object found
        // via the stitch property.
        if (wt.getStitch() == WbemTraversal.STITCH_WEAK) {

            DataBean dbFinder = null; // Find this LUID
            try {
                dbFinder = DataBeanFactory.createDataBean(wt.getClassName());
            }
            catch (Exception e) {
                _tr.error("Weak stitch: Exception (" + e.getMessage() + ") on createDataBean() for dest. object");
                _tr.exception(e);
                return -1;
            }

            String sStitchProp = wt.getStitchProp();
            String sStitchValue = getProperty(oDest, sStitchProp);
            if (sStitchValue == null) {
                _tr.error("Weak stitch: getProperty( " + sStitchProp + ") returned null");
                return -2;
            }
            setAttribute(dbFinder, sStitchProp, sStitchValue);
            // Only the snapshot is set, not nodeID, so the stitch target may belong to any node in
            // the current snapshot.
            dbFinder.setAttribute("snapshotID", Long.toString(nSnapshotId));

            // Look up the stitch target in the current snapshot
            Collection c = null;
            try {
                c = dop.read(dbFinder, true);
            }
            catch (DataAccessException dae) {
                _tr.error("Weak stitch: Exception (" + dae.getMessage() + ") on dop.read() for dest. object");
                _tr.exception(dae);
                return -4;
            }
            DataBean dbAssoc = null;
            try {
                dbAssoc = DataBeanFactory.createDataBean(wt.getAssocName());
            }
            catch (Exception e) {
                _tr.error("Weak stitch: Exception (" + e.getMessage() + ") on createDataBean for association");
                _tr.exception(e);
                return -5;
            }

            // Stack.peek() throws EmptyStackException when no traversal is open, so map() must be
            // called between startTraversal and stopTraversal.
            DataTraversal dt = (DataTraversal) stackTraversals.peek();
            if (dt == null) {
                _tr.error("Weak stitch: unexpected null returned from peek");
                return -21;
            }
            dbAssoc.setAttribute(wt.getThisRole(), dt.dbSource);
            setAttribute(dbAssoc, sStitchProp, sStitchValue);
            // fill in any attributes on this association
            for (int i = 0; i < wt.getAssocPropList().length; i++) {
                String sProperty = wt.getAssocPropList()[i];
                sValue = getProperty(oAssoc, sProperty);
                if (sValue != null) {
                    setAttribute(dbAssoc, sProperty, sValue);
                }
            }
            dbAssoc.setAttribute("nodeID", Long.toString(nMxNodeId));
            dbAssoc.setAttribute("snapshotID", Long.toString(nSnapshotId));

            // Do we have a target?
            if (c.size() > 0) {
                DataBean dbTarget = (DataBean) c.iterator().next();
                dbAssoc.setAttribute(wt.getThatRole(), dbTarget);
            }

            try {
                dbAssoc = dop.insertOrUpdate(dbAssoc);
                if (dbAssoc == null) {
                    _tr.error("Weak stitch: Error on dop.insertOrUpdate() for association");
                    return -6;
                }
                _tr.fine("Weak stitch: successfully inserted/update association");
                // The association is added to the source only after it has been stored and has its
                // key.
                dt.dbSource.addAssociation(dbAssoc);
            }
            catch (DataAccessException dae) {
                _tr.error("Weak stitch: Exception (" + dae.getMessage() + ") on dop.insert() for association");
                _tr.exception(dae);
                return -7;
            }

            return 0;
        } // end weak stitch

        DataBean dbDest = null; // Fill in the destination
        try {
            dbDest = DataBeanFactory.createDataBean(wt.getClassName());
        }
        catch (Exception e) {
            errMsg = "Exception executing dop.createDataBean() for destination bean: " + wt.getClassName();
            _tr.error(CLASSNAME + "::" + METHOD + errMsg + "  " + e.toString());
            _tr.exception(e);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        if (dbDest == null) {
            errMsg = "DataBean factory returned null on createDataBean(" + wt.getClassName()
                    + "). Can not continue with map().";
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        for (int i = 0; i < wt.getClassPropList().length; i++) {
            String sProperty = wt.getClassPropList()[i];
            sValue = getProperty(oDest, sProperty);
            if (sValue != null) {
                setAttribute(dbDest, sProperty, sValue);
            }
        }
        dbDest.setAttribute("nodeID", Long.toString(nMxNodeId));
        String className = wt.getClassName();
        // Software identity and element objects found with no snapshot (-1) are stored under
        // snapshot -2 with SoftwareElementState "0" instead of -1.
        if ((nSnapshotId == -1)
                && (className.equalsIgnoreCase("CIM_SoftwareIdentity")
                        || (className.equalsIgnoreCase("CIM_SoftwareElement")))) {
            // We're going to use -2 in this case
            dbDest.setAttribute("snapshotID", Long.toString(-2));
            dbDest.setAttribute("SoftwareElementState", "0");
        }
        else {
            dbDest.setAttribute("snapshotID", Long.toString(nSnapshotId));
        }
        try {
            // The returned bean replaces the local one, so later associations and stitches refer
            // to the stored object.
            dbDest = dop.insertOrUpdate(dbDest);
        }
        catch (DataAccessException dae) {
            errMsg = "DataAccessException on dop.insertOrUpdate for Destination object: " + wt.getClassName() + ". "
                    + dae.toString();
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            _tr.exception(dae);
            cleanupOnError();
            // This failure uses code 3 where most other failures here use 38.
            throw new DCException(3, CLASSNAME, METHOD, errMsg, null);
        }
        if (dbDest == null) {
            errMsg = "dop.insertOrUpdate() returned null for Destination object: " + wt.getClassName();
            _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
            cleanupOnError();
            throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
        }
        // Create an association
        DataTraversal dt = (DataTraversal) stackTraversals.peek();
        if (dt == null) {
            errMsg = "peek() returned null in map";
            _tr.error(errMsg);
            cleanupOnError();
            throw new DCException(3, CLASSNAME, METHOD, errMsg, null);
        }
        if (wt.getAssocPropList().length > 0) {
            // Each call inserts a new association row, not insertOrUpdate. This relies on
            // startTraversal having cleared this source's associations of this kind first.
            DataBean dbAssoc = dt.dbSource.createAssociation(wt.getAssocName(), wt.getClassName(), wt.getThisRole());
            dbAssoc.setAttribute(wt.getThisRole(), dt.dbSource);
            dbAssoc.setAttribute(wt.getThatRole(), dbDest);

            // fill in other stuff
            if (oAssoc != null) {
                for (int i = 0; i < wt.getAssocPropList().length; i++) {
                    String sProperty = wt.getAssocPropList()[i];
                    sValue = getProperty(oAssoc, sProperty);
                    if (sValue != null) {
                        setAttribute(dbAssoc, sProperty, sValue);
                    }
                }
            }
            dbAssoc.setAttribute("nodeID", Long.toString(nMxNodeId));
            dbAssoc.setAttribute("snapshotID", Long.toString(nSnapshotId));
            try {
                Long lLuid = dop.insert(dbAssoc);
                // A negative key from insert is treated as a failed insert and rolls back
                // everything.
                if (lLuid.longValue() < 0) {
                    errMsg = "Error, dop.insert() for association (with data) " + wt.getAssocName() + " from "
                            + sSourceName + ".  Insert returned a neg#: " + lLuid.longValue();
                    _tr.error(CLASSNAME + "::" + METHOD + " " + errMsg);
                    cleanupOnError();
                    throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
                }
                else {
                    _tr.fine(CLASSNAME + "::" + METHOD
                            + " successfully inserted an Association with data assigning LUID: " + lLuid);
                }
                dt.dbSource.addAssociation(dbAssoc);
            }
            catch (DataAccessException dae) {
                errMsg = "DataAccessException on dop.insert() for association (with data) " + wt.getAssocName()
                        + " from " + sSourceName;
                _tr.error(errMsg + ".  " + dae.toString());
                _tr.exception(dae);
                cleanupOnError();
                throw new DCException(38, CLASSNAME, METHOD, errMsg, null);
            }
        }
        else {
            // setAssocs was filled by getAssociations in startTraversal for traversals without
            // association properties, so this adds the destination to the source's live
            // association set.
            dt.setAssocs.add(dbDest);
        }

        // Handle special strong stitches
        if (wt.getStitch() == WbemTraversal.STITCH_STRONG) {
            // Pick up stitching destination value.
            String sStitchProp = wt.getStitchProp();
            String sStitchValue = getProperty(oDest, sStitchProp);
            if (sStitchValue == null) {
                _tr.error("Strong stitching: getProperty( " + sStitchProp + ") returned null");
                return -9;
            }
            DataBean dbFinder = null;
            try {
                dbFinder = DataBeanFactory.createDataBean(wt.getStitchAssoc());
            }
            catch (Exception e) {
                _tr.error("Strong stitching: Exception (" + e.getMessage() + ") on createDataBean for association");
                _tr.exception(e);
                return -10;
            }
            setAttribute(dbFinder, wt.getStitchProp(), sStitchValue);
            dbFinder.setAttribute("snapshotID", Long.toString(nSnapshotId));
            Collection c = null;
            try {
                c = dop.read(dbFinder, true);
            }
            catch (DataAccessException dae) {
                _tr.error("Strong stitching: Exception (" + dae.getMessage() + ") on dop.read() for association");
                _tr.exception(dae);
                return -11;
            }
            // A failed save of one stitch association is only logged; the rest are still updated
            // and map() returns 0.
            if (!c.isEmpty()) {
                Iterator itr = c.iterator();
                while (itr.hasNext()) {
                    DataBean dbAssoc = (DataBean) itr.next();
                    dbAssoc.setAttribute(wt.getStitchRole(), dbDest);
                    try {
                        dop.saveOrUpdate(dbAssoc);
                    }
                    catch (DataAccessException dae) {
                        _tr.error("Strong stitching: Exception (" + dae.getMessage()
                                + " on dop.saveOrUpdate() for association");
                        _tr.exception(dae);
                    }
                }
            }
            else {
                _tr.warning("**** no stitch association found ****");
            }
        }
        return 0;
    }

    /**
     * Not used by this consumer; always returns 0.
     * 
     * @see com.hp.storage.dc.WbemConsumer#map(org.snia.wbem.cim.CIMObjectPath,java.util.Enumeration,java.util.Enumeration,java.lang.String,com.hp.storage.dc.WbemTraversal,int)
     */
    public int map(CIMObjectPath pSource, Enumeration eAssoc, Enumeration eDest, String sSourceName, WbemTraversal wt,
            int nLevel) throws DCException {
        // This variant ignores all its arguments and stores nothing.
        final String METHOD = "map(6)";

        return 0;
    }

    /**
     * The list<String> is assumed to contain fully qualified class names of the
     * Handlers. It checks to ensure that the handler is a subclass of the proper
     * DerivedPropertyHandler interface. The method ignores any violations.
     * 
     * @param handlers list of handler class names
     * @return a List of DerivedProperyHandler instances, or null if the given
     *         list is null.
     */
    public List createHandlers(List handlers) {
        // A null list gives null, which stopNavigation treats as "no handlers". An empty list
        // gives an empty result.
        if (handlers == null) {
            _tr.finest("setHandlers(): handlers list is null");
            return null;
        }
        else {
            _tr.finest("setHandlers(): got handlers list, size=" + handlers.size());
        }

        ArrayList handlerList = new ArrayList();
        Iterator it = handlers.iterator();
        while (it.hasNext()) {
            String handlerClass = (String) it.next();
            try {
                // Try to get a class object from the name
                Class c = Class.forName(handlerClass);
                // Try to instantiate the handler
                Object o = c.newInstance();
                if (o instanceof DerivedPropertyHandler) {
                    handlerList.add(o);
                }
                else {
                    _tr.error("WbemPersistenceConsumer: Handler not an instance of DerivedPropertyHandler: "
                            + o.getClass().getName());
                }
            }
            catch (ClassNotFoundException e) {
                // Problem getting this class
                _tr.exception(e);
            }
            catch (IllegalAccessException e) {
                // Problem getting this class's empty constructor
                _tr.exception(e);
            }
            catch (InstantiationException e) {
                // Thrown if this class cannot be instantiated
                _tr.exception(e);
            }
        } // end while handlers remain
        return handlerList;
    }

    // -------------- startup/shutdown handling:
    /**
     * Closes the given DataOperations, logging any failure.
     * 
     * @param dop the DataOperations object
     * @param method The invoking method's name as a string
     */
    private void closeDataOperations(DataOperations dop, String method) {
        if (dop == null) {
            return;
        }

        try {
            dop.close();
        }
        catch (DataAccessException dae) {
            _tr.error(CLASSNAME + "::" + method + " DataAccessException closing DataOperations: " + dae.toString());
            _tr.exception(dae);
        }
        catch (Exception e) {
            _tr.error(CLASSNAME + "::" + method + " Unexpected Exception closing DataOperations: " + e.toString());
            _tr.exception(e);
        }
    }

    /**
     * Cleanup and close connections
     */
    private void cleanupOnError() {
        // Nothing to roll back without a dop
        if (dop == null) {
            return;
        }
        try {
            dop.rollbackTransaction();
        }
        catch (DataAccessException dae) {
            _tr.error("rollbackTransaction threw exception in cleanupOnError()");
            _tr.exception(dae);
        }
        closeDataOperations(dop, "cleanupOnError");
    }

    /**
     * Rolls back the open transaction and closes the DataOperations.
     */
    public void abort() {
        // Safe to call before startNavigation; without a dop there is nothing to undo.
        if (dop == null) {
            return;
        }
        try {
            dop.rollbackTransaction();
        }
        catch (DataAccessException dae) {
            _tr.error("rollbackTransaction threw exception in abort()");
            _tr.exception(dae);
        }
        closeDataOperations(dop, "abort");
    }

    // ----------------------------------------------------------------------
    /**
     * Utils.
     * 
     * @param oObject WBEM object that has the property
     * @param sPropertyName Property name
     * @return String representation of the property value
     */
    String getProperty(CIMInstance oObject, String sPropertyName) {
        // Returns null both for a missing property and for a property without a value. Callers
        // treat either as "do not set".
        CIMProperty p = oObject.getProperty(sPropertyName);
        if (p == null) {
            return null;
        }
        CIMValue v = p.getValue();
        if (v == null) {
            return null;
        }

        return v.toString();
    }

    /**
     * Set attribute in given db bean. If attribute value length is greater than
     * the MAX Database length allowed, additional information is logged.
     * 
     * @param bean database bean
     * @param attributeName Property name
     * @param attributeValue Property value
     */
    private void setAttribute(DataBean bean, String attributeName, String attributeValue) {

        // This maxLen is only used in the log message below; the length check and the truncation
        // look it up again themselves.
        int maxLen = -1;
        try {
            maxLen = dop.getMaxLengthOfAttribute(bean, attributeName);
        }
        catch (IllegalArgumentException iae) {
            // no length known; handled by the length check below.
        }
        boolean lengthExceeded = attributeLengthExceeded(bean, attributeName, attributeValue);
        // if the value did not fit, truncate and set it in the bean anyway.
        if (lengthExceeded) {
            String newValue = getTruncatedAttributeValue(bean, attributeName, attributeValue);
            // If truncation fails, getTruncatedAttributeValue returns null and that null is what
            // gets set.
            bean.setAttribute(attributeName, newValue);
            _tr.error(CLASSNAME + "::" + "SetAttribute() Max Attribute Length (" + maxLen + ") Exceeded. "
                    + "Attempting to insert into database a truncated value for " + bean.getClass() + "attribute "
                    + attributeName + " (with " + attributeValue.length() + " characters), value = " + attributeValue
                    + ".  " + "Truncated value is: " + newValue);
        }
        else {
            bean.setAttribute(attributeName, attributeValue);
        }
    }

    /**
     * Calls dop.getMaxLengthOfAttribute and checks the given attribute value to
     * ensure it does not have more characters than the database max allows.
     * Logging is performed if the length is exceeded.
     * 
     * @param bean database bean
     * @param attributeName Property name
     * @param attributeValue Property value
     * @return true if attribute value length is greater than the max length of
     *         the attribute, false if not
     */
    private boolean attributeLengthExceeded(DataBean bean, String attributeName, String attributeValue) {
        // The flag is inverted on return: every early exit returns false, i.e. not exceeded. This
        // includes a missing dop, a null name or a null value.
        boolean maxLengthExceeded = true;
        if (dop == null || attributeValue == null || attributeName == null) {
            return !maxLengthExceeded;
        }

        int maxLen = -1;
        try {
            maxLen = dop.getMaxLengthOfAttribute(bean, attributeName);
        }
        catch (IllegalArgumentException iae) {
            _tr.finest(CLASSNAME + "::" + "attributeLengthExceeded() Error getting max database length for "
                    + bean.getClass() + " attribute " + attributeName + ", value = " + attributeValue
                    + " This may be acceptable if the attribute is not a String/Text field or is not defined "
                    + "in the HP SIM Schema.");
            // because there is no max, no length is exceeded.
            return !maxLengthExceeded;
        }

        // A max length of 0 means no limit is known, so any length passes.
        if (maxLen != 0 && attributeValue.length() > maxLen) {
            _tr.finer(CLASSNAME + "::" + "attributeLengthExceeded() ERROR max database length (" + maxLen
                    + ") Exceeded for " + bean.getClass() + "attribute " + attributeName + " with " + maxLen
                    + " characters, value = " + attributeValue + ".  "
                    + "An attempt will be made to append a crc32 to this attribute value "
                    + "and trim the combined value down to the max length of characters: " + maxLen
                    + ".  SHOULD A BUG BE FILED AGAINST THE SMI-S PROVIDER FOR THIS DEVICE ???");
            return maxLengthExceeded;
        }

        return !maxLengthExceeded;
    }

    /**
     * Returns a new value (TruncatedAttributeValue) for an attribute such that
     * the length of this new value is less than or equal to the max DB allowed
     * length. This value is returned if attributeValue.length() is greater than
     * the max allowed by the db.
     * 
     * @param bean database bean
     * @param attributeName Property name
     * @param attributeValue Property value
     * @return truncated value
     */
    private String getTruncatedAttributeValue(DataBean bean, String attributeName, String attributeValue) {
        String sTruncatedAttributeValue = null;
        int maxLen = -1;

        if (attributeValue == null || bean == null || attributeName == null) {
            return null;
        }

        // check the value length against the database max length, if necessary
        // create a shorter value.
        try {
            maxLen = dop.getMaxLengthOfAttribute(bean, attributeName);
        }
        catch (IllegalArgumentException iae) {
            return null;
        }

        // generate a shorter value to insert
        // get a crc32 checksum to make it unique
        CRC32 checksum = new CRC32();
        checksum.update(attributeValue.getBytes());
        long lSum = checksum.getValue();
        // Appends the decimal CRC32 of the full value, at most 10 digits because the checksum is
        // below 2^32, so values sharing a prefix still differ after truncation. getBytes() uses
        // the platform default charset, so the checksum can differ between platforms for non-ASCII
        // text.
        String sSum = attributeValue + Long.toString(lSum);

        // pick the last "maxLen" characters to insert in the database
        int startIndex = sSum.length() - maxLen;
        try {
            sTruncatedAttributeValue = sSum.substring(startIndex);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
        return sTruncatedAttributeValue;
    }

    /**
     * Protected inner class used to store traversal information on the stack.
     */
    protected class DataTraversal {
        /**
         * Source DataBean.
         */
        DataBean dbSource;

        /**
         * Associations of the source, used when the traversal has no
         * association properties.
         */
        Set setAssocs;
    }

}
