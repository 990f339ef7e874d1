package com.hp.storage.dc;

import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;

/**
 * Implementation of the WbemConsumer interface for testing purpose.
 * <br>This class provides a bare-bones implementation of the WbemConsumer
 * <br>interface that can be used for testing the WbemMapper without requiring
 * <br>full integration to the MX database.  Instead of persisting the results
 * <br>of traversal mapping, this class prints the results to standard output.
 */
public class TestConsumer implements WbemConsumer {
	/**
	 * One Long counter per open traversal. startTraversal pushes 0, each map call increments the
	 * top, and stopTraversal pops it, so nested traversals keep separate counts. Start and stop
	 * calls must pair up or counts land on the wrong traversal.
	 */
	private Stack stackCount = new Stack();
	/**
	 * Start times and accumulated child times, one entry per open traversal plus a base entry for
	 * the whole navigation. Both stacks are created in initPerfTrace, so startNavigation must run
	 * before any traversal.
	 */
	private Stack stackStartTime;
	private Stack stackElapsedTime;

	/**
	 * Sets the WbemTrace object for diagnostic usage.
	 * <br>This implementation ignores the trace object.
	 * 
	 * @param tracer - instance of WbemTrace interface
	 */
	public void setTraceObject(WbemTrace tracer) {
		// Do nothing
	}
	
	/**
	 * Notifies consumer that WBEM navigation is about to begin.
	 * <br>This method is called immediately before the first CIM object
	 * <br>that is provided to <code>map</code> methods.
	 * 
	 * @param pStart - starting CIM object path
	 * @param oStart - starting CIM object instance
	 * @param nMxNodeId - ID of MX node being mapped
	 * @param nSnapShotId - ID of current snapshot
	 * @throw DCException if an error occurs in the handler code
	 */
	public void startNavigation(WbemCollection wc, CIMObjectPath pStart, CIMInstance oStart, long nMxNodeId, long nSnapShotId) throws DCException {
		// The starting object is printed unindented before timing begins, so its output is not
		// part of the measured gross time.
		printObject(oStart, wc.getClassPropList(), 0);
		initPerfTrace();
	}

	/**
	 * Notifies consumer that WBEM navigation is completed.
	 * <br>This method is called when mapping is complete.  Note that <code>
	 * <br>stopNavigation</code> is still called even if the collection was
	 * <br>aborted
	 * 
	 * @param wc - Collection instance
	 * @throw DCException if an error occurs in the handler code
	 */
	public void stopNavigation(WbemCollection wc) throws DCException {
		endPerfTrace();
	}
	
	/**
	 * Notifies consumer that a traversal is about to be performed.
	 * <br>This method is called immediately before the WbemMapper navigates
	 * <br>along an association from a given object, before any object along
	 * <br>that association is provided to consumer.  The pSrc parameter
	 * <br>provides the object path of the source object of the traversal.
	 * 
	 * @param sSrcClass - class name of starting object of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth (0-based)
	 * @throw DCException if an error occurs in the handler code
	 */
	public void startTraversal(String sSrcClass, CIMObjectPath pSrc, WbemTraversal wt, int nLevel) throws DCException {
		Long nCount = new Long(0);
		stackCount.push(nCount);
		// Indentation is four spaces per traversal level; level 0 starts at column 0.
		startPerfTrace(sSrcClass, wt, 4 * nLevel);
	}
	
	/**
	 * Notifies consumer that a traversal has been completed.
	 * 
	 * @param sSrcClass - class name of starting object of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth (0-based)
	 * @throw DCException if an error occurs in the handler code
	 */
	public void stopTraversal(String sSrcClass, WbemTraversal wt, int nLevel) throws DCException {
		Long nCount = (Long) stackCount.pop();
		stopPerfTrace(sSrcClass, wt, 4 * nLevel, nCount.intValue());
	}
	
	/**
	 * Maps a traversal instance.
	 * 
	 * @param oAssoc - association object used in traversal
	 * @param oDest - destination object of traversal
	 * @param sClassName - name of destination class of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth (0-based)
	 * @return int - 0 to continue mapping, non-zero if mapping should abort
	 * @throw DCException if an error occurs in the handler code
	 */
	public int map(CIMInstance oAssoc, CIMInstance oDest, String sClassName, WbemTraversal wt, int nLevel) throws DCException {
		// The association prints two spaces left of its destination. At level 0 the indent is -2,
		// the padding loop does not run, and no padding is added.
		if (oAssoc != null)
			printObject(oAssoc, wt.getAssocPropList(), 4 * nLevel - 2);
		if (oDest != null)
			printObject(oDest, wt.getClassPropList(), 4 * nLevel);
		// Counts one object per call, whether or not either instance was null.
		Long nCount = (Long) stackCount.pop();
		nCount = new Long(nCount.longValue() + 1);
		stackCount.push(nCount);
		return 0;
	}
	
	/**
	 * Maps a traversal instance that doesn't retrieve class properties.
	 * <br>Consumer should perform deletion of old association objects.
	 * 
	 * @param pSource - object path of source object of traversal
	 * @param eAssoc - enumeration association object paths
	 * @param eDest - enumeration of destination object paths
	 * @param sClassName - name of destination class of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth (0-based)
	 * @return int - 0 to continue mapping, non-zero if mapping should abort
	 * @throw DCException if an error occurs in the handler code
	 */
	public int map(CIMObjectPath pSource, Enumeration eAssoc, Enumeration eDest, String sClassName, WbemTraversal wt, int nLevel) throws DCException {
		// Counts each call as one object, however many paths the enumerations hold.
		Long nCount = (Long) stackCount.pop();
		nCount = new Long(nCount.longValue() + 1);
		stackCount.push(nCount);
		return 0;
	}
	
