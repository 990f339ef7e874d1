package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_NetworkPort;
import com.hp.storage.dc.DerivedPropertyHandler;
import com.hp.storage.dc.WbemTrace;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public abstract class OperationalStatusValueHandler implements DerivedPropertyHandler
{
	protected WbemTrace _tr = null;
	
	/**
	 * Default constructor 
	 */
	public OperationalStatusValueHandler() {
	}
	
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer)
	{
		if(tracer == null)
			throw new IllegalArgumentException("OperationalStatusHandler::mapDerivedProperties(): WbemTrace object required");
		
		_tr = tracer;
		
		if(dataStructure == null) {
			_tr.error("OperationalStatusHandler::mapDerivedProperties(): Got a null data structure.");
			return;
		}
		
		if(dataStructure instanceof CIM_ComputerSystem)
		{
			_tr.finest("OperationalStatusHandler::mapDerivedProeprties(): Got a CIM_ComputerSystem");
			CIM_ComputerSystem cs = (CIM_ComputerSystem)dataStructure;
			updateStatusValues(cs);
		}

	}

	/**
	 * Derived classes override to get the appropriate operational status values.
	 * @param cs Computer system object for host, interconnect or storage.
	 */
	protected abstract void updateStatusValues(CIM_ComputerSystem cs);
	

	/**
	 * Utility method to convert an array of operational status values from a Short array to a 
	 * comma separated string.  Duplicates are removed and the values are sorted for consistency. 
	 * @param opStats operational status array
	 * @return comma separated list of values
	 */
	protected String convertArray(Short[] opStats) {
		
		StringBuffer sb = new StringBuffer();
		
		if ((opStats == null) || (opStats.length <= 0 ))
			return sb.toString();
		
		if (opStats.length == 1) {     // Obvious case
			
			String opStatus = opStats[0].toString();
			sb.append(opStatus);
			
		} else {  
			
			// make a set to eliminate duplicates and sort
			TreeSet set = new TreeSet();  
			
			for (int i = 0; i < opStats.length; i++) {
				set.add(opStats[i].toString());
			}

		    for (Iterator it = set.iterator(); it.hasNext(); ) {
		        String s = (String)it.next();
		        if (sb.length() > 0)
		        	sb.append(",");
				sb.append(s);
		    }
		}

		return sb.toString();
	}
	
	/**
	 * Method to set the status of the network ports.
	 * @param networkPorts
	 */
	protected void setPortStatuses(Set networkPorts) {
	
		// Update the operational status of the ports
		for (Iterator it = networkPorts.iterator(); it.hasNext(); ) {
    
			CIM_NetworkPort np = (CIM_NetworkPort)it.next();
			np.setR_OperationalStatus(convertArray(np.getOperationalStatus()));
		}	
	}

}
