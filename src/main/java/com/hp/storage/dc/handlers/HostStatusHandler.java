package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_PortController;

import java.util.Iterator;
import java.util.Set;

public class HostStatusHandler extends OperationalStatusValueHandler
{

	/**
	 * Method to get the operational status values we need to save
	 * @param cs Computer system object for the host
	 */
	protected void updateStatusValues(CIM_ComputerSystem cs) {
		
		cs.setR_OperationalStatus( convertArray(cs.getOperationalStatus()) );
		
		Set portContollers = cs.getPortControllers();
		
		for (Iterator it = portContollers.iterator(); it.hasNext(); ) {
			
			CIM_PortController pctrl = (CIM_PortController)it.next();
			pctrl.setR_OperationalStatus( convertArray(pctrl.getOperationalStatus()) );
			super.setPortStatuses(pctrl.getPorts());
			
		}
	}
	
}
