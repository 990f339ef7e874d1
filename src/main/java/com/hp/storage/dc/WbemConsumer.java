package com.hp.storage.dc;

import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;

/**
 * Receives what WbemHarvester finds while it walks a device along a WbemCollection.
 * <br>A navigation starts at one object, holds traversals (which may nest) and
 * <br>maps every object found along each traversal.
 */
public interface WbemConsumer {

	/**
	 * Sets the WbemTrace object for diagnostic usage.
	 * 
	 * @param tracer - instance of WbemTrace
	 */
	public void setTraceObject(WbemTrace tracer);

	/**
	 * Notifies consumer that WBEM navigation is about to begin.
	 * 
	 * @param wc - Collection instance
	 * @param pStart - starting CIM object path
	 * @param oStart - starting CIM object instance
	 * @param nMxNodeId - ID of MX node being mapped
	 * @param nSnapShotId - ID of current snapshot
	 * @throw DCException if an error occurs in the consumer
	 */
	public void startNavigation(WbemCollection wc, CIMObjectPath pStart, CIMInstance oStart, long nMxNodeId, long nSnapShotId) throws DCException;

	/**
	 * Notifies consumer that WBEM navigation is completed.
	 * 
	 * @param wc - Collection instance
	 * @throw DCException if an error occurs in the consumer
	 */
	public void stopNavigation(WbemCollection wc) throws DCException;

	/**
	 * Notifies consumer that a traversal from the object pSrc is about to be performed.
	 * 
	 * @param sSrcClass - class name of starting object of traversal
	 * @param pSrc - object path of starting object of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth
	 * @throw DCException if an error occurs in the consumer
	 */
	public void startTraversal(String sSrcClass, CIMObjectPath pSrc, WbemTraversal wt, int nLevel) throws DCException;

	/**
	 * Notifies consumer that a traversal has been completed.
	 * 
	 * @param sSrcClass - class name of starting object of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth
	 * @throw DCException if an error occurs in the consumer
	 */
	public void stopTraversal(String sSrcClass, WbemTraversal wt, int nLevel) throws DCException;

	/**
	 * Maps a traversal instance.
	 * 
	 * @param oAssoc - association object used in traversal, or null
	 * @param oDest - destination object of traversal, or null
	 * @param sClassName - name of the source class of traversal
	 * @param wt - current traversal object
	 * @param nLevel - traversal depth
	 * @return int - 0 to continue mapping, non-zero if mapping should abort
	 * @throw DCException if an error occurs in the consumer
	 */
	public int map(CIMInstance oAssoc, CIMInstance oDest, String sClassName, WbemTraversal wt, int nLevel) throws DCException;

	/**
	 * Aborts the collection process; <code>stopNavigation</code> is still called.
	 */
	public void abort();
}
