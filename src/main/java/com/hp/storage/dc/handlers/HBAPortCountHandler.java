/*
 * Derives port totals for a host computer system from its port controllers. For each controller it
 * counts the network ports, subtracts those whose type equals Common.PORT_TYPE_G to get the
 * utilized count, and stores both on the controller. It then sums the controller values onto the
 * system. Input that is not a CIM_ComputerSystem is ignored, and mapDerivedProperties must set the
 * tracer before either helper runs, because both log through it.
 */
package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_NetworkPort;
import com.hp.mx.core.persistence.databean.CIM_PortController;
import com.hp.mx.core.persistence.util.storage.Common;
import com.hp.storage.dc.DerivedPropertyHandler;
import com.hp.storage.dc.WbemTrace;

import java.util.Iterator;
import java.util.Set;

public class HBAPortCountHandler implements DerivedPropertyHandler
{
	/**
	 * Reassigned on every mapDerivedProperties call and read by both private helpers.
	 */
	private WbemTrace _tr = null;
	
	/**
	 * Default constructor 
	 */
	public HBAPortCountHandler() {	}
	
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer)
	{
		// A missing tracer throws, while a null data structure is only logged, since logging needs
		// the tracer.
		if(tracer == null)
			throw new IllegalArgumentException("HBAPortCountHandler::mapDerivedProperties(): WbemTrace object required");
		
		_tr = tracer;
		
		if(dataStructure == null) {
			_tr.error("HBAPortCountHandler::mapDerivedProperties(): Got a null data structure.");
			return;
		}
		
		if(dataStructure instanceof CIM_ComputerSystem)
		{
			_tr.finest("HBAPortCountHandler::mapDerivedProeprties(): Got a CIM_ComputerSystem");
			CIM_ComputerSystem cs = (CIM_ComputerSystem)dataStructure;
			updateComputerSystemPorts(cs);
		}
		
	}
	
	private void updateComputerSystemPorts(CIM_ComputerSystem cs){
		
		Set portContollers = cs.getPortControllers();
		
		int portCount = 0;
		int portUtilized = 0;
		
		
		for(Iterator it = portContollers.iterator();it.hasNext();) {	
			
			// The controller is updated first so that the sums below read the values just written
			// rather than stale ones.
			CIM_PortController portController = (CIM_PortController)it.next();
			
			// Update the port controller's values
			updatePortControllerPorts(portController);
			
			if (portController.getR_PortCount() != null)
				portCount +=portController.getR_PortCount().intValue();
			
			if (portController.getR_PortUtilized() != null)
				portUtilized +=portController.getR_PortUtilized().intValue();

		}// end for() - Port Controllers
		
		_tr.finest("mapDerivedProeprties(): CIM_ComputerSystem portCount=" + 
				portCount + ", portUtilized=" + portUtilized);
		
		// Replaces any earlier totals on the system; nothing is carried over between calls.
		cs.setR_PortCount(new Integer(portCount));
		cs.setR_PortUtilized(new Integer(portUtilized));
	}
	
	private void updatePortControllerPorts(CIM_PortController portController) {
		
		Set networkPorts = portController.getPorts();
		
		int  portCount    = networkPorts.size();
		// Utilized starts at the full count and drops by one per matching port: 4 ports with 1 of
		// type PORT_TYPE_G give count 4 and utilized 3.
		int  portUtilized = portCount;
		
	    for (Iterator it = networkPorts.iterator(); it.hasNext(); ) {

	        CIM_NetworkPort np = (CIM_NetworkPort)it.next();

	        if (Common.PORT_TYPE_G.equals(np.getPortType())) {
	        	portUtilized--;
	        }
	    }
	    
	    _tr.finest("mapDerivedProeprties(): CIM_PortController portCount=" + 
				portCount + ", portUtilized=" + portUtilized);

	    portController.setR_PortCount(new Integer(portCount));
	    portController.setR_PortUtilized(new Integer(portUtilized));
		
	}

}
