/*
 * Connects to a WBEM server with the CIM client library, finds storage arrays through their
 * registered profiles, and prints a capacity report for each array's storage volumes, storage
 * pools and disk drives. main takes host, port, namespace and credentials from the arguments or a
 * Gui dialog, then calls connect, findArrays, and doCapacity once for each index below
 * getArrayCount. connect stores the client in _cClient, which every later query reads, so it must
 * run first. findArrays fills vpArray, which doCapacity reads by index. Each do* method resets its
 * own totals in instance fields, its print* helper adds to them per item, and the method prints
 * the totals after its loop.
 */
import com.hp.storage.util.Gui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt16;
import org.snia.wbem.cim.UnsignedInt64;
import org.snia.wbem.client.CIMClient;

public class CapTest {

	/**
	 * Assigned by connect(String, boolean) and null until then; every query method dereferences it
	 * without a check.
	 */
	protected CIMClient _cClient = null;
	/**
	 * Built by the constructor with the http scheme; connect(String, boolean) builds its own
	 * namespace with the chosen scheme instead of reading this one.
	 */
	protected CIMNameSpace _cNameSpace;
	protected String _sNameSpace;
	private String _user;
	private String _pass;
	private String _port;
	private String _hostname;
	/**
	 * connect() overwrites this from the port before any attempt, so this initial value does not
	 * choose the first scheme.
	 */
	private boolean _bSSL = true;
	
	/**
	 * Holds CIMObjectPath entries filled by findArrays or findArraysByTopLevelCS; getArrayCount
	 * and doCapacity index into it.
	 */
	private Vector vpArray = new Vector();				// Vector of ArrayPaths
	/**
	 * Holds CIMInstance entries and is filled only by findArraysByTopLevelCS, which adds to both
	 * vectors together.
	 */
	private Vector voArray = new Vector();				// Vector of ArrayObjects
	
	/**
	 * Storage volume totals for one array: the count, the sum of BlockSize times NumberOfBlocks,
	 * the sum of SpaceConsumed, and the nominal size of volumes that have a SCSI protocol
	 * controller.
	 */
	private long _nSVCount=0;
	private long _nSVNomTotal=0;
	private long _nSVRawTotal=0;
	private long _nSVPresented=0;

	/**
	 * Count and sums of TotalManagedSpace and RemainingManagedSpace for pools whose Primordial
	 * property is false or missing.
	 */
	private long _nSPCount=0;
	private long _nSPTMS=0;
	private long _nSPRMS=0;
	
	/**
	 * The same count and sums for pools whose Primordial property is true.
	 */
	private long _nPrimSPCount=0;
	private long _nPrimSPTMS=0;
	private long _nPrimSPRMS=0;
	
	/**
	 * Count of disk media reported and the sum of their Capacity values.
	 */
	private long _nDDCount=0;
	private long _nDDCapacity=0;
	
	/**
	 * Only stores the settings; no network traffic happens until connect() is called.
	 */
	public CapTest(String hst, String usr, String pas, String ns, String port) {
		_hostname = hst;
		_port = port;
		_sNameSpace = ns;
		_user = usr;
		_pass = pas;
		_cNameSpace = new CIMNameSpace("http://" + _hostname + ":" + port, ns);
	}
	