	/**
	 * Aborts the collection process.
	 * <br>Mapping will be aborted after completion of the current map
	 * <br>operation.  <code>stopNavigation</code> is still called.
	 */
	public void abort() {
		System.out.println("***** abort() called");
	}
	
	protected void printObject(CIMInstance o, String[] asField, int nIndent) {
		String sIndent = "";
		for (int i = 0; i < nIndent; ++i)
			sIndent += " ";

		System.out.println(sIndent + "[" + o.getClassName() + "]");

		int n = asField.length;
		for (int i = 0; i < n; ++i) {
			CIMProperty prop = o.getProperty(asField[i]);
			printProperty(prop, sIndent, asField[i]);
		}
	}

	protected void printProperty(CIMProperty prop, String sIndent, String sPropName) {
		if (prop == null) {
			System.out.println(sIndent + sPropName + "=<not present>");
			return;
		}
		CIMValue value = prop.getValue();
		if (value == null) {
			System.out.println(sIndent + prop.getName() + "=<no value>");
			return;
		}

		System.out.println(sIndent + prop.getName() + "=" + value.toString());
	}

	/**
	 * Base entries time the whole navigation; endPerfTrace pops them.
	 */
	private void initPerfTrace() {
		stackStartTime = new Stack();
		stackElapsedTime = new Stack();
		stackStartTime.push(new Long(new Date().getTime()));
		stackElapsedTime.push(new Long(0));
	}

	private void startPerfTrace(String sStartObject, WbemTraversal wt, int nIndent) {
		long lStartTime = new Date().getTime();
		stackStartTime.push(new Long(lStartTime));
		
		String sIndent = "";
		for (int j = 0; j < nIndent; ++j)
			sIndent += " ";
		String sTraverseDescr = "[" + sStartObject + "]--" + wt.getAssocName() + "->[" + wt.getClassName() + "]";
		System.out.println(sIndent + "##Begin:" + sTraverseDescr);
		// Zero accumulator for this traversal's children; each child's stopPerfTrace adds its
		// gross time here.
		stackElapsedTime.push(new Long(0));
	}

	private void stopPerfTrace(String sStartObject, WbemTraversal wt, int nIndent, int nCount) {
		String sIndent = "";
		for (int j = 0; j < nIndent; ++j)
			sIndent += " ";
		String sTraverseDescr = "[" + sStartObject + "]--" + wt.getAssocName() + "->[" + wt.getClassName() + "]";
		long lStopTime = new Date().getTime();
		long lStartTime = ((Long) stackStartTime.pop()).longValue();
		// Net time excludes nested traversals: a gross of 900 ms with children totalling 600 ms
		// gives a net of 300 ms.
		long gross = lStopTime - lStartTime;
		long lower = ((Long) stackElapsedTime.pop()).longValue();
		long net = gross - lower;
		System.out.println(sIndent + "##End:" + sTraverseDescr + ": " + nCount + " objects");
		System.out.println(sIndent + "##  Gross Time: " + getElapsedTime(lStartTime, lStopTime) + "; " + "Net Time: " + getElapsedTime(0, net));
		// Per-object averages are printed only when at least one object was mapped, which avoids
		// dividing by zero.
		if (nCount > 0)
			System.out.println(sIndent + "##  Gross Per Object: " + getElapsedTime(0, gross / nCount) + "; Net Per Object: " + getElapsedTime(0, net / nCount));
		// After this traversal's own entries are popped, the top belongs to the enclosing
		// traversal or the base. Adding this gross time there lets the parent subtract it from its
		// own net.
		long total = ((Long) stackElapsedTime.pop()).longValue();
		total += gross;
		stackElapsedTime.push(new Long(total));
	}

	private void endPerfTrace() {
		long lEndTime = new Date().getTime();
		long lStartTime = ((Long) stackStartTime.pop()).longValue();
		long lower = ((Long) stackElapsedTime.pop()).longValue();
		long gross = lEndTime - lStartTime;
		long net = gross - lower;
		System.out.println("Done - Gross Time: " + getElapsedTime(lStartTime, lEndTime) + "; " + "Net Time: " + getElapsedTime(0, net));
	}

	/**
	 * Formats a millisecond span as minutes:seconds.millis, with seconds padded to two digits and
	 * millis to three. For example, 125007 ms gives "2:05.007". Minutes are not capped.
	 */
	private String getElapsedTime(long lStart, long lEnd) {
		long lTotalTime = lEnd - lStart;
		int iMinutes = (int) (lTotalTime / 60000);
		int iSeconds = (int) ((lTotalTime % 60000) / 1000);
		int iMilliSeconds = (int) (lTotalTime % 1000);

		String sElapsedTime = "";

		sElapsedTime += iMinutes;

		sElapsedTime += ":";

		if (iSeconds == 0)
			sElapsedTime += "00";
		else if (iSeconds < 10)
			sElapsedTime += "0" + iSeconds;
		else
			sElapsedTime += iSeconds;

		sElapsedTime += ".";

		if (iMilliSeconds == 0)
			sElapsedTime += "000";
		else if (iMilliSeconds < 10)
			sElapsedTime += "00" + iMilliSeconds;
		else if (iMilliSeconds < 100)
			sElapsedTime += "0" + iMilliSeconds;
		else
			sElapsedTime += iMilliSeconds;

		return sElapsedTime;
	}

}
