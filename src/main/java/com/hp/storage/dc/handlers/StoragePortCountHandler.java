/*
 * Derives port counts for a storage system in two stages. Each controller, itself a
 * CIM_ComputerSystem, first gets counts from its own network ports, and those controller counts
 * are summed onto the storage system. The storage system's directly attached ports are then added
 * on top. The utilized count excludes ports whose type equals Common.PORT_TYPE_G.
 */
package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_NetworkPort;
import com.hp.mx.core.persistence.util.storage.Common;
import com.hp.storage.dc.DerivedPropertyHandler;
import com.hp.storage.dc.WbemTrace;

import java.util.Iterator;
import java.util.Set;

public class StoragePortCountHandler implements DerivedPropertyHandler
{
	private WbemTrace _tr = null;

	
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer)
	{
		if(tracer == null)
			throw new IllegalArgumentException("StoragePortCountHandler::mapDerivedProperties(): WbemTrace object required");
		
		_tr = tracer;
		
		if(dataStructure == null) {
			_tr.error("StoragePortCountHandler::mapDerivedProperties(): Got a null data structure.");
			return;
		}
		
		if(dataStructure instanceof CIM_ComputerSystem)
		{
			_tr.finest("StoragePortCountHandler::mapDerivedProeprties(): Got a CIM_ComputerSystem");
			CIM_ComputerSystem cs = (CIM_ComputerSystem)dataStructure;
			updateComputerSystemPorts(cs);
		}
		
	}
	
	private void updateComputerSystemPorts(CIM_ComputerSystem cs){
		
		Set controllers = cs.getControllers();
		
		int portCount = 0;
		int portUtilized = 0;

		for (Iterator it = controllers.iterator(); it.hasNext(); ) {
			
			CIM_ComputerSystem controller = (CIM_ComputerSystem)it.next();
			
			// Passing false makes the controller's counts replace its stored values rather than
			// add to them.
			updateControllerPorts(controller, false);
			
			if (controller.getR_PortCount() != null)
				portCount +=controller.getR_PortCount().intValue();
			
			if (controller.getR_PortUtilized() != null)
				portUtilized +=controller.getR_PortUtilized().intValue();
		}
		
		_tr.finest("mapDerivedProeprties(): CIM_ComputerSystem portCount=" + 
				portCount + ", portUtilized=" + portUtilized);
		
		cs.setR_PortCount(new Integer(portCount));
		cs.setR_PortUtilized(new Integer(portUtilized));
		
		// Must follow the setR_ calls above, because the topLevel branch reads the system's
		// current R_PortCount and R_PortUtilized and adds to them.
		updateControllerPorts(cs, true);		// Update the network ports of the storage system.
	}
	
	private void updateControllerPorts(CIM_ComputerSystem system, boolean topLevel) {
		
		Set networkPorts = system.getPorts();
		
		int  portCount    = 0;
		int  portUtilized = 0;
		
		// A null port set counts as zero ports, so a controller without ports still contributes
		// 0/0.
		if (networkPorts != null) {
			portCount    = networkPorts.size();
			portUtilized = portCount;

			for (Iterator it = networkPorts.iterator(); it.hasNext(); ) {

				CIM_NetworkPort np = (CIM_NetworkPort)it.next();

				if (Common.PORT_TYPE_G.equals(np.getPortType())) {
					portUtilized--;
				}
			}
		}
		
		_tr.finest("mapDerivedProeprties(): CIM_ComputerSystem (" + system.getName() + ") " + 
				 	"portCount=" + portCount + ", portUtilized=" + portUtilized);
		
	    // Example: two controllers with 4 ports each, one of type PORT_TYPE_G on each, give the
	    // system 8/6; 2 system ports with none of that type then make it 10/8.
	    if (topLevel) {   // Add the storage controller port number to the total.
	    	
	    	system.setR_PortCount(new Integer(system.getR_PortCount().intValue() + portCount));
	    	system.setR_PortUtilized(new Integer(system.getR_PortUtilized().intValue() + portUtilized));
	    	
	    } else {   // It's really one of the controllers, so note it separately.
	    	
	    	system.setR_PortCount(new Integer(portCount));
	    	system.setR_PortUtilized(new Integer(portUtilized));
	    }
	}

}