	/**
	 * Never throws; a failure is printed and ends the program with status 1. Port 5988 starts
	 * with plain HTTP and falls back to SSL once. Any other port starts with SSL and gets no retry.
	 */
	protected void connect() {
		if (_port.equals("5988")) {
			// Only the exact string "5988" selects plain HTTP first; a value such as "05988"
			// starts with SSL.
			_bSSL = false;
		} else {
			_bSSL = true;
		}
		try {
			connect(_sNameSpace, _bSSL);
		} catch (CIMException ce) {
			if (_bSSL) {
				System.out.println("EXCEPTION MAKING CONNECTION!!!!! ");
				ce.printStackTrace();
				System.exit(1);
			}
			/* try SSL if the plain connection failed */
			_bSSL = true;
			try {
				connect(_sNameSpace, _bSSL);
			} catch (CIMException ce2) {
				System.out.println("EXCEPTION MAKING CONNECTION!!!!! ");
				ce2.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	protected void connect(String sNameSpace, boolean bSSL) throws CIMException {
		String sProtocol = "http";
		if (bSSL) {
			sProtocol = "https";
		}
		CIMNameSpace cNameSpace =
			new CIMNameSpace(sProtocol + "://" + _hostname + ":" + _port, sNameSpace);
		try {
			System.out.println("Connect to " + _hostname + " in namespace " + sNameSpace + " with SSL=" + bSSL);
			// _cClient is assigned before the validating enumeration, so if validation fails it
			// still holds the unvalidated client, which the next attempt closes. If the
			// constructor throws, it keeps its previous value, null on first use.
			if (_cClient != null)
				_cClient.close();
			_cClient = new CIMClient(cNameSpace, _user, _pass, 2);
			/* try an enumeration to validate the client */
			_cClient.enumerateClassNames(new CIMObjectPath("CIM_ComputerSystem"), false);
		} catch (CIMException ce) {
			// Prints the error and rethrows so that connect() can decide between an SSL retry and
			// exiting.
			System.out.println("Exception connecting: ID=" + ce.getID()
					+ "; Msg=" + ce.getMessage());
			throw ce;
		}
	}
	
	/**
	 * Fills only vpArray, not voArray. A system that conforms to more than one matching profile is
	 * added once and reported once.
	 */
	protected void findArrays() {
		System.out.println("\nEnumerating instances of CIM_RegisteredProfile...\n");
        // Profiles that also appear as subprofiles have already been removed from this list.
        List lProfiles = getRegisteredProfiles(_cClient);
		for (int j=0; j < lProfiles.size(); j++) {
			CIMObjectPath pRegisteredProfile = (CIMObjectPath)lProfiles.get(j);
            // A non-null result means the profile name ends in "Array", so only array profiles
            // lead on to computer systems.
            String sRegisteredName = processProfile(_cClient, pRegisteredProfile);
        	if (sRegisteredName != null) {
				Enumeration eSystem = null;
				try {
					// Follows CIM_ElementConformsToProfile from the profile to CIM_ComputerSystem
					// names; a failure here skips only this profile and the loop goes on.
					eSystem = _cClient.associatorNames(pRegisteredProfile,
							"CIM_ElementConformsToProfile", "CIM_ComputerSystem",
							null, null);
				} catch (CIMException ce) {
					ce.printStackTrace();
					continue;
				}
				while (eSystem.hasMoreElements()) {
					CIMObjectPath pSystem = (CIMObjectPath) eSystem.nextElement();
					System.out.println("  " + pSystem.toString());
					
					// The namespace is printed for information only; later queries take the
					// namespace from the path itself.
					String sNameSpace = pSystem.getNameSpace();
					System.out.println("    NameSpace = " + sNameSpace);
					
					/* Add the ArrayPath to the tracking vector */
					if (!vpArray.contains(pSystem))
						vpArray.add(pSystem);
				}
        	}
		}
	}
	
	/**
	 * Returns CIM_RegisteredProfile names minus any equal to a CIM_RegisteredSubprofile name. If
	 * the profile enumeration fails an empty list is returned; if only the subprofile enumeration
	 * fails the error is printed and the unfiltered list is returned.
	 */
	protected List getRegisteredProfiles(CIMClient cc) {
		ArrayList alRegisteredProfile = new ArrayList();
		Enumeration eAllRegisteredProfiles = null;
		Enumeration eRegisteredSubProfiles = null;
		try {
			eAllRegisteredProfiles = cc.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredProfile"));
		} catch (CIMException ce) {
			ce.printStackTrace();
			return alRegisteredProfile;
		}
		try {
			eRegisteredSubProfiles = cc.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredSubprofile"));
		} catch (CIMException ce) {
			ce.printStackTrace();
		}
		if (eAllRegisteredProfiles != null) {
			while (eAllRegisteredProfiles.hasMoreElements()) {
				CIMObjectPath pRegisteredProfile = (CIMObjectPath)eAllRegisteredProfiles.nextElement();
				alRegisteredProfile.add(pRegisteredProfile);
			}
		}
		if (eRegisteredSubProfiles != null) {
			while (eRegisteredSubProfiles.hasMoreElements()) {
				CIMObjectPath pRegisteredSubProfile = (CIMObjectPath)eRegisteredSubProfiles.nextElement();
				// remove(Object) deletes only the first equal entry, so a profile listed twice
				// keeps one copy.
				if (alRegisteredProfile.contains(pRegisteredSubProfile)) {
					alRegisteredProfile.remove(pRegisteredSubProfile);
				}
			}
			return alRegisteredProfile;
		}
		return alRegisteredProfile;
	}
	
	/**
	 * Fetches the profile instance, prints its name and version properties, and returns the name
	 * only for array profiles.
	 */
	protected String processProfile(CIMClient cc, CIMObjectPath pProfile){
		CIMInstance oRegisteredProfile = null;
		try {
			oRegisteredProfile = cc.getInstance(pProfile, false, false, false, null);
		} catch (CIMException ce) {
			ce.printStackTrace();
			return null;
		}
		
		String sProviderVersion = getStringProperty(oRegisteredProfile, "ProviderVersion");
		String sHPVersion = getStringProperty(oRegisteredProfile, "HPVersion");
		String sRegisteredVersion = getStringProperty(oRegisteredProfile, "RegisteredVersion");
		String sRegisteredName = getStringProperty(oRegisteredProfile, "RegisteredName");
		
		System.out.println("Profile.RegisteredName=" + sRegisteredName);
		System.out.println("  Profile.RegisteredVersion=" + sRegisteredVersion);
		System.out.println("  ProviderVersion=" + sProviderVersion);
		System.out.println("  Profile.HPVersion=" + sHPVersion);
		// getStringProperty already trims, and its fallbacks "MISSING", "UNKNOWN" and "BADTYPE"
		// never end in "Array", so a profile lacking a string name yields null. "Storage Array"
		// matches; "Array Services" does not.
		if (sRegisteredName.trim().endsWith("Array")) {
			return sRegisteredName;
		} else {
			return null;
		}
	}
	
	/**
	 * Finds arrays a second way: each CIM_ComputerSystem that no other computer system contains
	 * through CIM_ComponentCS counts as top-level. Unlike findArrays it adds no duplicate check,
	 * and one CIMException ends the whole scan while keeping the arrays already added.
	 */
	protected void findArraysByTopLevelCS() {
		System.out.println("-- finding (top-level) arrays -->");
		try {
			System.out.println("  Enumerating instances of CIM_ComputerSystem...");
			Enumeration eComputerSystem = _cClient.enumerateInstanceNames(new CIMObjectPath("CIM_ComputerSystem"));
			while (eComputerSystem.hasMoreElements()) {
				CIMObjectPath pComputerSystem = (CIMObjectPath)eComputerSystem.nextElement();
				System.out.println("  " + pComputerSystem.toString());
				/* find out if this is a top level CS */
				Enumeration csTopEnum = _cClient.associatorNames(pComputerSystem,
						"CIM_ComponentCS", "CIM_ComputerSystem", null, "GroupComponent");
				if (!csTopEnum.hasMoreElements()) {
					/* If this is a top-level CS then add it to the Vector of Arrays */
					vpArray.add(pComputerSystem);
					CIMInstance oComputerSystem = _cClient.getInstance(pComputerSystem, false, false, false, null);
					voArray.add(oComputerSystem);
					System.out.println("  -- top level --");
				}
			}
		} catch (CIMException ce) {
			System.out.println("EXCEPTION ENUMERATING ComputerSystem!!!!! ");
			ce.printStackTrace();
		}
	}
	
	protected int getArrayCount() {
		return vpArray.size();
	}
	
	/**
	 * i must lie in 0 to getArrayCount() - 1, or elementAt throws. The three reports are
	 * independent because each resets its own totals before it starts.
	 */
	protected void doCapacity(int i) {
		CIMObjectPath pArray = (CIMObjectPath)vpArray.elementAt(i);
		doStorageVolume(pArray);
		doStoragePool(pArray);
		doDiskDrive(pArray);
	}
	
	protected void doStorageVolume(CIMObjectPath pArray) {
		// Resetting here keeps each array's summary line limited to its own volumes.
		_nSVCount = 0;
		_nSVNomTotal = 0;
		_nSVRawTotal = 0;
		_nSVPresented = 0;
		
		System.out.println("\nStorage Volumes");
		System.out.println("Elt.Nm  Name                Raw Size   DR PR RAID    Nom.Size        Prstd");
		System.out.println("--------------------------------------------------------------------------");
		try {
			// Volumes are found through CIM_SystemDevice with the volume in the PartComponent
			// role.
			Enumeration eStorageVolume = _cClient.associatorNames(
					pArray, "CIM_SystemDevice", "CIM_StorageVolume", null, "PartComponent");
			if (!eStorageVolume.hasMoreElements()) {
				System.out.println("**  NO associated StorageVolume found");
			}
			while (eStorageVolume.hasMoreElements()) {
				CIMObjectPath pStorageVolume = (CIMObjectPath)eStorageVolume.nextElement();
				CIMObjectPath pStorageSetting = null;
				CIMObjectPath pSCSIProtocolController = null;
				CIMObjectPath pAllocatedFromStoragePool = null;
				try {
					// If several settings are associated, the loop keeps the last one. A failure
					// of this query alone is tolerated and leaves pStorageSetting null, which
					// prints as "????".
					Enumeration eStorageSetting = _cClient.associatorNames(
							pStorageVolume, "CIM_ElementSettingData", "CIM_StorageSetting", null, null);
					if (!eStorageSetting.hasMoreElements()) {
						System.out.println("**  NO associated StorageSetting found");
					}
					while (eStorageSetting.hasMoreElements()) {
						pStorageSetting = (CIMObjectPath)eStorageSetting.nextElement();
					}
				} catch (CIMException ce) {
					System.out.println("** No ElementSettingData association found");
				}
				
				// Only the first controller is kept; any controller marks the volume as presented.
				// A CIMException here, unlike the settings query, falls to the outer catch and
				// stops the remaining volumes.
				Enumeration eSCSIProtocolController = _cClient.associatorNames(pStorageVolume, "CIM_ProtocolControllerForUnit", "CIM_SCSIProtocolController", null, null);
				if (!eSCSIProtocolController.hasMoreElements()) {
				}
				if (eSCSIProtocolController.hasMoreElements()) {
					pSCSIProtocolController = (CIMObjectPath)eSCSIProtocolController.nextElement();
				}
				
				// referenceNames returns the association instances rather than the pools; the
				// first one's SpaceConsumed becomes the volume's raw size.
				Enumeration eAllocatedFromStoragePool = _cClient.referenceNames(pStorageVolume, "CIM_AllocatedFromStoragePool", null);
				if (!eAllocatedFromStoragePool.hasMoreElements()) {
					System.out.println("**  NO AllocatedFromStoragePool association found");
				}
				if (eAllocatedFromStoragePool.hasMoreElements()) {
					pAllocatedFromStoragePool = (CIMObjectPath)eAllocatedFromStoragePool.nextElement();
				}
				printStorageVolume(pStorageVolume, pStorageSetting,
						pSCSIProtocolController, pAllocatedFromStoragePool);
			}
		} catch (CIMException ce) {
			System.out.println("***** EXCEPTION RETRIEVING STORAGE VOLUMES!!!!! ");
			ce.printStackTrace();
		}
		System.out.println("--------------------------------------------------------------------------");
		// Prints the count followed by raw, nominal and presented totals, each in bytes and in GB
		// via getGB.
		System.out.println("  " + _nSVCount + "     " + _nSVRawTotal +
				"(" + getGB(_nSVRawTotal) + "GB)  " + _nSVNomTotal + "(" + getGB(_nSVNomTotal) + "GB)  " + 
				_nSVPresented + "(" + getGB(_nSVPresented) + "GB)");
	}
	
	/**
	 * If fetching the volume, setting or allocation instance fails, the volume is neither printed
	 * nor counted in the totals.
	 */
	protected void printStorageVolume(CIMObjectPath pSV, CIMObjectPath pSS,
			CIMObjectPath pSPC, CIMObjectPath pAfSP) {
		
		CIMInstance oSV = null;
		CIMInstance oSS = null;
		CIMInstance oAfSP = null;
		
		try {
			oSV = _cClient.getInstance(pSV, false, false, false, null);
			if (pSS != null) {
				oSS = _cClient.getInstance(pSS, false, false, false, null);
			}
			if (pAfSP != null) {
				oAfSP = _cClient.getInstance(pAfSP, false, false, false, null);
			}
		} catch (CIMException ce) {
			ce.printStackTrace();
			return;
		}
		
		String sElementName = getStringProperty(oSV, "ElementName");
		String sName = getStringProperty(oSV, "Name");
		long nBlockSize = getLongProperty(oSV, "BlockSize");
		long nNumberOfBlocks = getLongProperty(oSV, "NumberOfBlocks");
		// For example BlockSize 512 and NumberOfBlocks 2097152 give 1073741824 bytes, which getGB
		// prints as 1.00.
		long nNominalSize = nBlockSize * nNumberOfBlocks;
		// Read as UnsignedInt16; a missing property or value prints a note and counts as 0.
		int nDataRedundancy = getIntProperty(oSV, "DataRedundancy");
		int nPackageRedundancy = getIntProperty(oSV, "PackageRedundancy");
		
		long nSpaceConsumed = 0;
		if (oAfSP != null) {
			nSpaceConsumed = getLongProperty(oAfSP, "SpaceConsumed");
		}
		String sRAIDName = "????";
		if (oSS != null) {
			sRAIDName = getStringProperty(oSS, "ElementName");
		}
		String sPresented = "";
		if (pSPC != null) {
			sPresented = "P";
		}
		
		System.out.println(sElementName + " " + sName + " " + nSpaceConsumed + 
				"(" + getGB(nSpaceConsumed) + "GB) " + nDataRedundancy + " " + nPackageRedundancy +
				" " + sRAIDName + " " + nNominalSize + "(" + getGB(nNominalSize) + "GB) " +
				sPresented);
		
		// The presented total gets the nominal size, not the consumed size, and only when a
		// controller path was found.
		_nSVCount += 1;
		_nSVNomTotal += nNominalSize;
		_nSVRawTotal += nSpaceConsumed;
		if (pSPC != null) {
			_nSVPresented += nNominalSize;
		}
	}
	
	/**
	 * Pools are those linked to the array by CIM_HostedStoragePool; primordial and other pools are
	 * totalled separately.
	 */
	protected void doStoragePool(CIMObjectPath pArray) {
		_nSPCount = 0;
		_nSPTMS = 0;
		_nSPRMS = 0;
		
		_nPrimSPCount = 0;
		_nPrimSPTMS = 0;
		_nPrimSPRMS = 0;
		
		System.out.println("\nStorage Pools");
		System.out.println("Name              Prim  TtlManagedSpace  RemManagedSpace");
		System.out.println("--------------------------------------------------------");
		
		try {
			Enumeration eStoragePool = _cClient.associatorNames(
					pArray, "CIM_HostedStoragePool", "CIM_StoragePool", null, null);
			if (!eStoragePool.hasMoreElements()) {
				System.out.println("**  NO associated StoragePool found");
			}
			while (eStoragePool.hasMoreElements()) {
				CIMObjectPath pStoragePool = (CIMObjectPath)eStoragePool.nextElement();
				printStoragePool(pStoragePool);
			}
			
		} catch (CIMException ce) {
			System.out.println("***** EXCEPTION RETRIEVING STORAGE POOLS!!!!! ");
			ce.printStackTrace();
		}
		System.out.println("---------------------------------------------------------");
		// The line labelled false gives non-primordial pools and the line labelled true gives
		// primordial ones.
		System.out.println(" " + _nSPCount + 
				" false " + _nSPTMS + "(" + getGB(_nSPTMS) + "GB)   " +
				_nSPRMS + "(" + getGB(_nSPRMS) + "GB)");
		System.out.println(" " + _nPrimSPCount +
				"  true " + _nPrimSPTMS + "(" + getGB(_nPrimSPTMS) + "GB)   " +
				_nPrimSPRMS + "(" + getGB(_nPrimSPRMS) + "GB)");
	}
	
	/**
	 * A failed getInstance skips the pool, so it is neither printed nor counted.
	 */
	protected void printStoragePool(CIMObjectPath pSP) {
		CIMInstance oSP = null;
		try {
			oSP = _cClient.getInstance(pSP, false, false, false, null);
		} catch (CIMException ce) {
			ce.printStackTrace();
			return;
		}
		
		String sElementName = getStringProperty(oSP, "ElementName");
		// A missing Primordial property or value reads as false, so such a pool goes into the
		// non-primordial totals.
		boolean bPrimordial = getBooleanProperty(oSP, "Primordial");
		long nTotalManagedSpace = getLongProperty(oSP, "TotalManagedSpace");
		long nRemainingManagedSpace = getLongProperty(oSP, "RemainingManagedSpace");
		System.out.println(sElementName + " " + bPrimordial + " " + 
				nTotalManagedSpace + "(" + getGB(nTotalManagedSpace) + "GB) " + 
				nRemainingManagedSpace + "(" + getGB(nRemainingManagedSpace) + "GB)");
		if (bPrimordial) {
			_nPrimSPCount += 1;
			_nPrimSPTMS += nTotalManagedSpace;
			_nPrimSPRMS += nRemainingManagedSpace;
		} else {
			_nSPCount += 1;
			_nSPTMS += nTotalManagedSpace;
			_nSPRMS += nRemainingManagedSpace;
		}
	}
	
	/**
	 * Walks DiskDrive to PhysicalPackage through CIM_Realizes, then to PhysicalMedia through
	 * CIM_PackagedComponent, reporting once per media. A drive reached through two packages or two
	 * media is counted twice.
	 */
	protected void doDiskDrive(CIMObjectPath pArray) {	
		_nDDCount = 0;
		_nDDCapacity = 0;
		System.out.println("\nDisk Drives");
		System.out.println("Element Name       Manufacturer     Model     SerialNumber  Capacity ");
		System.out.println("-----------------------------------------------------------------------");
		try {
			Enumeration eDiskDrive = _cClient.associatorNames(
					pArray, "CIM_SystemDevice", "CIM_DiskDrive", null, null);
			if (!eDiskDrive.hasMoreElements()) {
				System.out.println("**  NO associated DiskDrive found");
			}
			while (eDiskDrive.hasMoreElements()) {
				CIMObjectPath pDiskDrive = (CIMObjectPath)eDiskDrive.nextElement();
				
				Enumeration ePhysicalPackage = _cClient.associatorNames(
						pDiskDrive, "CIM_Realizes", "CIM_PhysicalPackage", null, null);
				if (!ePhysicalPackage.hasMoreElements()) {
					System.out.println("**  NO associated PhysicalPackage found");
				}
				while (ePhysicalPackage.hasMoreElements()) {
					CIMObjectPath pPhysicalPackage = (CIMObjectPath)ePhysicalPackage.nextElement();
					
					Enumeration ePhysicalMedia = _cClient.associatorNames(
							pPhysicalPackage, "CIM_PackagedComponent", "CIM_PhysicalMedia", null, null);
					if (!ePhysicalMedia.hasMoreElements()) {
						System.out.println("**  NO associated PhysicalMedia found");
					}
					while (ePhysicalMedia.hasMoreElements()) {
						CIMObjectPath pPhysicalMedia = (CIMObjectPath)ePhysicalMedia.nextElement();
						
						printDiskDrive(pDiskDrive, pPhysicalPackage, pPhysicalMedia);
					}
				}
			}
		} catch (CIMException ce) {
			System.out.println("***** EXCEPTION RETRIEVING DISK DRIVES!!!!! ");
			ce.printStackTrace();
		}
		System.out.println("------------------------------------------------------------------------");
		System.out.println("  " + _nDDCount + "                                " + _nDDCapacity +
				"(" + getGB(_nDDCapacity) + "GB)");
	}
	
	/**
	 * Every printed value, capacity included, comes from the PhysicalMedia instance; a failed
	 * fetch skips the media entirely.
	 */
	protected void printDiskDrive(CIMObjectPath pDD, CIMObjectPath pPP, CIMObjectPath pPM) {
		CIMInstance oPM = null;
		try {
			oPM = _cClient.getInstance(pPM, false, false, false, null);
		} catch (CIMException ce) {
			ce.printStackTrace();
			return;
		}
		
		String sElementName = getStringProperty(oPM, "ElementName");
		long nCapacity = getLongProperty(oPM, "Capacity");
		String sManufacturer = getStringProperty(oPM, "Manufacturer");
		String sModel = getStringProperty(oPM, "Model");
		String sSerialNumber = getStringProperty(oPM, "SerialNumber");
		System.out.println(sElementName + " " + sManufacturer + " " + sModel + " " + sSerialNumber
				+ " " + nCapacity + "(" + getGB(nCapacity) + "GB)");
		
		_nDDCount += 1;
		_nDDCapacity += nCapacity;
	}
	
	/******** testing methods only not used in report ******/
	protected void enumerateAllocatedFromStoragePool(CIMObjectPath pArray) {
		System.out.println("\nAllocatedFromStoragePool (enumerateInstanceNames)");
		System.out.println("Antecedent     Reference     SpaceConsumed");
		System.out.println("---------------------------------------------------------");
		try {
			// Enumerates the whole class in the array's namespace, so the result covers every pool
			// allocation there and not only this array's.
			CIMObjectPath pProto = new CIMObjectPath("CIM_AllocatedFromStoragePool");
			pProto.setNameSpace(pArray.getNameSpace());
			Enumeration eAfSP = _cClient.enumerateInstanceNames(pProto);
			if ((eAfSP == null) || (!eAfSP.hasMoreElements())) {
				System.out.println("No CIM_AllocatedFromStoragePool found!!!");
			}
			while (eAfSP.hasMoreElements()) {
				CIMObjectPath pAfSP = (CIMObjectPath)eAfSP.nextElement();
				printAfSP(pAfSP);
			}
		} catch (CIMException ce) {
			System.out.println("CIMException trying to enumerate AllocatedFromStoragePool");
			ce.printStackTrace();
		}
	}
	
	/**
	 * Antecedent and Dependent are read as reference properties; a missing or non-reference value
	 * yields null, which prints as "null".
	 */
	protected void printAfSP(CIMObjectPath pAfSP) {
		CIMInstance oAfSP = null;
		try {
			oAfSP = _cClient.getInstance(pAfSP, false, false, false, null);
		} catch (CIMException ce) {
			ce.printStackTrace();
			return;
		}
		
		long nSpaceConsumed = getLongProperty(oAfSP, "SpaceConsumed");
		CIMObjectPath pAntecedent = getPathProperty(oAfSP, "Antecedent");
		CIMObjectPath pDependent = getPathProperty(oAfSP, "Dependent");
		
		System.out.println("[" + pAntecedent + "] " + "[" + pDependent + "] " +
				nSpaceConsumed + "(" + getGB(nSpaceConsumed) + "GB)");
	}
	
	/**
	 * Asks for full instances in one enumeration, so printAfSP2 needs no getInstance call per
	 * association.
	 */
	protected void enumerateAllocatedFromStoragePool2(CIMObjectPath pArray) {
		System.out.println("\nAllocatedFromStoragePool (enumerateInstances)");
		System.out.println("Antecedent     Reference     SpaceConsumed");
		System.out.println("---------------------------------------------------------");
		try {
			CIMObjectPath pProto = new CIMObjectPath("CIM_AllocatedFromStoragePool");
			pProto.setNameSpace(pArray.getNameSpace());
			Enumeration eAfSP = _cClient.enumerateInstances(pProto, false, false, false, false, null);
			if ((eAfSP == null) || (!eAfSP.hasMoreElements())) {
				System.out.println("No CIM_AllocatedFromStoragePool found!!!");
			}
			while (eAfSP.hasMoreElements()) {
				CIMInstance oAfSP = (CIMInstance)eAfSP.nextElement();
				printAfSP2(oAfSP);
			}
		} catch (CIMException ce) {
			System.out.println("CIMException trying to enumerate AllocatedFromStoragePool");
			ce.printStackTrace();
		}
	}
	
	protected void printAfSP2(CIMInstance oAfSP) {
		long nSpaceConsumed = getLongProperty(oAfSP, "SpaceConsumed");
		CIMObjectPath pAntecedent = getPathProperty(oAfSP, "Antecedent");
		CIMObjectPath pDependent = getPathProperty(oAfSP, "Dependent");
		
		System.out.println("[" + pAntecedent + "] " + "[" + pDependent + "] " +
				nSpaceConsumed + "(" + getGB(nSpaceConsumed) + "GB)");
	}
	/********************************************************/

	/* GET PROPERTY HELPERS */
	private String getStringProperty(CIMInstance inst, String prop) {
		// Returns "MISSING" when the property is absent, "UNKNOWN" when its value is null, and
		// "BADTYPE" for a non-string type; string values come back trimmed.
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			return "MISSING";
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			return "UNKNOWN";
		}
		if (instVal.getType().getType() == CIMDataType.STRING) {
			return  ((String)instVal.getValue()).trim();
		}
		return  "BADTYPE";
	}
	
	/**
	 * Expects a hex string. Any NullPointerException from a missing property or value is caught,
	 * and a fixed fallback string is parsed instead.
	 */
	private byte[] getByteProperty(CIMInstance inst, String prop) {
		try {
			CIMProperty instProp = inst.getProperty(prop);
			CIMValue instVal = instProp.getValue();
			return getBytes((String)instVal.getValue());
		} catch (NullPointerException npe) {
			return getBytes("000000000000");
		}
	}

	/**
	 * A missing property or value prints a note and gives false; any value type other than Boolean
	 * throws ClassCastException.
	 */
	private boolean getBooleanProperty(CIMInstance inst, String prop) {
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			System.out.println("** Missing property for boolean " + prop);
			return false;
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			System.out.println("** Missing value for boolean " + prop);
			return false;
		}
		return ((Boolean)instVal.getValue()).booleanValue();
	}
	
	/**
	 * The value must be UnsignedInt16, or the cast throws ClassCastException; a missing property
	 * or value gives 0.
	 */
	private int getIntProperty(CIMInstance inst, String prop) {
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			System.out.println("** Missing property for int " + prop);
			return 0;
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			System.out.println("** Missing value for int " + prop);
			return 0;
		}
		return ((UnsignedInt16)instVal.getValue()).intValue();
	}
	
