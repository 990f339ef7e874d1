/*
 * Fills the stored operational status strings for a storage system, each of its storage volumes,
 * each controller and that controller's network ports. Every value uses convertArray's sorted,
 * de-duplicated comma list.
 */
package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_StorageVolume;

import java.util.Iterator;
import java.util.Set;

public class StorageStatusHandler extends OperationalStatusValueHandler
{

	/**
	 * Method to get the operational status values we need to save
	 * @param cs Computer system object for the storage
	 */
	protected void updateStatusValues(CIM_ComputerSystem cs) {
		
		cs.setR_OperationalStatus( convertArray(cs.getOperationalStatus()) );
		
		Set volumes = cs.getStorageVolumes();
		
		// A null volume set is skipped, so no volume gets a status.
		if (volumes != null) {
			for (Iterator vi = volumes.iterator(); vi.hasNext(); ) {
				CIM_StorageVolume vol = (CIM_StorageVolume)vi.next();
				vol.setR_OperationalStatus( convertArray(vol.getOperationalStatus()) );
			}
		}
		
		Set controllers = cs.getControllers();
		
		for (Iterator it = controllers.iterator(); it.hasNext(); ) {
			
			CIM_ComputerSystem c_cs = (CIM_ComputerSystem)it.next();
			c_cs.setR_OperationalStatus( convertArray(c_cs.getOperationalStatus()) );
			// Only the controllers' ports are visited here; ports attached directly to cs are not
			// updated.
			super.setPortStatuses(c_cs.getPorts());
		}
	}
	
}
