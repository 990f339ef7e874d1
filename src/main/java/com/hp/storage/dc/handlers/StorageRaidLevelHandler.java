package com.hp.storage.dc.handlers;

import com.hp.mx.core.persistence.databean.CIM_ComputerSystem;
import com.hp.mx.core.persistence.databean.CIM_StorageSetting;
import com.hp.mx.core.persistence.databean.CIM_StorageVolume;
import com.hp.storage.dc.DerivedPropertyHandler;
import com.hp.storage.dc.WbemTrace;

import java.util.Iterator;
import java.util.Set;

public class StorageRaidLevelHandler implements DerivedPropertyHandler
{
	private WbemTrace _tr = null;
	private static final String RAID0       = "RAID 0 *";
	private static final String RAID1       = "RAID 1 *";
	private static final String RAID5       = "RAID 5 *";
	private static final String RAID6       = "RAID 6 *";
	private static final String RAID15_51   = "RAID 15/51 *";
	private static final String UNKNOWN_RAID_LEVEL     = "Unknown *";

	
	public void mapDerivedProperties(Object dataStructure, WbemTrace tracer)
	{
		if(tracer == null)
			throw new IllegalArgumentException("StorageRaidLevelHandler::mapDerivedProperties(): WbemTrace object required");
		
		_tr = tracer;
		
		if(dataStructure == null) {
			_tr.error("StorageRaidLevelHandler::mapDerivedProperties(): Got a null data structure.");
			return;
		}
		
		if(dataStructure instanceof CIM_ComputerSystem)
		{
			_tr.finest("StorageRAIDLevelHandler::mapDerivedProeprties(): Got a CIM_ComputerSystem");
			
			CIM_ComputerSystem cs = (CIM_ComputerSystem)dataStructure;
			
			// Get all volumes for the Storage System
			
			Set volumes = cs.getStorageVolumes();
			
			Set settings = null;
			
			
			for (Iterator it = volumes.iterator(); it.hasNext(); ) { 
			 
				CIM_StorageVolume volume = (CIM_StorageVolume)it.next();
				settings = volume.getSettings();
				
				CIM_StorageSetting ss;
				
				Iterator it1 = settings.iterator();
				
				if (it1.hasNext()) {
					
					ss = (CIM_StorageSetting)it1.next();
					_tr.finest("StorageRAIDLevelHandler::mapDerivedProeprties(): Setting RAID level from provider");
					volume.setR_RaidLevel(ss.getElementName());
				} else { // There was no RAID setting, so we must calculate it ourselves.
					String result = calculateRAIDLevel(volume.getPackageRedundancy(), volume.getDataRedundancy());
					volume.setR_RaidLevel(result);
					_tr.finest("StorageRAIDLevelHandler::mapDerivedProeprties(): Must calculate RAID level");
				}
			}
		}
		
	}
	
	/** Method to calculate the RAID Level by looking at the package Redundancy and Data Redundancy properties.
	 *    Package Redundancy  Data Redundancy  RAIDLevel
	 *    0                     1              0
	 *    1                     1              5
	 *    1                     2              1
	 *    2                     1              6
	 *    2                     2              15/51
	 * @param pRedundancy 
	 * @param dRedundancy
	 * @return RAID level as a short descriptive string.
	 */
	private final String calculateRAIDLevel(short pRedundancy, short dRedundancy) {
	
		String result = UNKNOWN_RAID_LEVEL;

		switch (pRedundancy) {
		/* No redundancy, so it's some flavor of RAID 0. */
		case 0:
			if (dRedundancy == 1)
				result = RAID0;
			break;
		/* Package redundancy.  Data 1 is RAID 5, Data 2 is RAID 1, 
		 * but we can't distinguish RAID 1 from RAID 10. */
		case 1:
			if (dRedundancy == 1)
				result = RAID5;
			else if (dRedundancy == 2)
				result = RAID1;
			break;
		case 2:
			if (dRedundancy == 1)
				result = RAID6;
			else if (dRedundancy == 2)
				result = RAID15_51;
			break;
		default:
			result = UNKNOWN_RAID_LEVEL;
		};

		return result;
	}
	


}