	/**
	 * The value must be UnsignedInt64; a missing property or value prints a note and gives 0,
	 * which adds nothing to the totals.
	 */
	private long getLongProperty(CIMInstance inst, String prop) {
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			System.out.println("** Missing property for long " + prop);
			return 0L;
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			System.out.println("** Missing value for long " + prop);
			return 0L;
		}
		return ((UnsignedInt64)instVal.getValue()).longValue();
	}
	
	private CIMObjectPath getPathProperty(CIMInstance inst, String prop) {
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			System.out.println("** Missing property for path " + prop);
			return null;
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			System.out.println("** Missing value for path " + prop);
			return null;
		}
		if (instVal.getType().getType() == CIMDataType.REFERENCE) {
			return ((CIMObjectPath)instVal.getValue());
		}
		return null;
	}
	
	/**
	 * Returns the raw Vector held by an array-valued property, or null when the property or value
	 * is missing.
	 */
	private Vector getVectorProperty(CIMInstance inst, String prop) {
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null) {
			System.out.println("** Missing property for Vector " + prop);
			return null;
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null) {
			System.out.println("** Missing value for Vector " + prop);
			return null;
		}
		return ((Vector)instVal.getValue());
	}
		
	/**
	 * Parses two hex digits per byte from the left, and a trailing single digit becomes a last
	 * byte of its own. For "A1F" the array has 2 bytes: 0xA1, which is -95 as a byte, and 0x0F.
	 * Non-hex characters make Integer.valueOf throw NumberFormatException.
	 */
	private byte[] getBytes(String name) {
		if (name == null) {
			byte[] retByte = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			return retByte;
		}
		byte[] retByteArray;
		if (name.length() % 2 == 0) {
			retByteArray = new byte[name.length() / 2];
		} else {
			retByteArray = new byte[name.length() / 2 + 1];
		}
		
		int idx = 0;
		String temp;
		while (name.length() > 0) {
			if (name.length() >= 2) {
				temp = name.substring(0, 2);
			} else {
				temp = name.substring(0, 1);
			}
			retByteArray[idx++] = Integer.valueOf(temp, 16).byteValue();
			if (name.length() >= 2) {
				name = name.substring(2);
			} else {
				name = name.substring(1);
			}
		}
		return retByteArray;
	}

	private String getGB(long value) {
		// Divides by 2^30, adds 0.005 and cuts the text after two decimals, which rounds half up.
		// 1610612736 gives 1.5, then 1.505, then "1.50". Results of 10^7 or more switch
		// Double.toString to exponent form, so the cut text is then no plain decimal.
		double f = value / 1073741824.0;
		String s = Double.toString(f + 0.005);
		return s.substring(0,s.indexOf(".")+3);
	}
	

	public static void displaySyntax() {
		System.out.println("Usage: CapTest <host> [<port> [<namespace> [<user> <passwd>]]]");
		System.out.println("       Defaults:  ...   5989 root administrator administrator");
	}
	
	public static void main(String args[]) {
		String host = "storage-host.example";
		String port = "5989";
		String namespace = "root";
		String user = "administrator";
		String password = "administrator";

		// With zero or one argument the Gui dialog supplies the settings; if it returns null or no
		// properties, args stay as they were and the defaults apply.
		if (args.length <= 1) {
			Gui g = new Gui();
			Properties p = null;
			if (args.length == 1) {
				p = g.getUserInput(args[0]);
			} else {
				p = g.getUserInput();
			}
			if (p != null && p.size() != 0) {
				// A key missing from the properties gives null, which still replaces the default
				// because args now has five entries.
				args = new String[5];
				args[0] = p.getProperty("ip");
				args[1] = p.getProperty("port");
				args[2] = p.getProperty("namespace");
				args[3] = p.getProperty("user");
				args[4] = p.getProperty("pass");
			}
		}
		
		// Arguments are positional, so a user can be given only together with a host, port and
		// namespace.
		if (args.length > 0)
			host = args[0];
		if (args.length > 1)
			port = args[1];
		if (args.length > 2)
			namespace = args[2];
		if (args.length > 3)
			user = args[3];
		if (args.length > 4)
			password = args[4];
		
		CapTest capTest = new CapTest(host, user, password, namespace, port);
		capTest.connect();
		capTest.findArrays();
		
		int n = capTest.getArrayCount();
		System.out.println("Array count = " + n);
		for (int i = 0; i < n; i++) {
			System.out.println("\nArray[" + i + "]");
			capTest.doCapacity(i);
		}
		
		// Exits with status 0 after all arrays, because failures during the reports are only
		// printed and never stop the run.
		System.exit(0);
	}

}
