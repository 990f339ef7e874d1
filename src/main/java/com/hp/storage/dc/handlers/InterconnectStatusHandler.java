package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;

public class InterconnectStatusHandler extends OperationalStatusValueHandler
{

	/**
	 * Method to get the operational status values we need to save
	 * @param cs Computer system object for the interconnect
	 */
	protected void updateStatusValues(CIM_ComputerSystem cs) {
		cs.setR_OperationalStatus( convertArray(cs.getOperationalStatus()) );
		super.setPortStatuses(cs.getPorts());
	}
	
}
