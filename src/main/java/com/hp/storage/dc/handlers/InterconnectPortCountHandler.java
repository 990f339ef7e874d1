/*
 * Derives the port count and utilized-port count for an interconnect computer system straight from
 * its own network ports, with no controller layer in between. The utilized count is the total
 * minus the ports whose type equals Common.PORT_TYPE_G, and both values are written onto the
 * system. Objects that are not a CIM_ComputerSystem are left untouched.
 */
package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_NetworkPort;
import com.hp.mx.core.persistence.util.storage.Common;
import com.hp.storage.dc.DerivedPropertyHandler;
import com.hp.storage.dc.WbemTrace;

import java.util.Iterator;
import java.util.Set;

public class InterconnectPortCountHandler implements DerivedPropertyHandler
{
	private WbemTrace _tr = null;
	
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer)
	{
		if(tracer == null)
			throw new IllegalArgumentException("InterconnectPortCountHandler::mapDerivedProperties(): WbemTrace object required");
		
		_tr = tracer;
		
		if(dataStructure == null) {
			_tr.error("InterconnectPortCountHandler::mapDerivedProperties(): Got a null data structure.");
			return;
		}
		
		if(dataStructure instanceof CIM_ComputerSystem)
		{
			_tr.finest("InterconnectPortCountHandler::mapDerivedProeprties(): Got a CIM_ComputerSystem");
			CIM_ComputerSystem cs = (CIM_ComputerSystem)dataStructure;
			updateComputerSystemPorts(cs);
		}
		
	}
	
	private void updateComputerSystemPorts(CIM_ComputerSystem cs){
		
		Set ports = cs.getPorts();

		int portCount = ports.size();
		// For example, 8 ports with 2 of type PORT_TYPE_G give portCount 8 and portUtilized 6, and
		// an empty set gives 0 and 0.
		int portUtilized = portCount;
		
		for(Iterator it = ports.iterator(); it.hasNext(); ) {
			
			CIM_NetworkPort port = (CIM_NetworkPort)it.next();
			
			if (Common.PORT_TYPE_G.equals(port.getPortType())) {
				portUtilized--;
			}
		}
		
		_tr.finest("mapDerivedProeprties(): CIM_ComputerSystem portCount=" + 
				portCount + ", portUtilized=" + portUtilized);
		
		cs.setR_PortCount(new Integer(portCount));
		cs.setR_PortUtilized(new Integer(portUtilized));
	}

}
