/*
 * Identifies storage devices reached through CIM object managers hosted on a node, using the SMI-S
 * registered profiles each manager advertises. identifyNode either only fixes up types and
 * subtypes left by the Storage Essentials connector, or walks every CIMOMMAO hosted by the node
 * and hands each one to identifyDevicesOnCIMOM. That method connects, keeps the supported
 * profiles, and for every managed element finds or creates an MxNode, sets its type, subtypes,
 * name and model, and links it to the manager with a CIMOMMRO and management URLs. Afterwards it
 * removes MROs on the same manager whose node's durable name was not seen in the scan. The static
 * log and the lazily loaded set of mergable product names are shared by all instances.
 */
package com.hp.storage.identification;

import com.hp.mx.core.controllers.DiscoveryController;
import com.hp.mx.core.controllers.MpoController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.DeviceUrl;
import com.hp.mx.core.nodemanager.DeviceUrlBuilderPreferredUrl;
import com.hp.mx.core.nodemanager.DeviceUrlType;
import com.hp.mx.core.nodemanager.MgmtProtoType_t;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidIPAddressException;
import com.hp.mx.core.nodemanager.MxInvalidNodeNameException;
import com.hp.mx.core.nodemanager.MxInvalidNodeOperationException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxNodeIsLockedException;
import com.hp.mx.core.nodemanager.MxNodeIsNotLockedException;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.nodemanager.NodeUrlManager;
import com.hp.mx.core.nodemanager.NodeUrlTypeManager;
import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.identification.BaseIdentifier;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.IdentifierCoordinator;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.core.wmiproxymanager.MpoCIMOMProfiles_t;
import com.hp.mx.core.wmiproxymanager.MxInvalidMpoException;
import com.hp.mx.core.wmiproxymanager.MxInvalidMpoOperationException;
import com.hp.mx.core.wmiproxymanager.MxUndefinedMpoException;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.wbemutil.CIMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMOMHandle;

public class SMIIdentification extends BaseIdentifier implements MpoCIMOMProfiles_t
{
	
	/** DebugSubsystem */
	private static DebugSubsystem log = null;
	/**
	 * Starts as the fully qualified class name and is cut to the simple name in the constructor
	 * for use as a log prefix.
	 */
	private String className = this.getClass().getName();
	
	/**
	 * Client attribute key that the device loop sets to "true" on every node it handles; on later
	 * runs its presence alone makes identifyNode add the SMI and storage subtypes.
	 */
	private static final String OURTAG = "SMIIdentificationTaggedThisNode";
	
	
	/**
	 * Stays null until the first isNameMergable call, which creates it and fills it with the
	 * trimmed lines of the MergableNames config file.
	 */
	private static HashSet possibleSNMPProductNames = null;
	
	public SMIIdentification() 
	{
		super();
		log = IdentifierCoordinator.myDebug;
		
		// For example "com.hp.storage.identification.SMIIdentification" becomes
		// "SMIIdentification"; a name without a dot is kept whole.
		int idx = className.lastIndexOf(".");
		if ( idx != -1 )
		{
			className = className.substring(idx+1);
		}
	}
	/**
	 * Always returns null, so this identifier never supplies a unique identifier of its own.
	 */
	public String getUniqueIdentifierFromSystem(MxNode deviceObject)
	{
		return null;
		
	}
	/**
	 * Writes its suggestions into stateObject rather than returning them; the only side effects on
	 * other nodes come from identifyDevicesOnCIMOM.
	 */
	public void identifyNode(MxNode deviceObject, 
			DeviceIdentificationData stateObject )
	{
		String methodName = className + ":identifyNode ";
	
		// The property defaults to "false", so a missing setting means normal CIMOM scanning; only
		// the exact string "true" switches to the connector branch.
		if ( "true".equals(GlobalSettings.getProperty("StorageEssentialsConnectorInstalled", "false")) )
		{
			// The SE subtype is re-added on every run unless StorageEssentialsDontFixupSESubtype
			// is "true".
			if ( deviceObject.getClientAttribute("SEID") != null 
					&& !"true".equals(GlobalSettings.getProperty("StorageEssentialsDontFixupSESubtype", "false")))
			{
				log.fine("SMIIdentification - Found SEID tagged node, ensuring SE subtype persists.");
				stateObject.addSubType(NodeSubTypeMapper.STORAGE_ESSENTIALS_SUBTYPE.toString());
			}
			
			String seType = deviceObject.getClientAttribute("SEType");
			if ( seType != null 
					&& !"true".equals(GlobalSettings.getProperty("StorageEssentialsDontFixupTypes", "false")) )
			{
				// Fixup the types that were set by SE
				String type = null;
				String subtype = NodeSubTypeMapper.STORAGE_SUBTYPE.toString();
				// Priority 5 matches the other type suggestions in this class, and the subtype is
				// always the storage subtype whatever SEType maps to.
				int priority = 5;
				
				// Only the four exact, case-sensitive values map to a type; anything else leaves
				// type null and nothing is suggested.
				if ( "Server".equals(seType) )
					type = "Server";
				else if ( "Storage".equals(seType) )
					type = "Storage";
				else if ( "Switch".equals(seType) )
					type = "Switch";
				else if ( "TapeLibrary".equals(seType) )
					type = "TapeLibrary";
				
				// only suggest a type if seType was one we know
				if ( type != null )
				{
					log.fine("SMIIdentification - Found SEType tagged node, suggesting system type {0} and subtype {1}", new Object[]{type, subtype});
					stateObject.addIdStateInfo(type, subtype, null, priority, true);
				}
			}
			
			// Returns whether or not any fixup applied, so no CIMOM is contacted while the
			// connector setting is "true".
			log.fine("SMIIdentification - identification disabled since SE connector is installed.");
			return;
		}			
			
			
		if ( deviceObject == null )
		{
			throw new IllegalArgumentException("MxNode deviceObject can NOT BE NULL");
		}		
		
		log.fine(methodName + deviceObject.getNameString() + " " + stateObject);

		// An earlier run left the tag, so the subtypes are kept even if no CIMOM answers this
		// time.
		if ( deviceObject.getClientAttribute(OURTAG) != null )
		{
			// tagged by an earlier run of this identifier
			log.fine(methodName + " " + 
					deviceObject.getNameString() + " was found by us -- keep we'll set its subtypes");
			stateObject.addSubType(NodeSubTypeMapper.SMI_SUBTYPE.toString());
			stateObject.addSubType(NodeSubTypeMapper.STORAGE_SUBTYPE.toString());
		}
		
		log.fine(methodName + " should we set a subtype " + deviceObject.getGUID().getKey());
		try
		{
			// Get any CIMOMMAOs that are hosted by this Device.
			// These may be known CIMOM systems or other systems that this CIMOM
			// has discovered.
			MpoController  controllerNM = MpoController.getDefaultController();
			// Asks for the management access objects whose host is this node's GUID, in a fresh
			// transaction.
			List maoList =
				controllerNM.getListofManagementPathsHosted(
					new MxCoreTransaction(),deviceObject.getGUID());
			log.fine(methodName + " these are the MAOs on "
					+ deviceObject.getName().toString() + " " + maoList);
			
			// loop through the detected/proposed MAOs/CIMOMs
			for (Iterator i = maoList.iterator(); i.hasNext();)
			{
				// Each hosted path is cast to CIMOMMAO, so the list is expected to hold only CIM
				// object manager access points.
				CIMOMMAO hostedPath = (CIMOMMAO)i.next();

				String ip = hostedPath.getIPAddress();
				// Null or empty settings fall back to fixed defaults, e.g. an interop namespace of
				// "" becomes "root".
				String interoptNameSpace = setDefaultIfNeeded(hostedPath.getInteropNameSpace(),"root");
				String userName = setDefaultIfNeeded(hostedPath.getNodeCredential().getUsername(),"administrator");
				String password = setDefaultIfNeeded(hostedPath.getNodeCredential().getPassword(),"administrator");
				int port = hostedPath.getPortNumber();
				try
				{
					log.fine(methodName + ip + " " + interoptNameSpace + " " + port);
					// The port goes over as a decimal string, e.g. 5989 becomes "5989".
					this.identifyDevicesOnCIMOM(
						deviceObject, hostedPath, ip, Integer.toString(port,10),
						interoptNameSpace, userName,  password,stateObject);
				}
				catch (CIMException e)
				{
					// A CIMException from one manager is logged and the loop moves to the next
					// MAO; persistence and undefined-node exceptions end the whole scan through
					// the outer catches.
					log.error("Failed to communicate with CIMOM " + ip + " port: " + port + " ID " + e.getID());
				}
			} // end of loop through MAOs (aka CIMOMs)
		}// end try scan
		catch (MxObjectPersistenceException e)
		{
			//These should not happen.
			log.panic(e);
		}
		catch (MxUndefinedNodeException e)
		{
			//These should not happen.
			log.panic(e);
		}	 
	}
	/**
	 * Returns defaultThis for null or "" only; a string of spaces is kept as is, e.g. ("", "root")
	 * gives "root" but (" ", "root") gives " ".
	 */
	private String setDefaultIfNeeded(String setThis, String defaultThis)
	{
		if (setThis == null || setThis.equals(""))
		{
			setThis = defaultThis;
		}
		return setThis;
	}		
	/**
	 * Returns the durable names of the devices it processed, including ones whose node handling
	 * failed with an MxException, since the name is added after the catch.
	 */
	private List identifyDevicesOnCIMOM(MxNode deviceObject, CIMOMMAO hostedPath,
			String ip, String port, String interopNameSpace, String userName,
			String password, DeviceIdentificationData stateObject)
			throws CIMException, MxObjectPersistenceException, MxUndefinedNodeException
	{
		String methodName = className + ":identifyDevicesOnCIMOM ";
		DiscoveryController discoveryController = DiscoveryController.getDefaultController();
		log.fine(methodName + " -- next block.. connecting");
		MxNodeController mnc = MxNodeController.getDefaultController();
		
		List rtn = new LinkedList();
		ArrayList[] managementURLS = null;
		boolean ssl = true;
		// SSL is used only when the protocol equals "https" ignoring case; "HTTP" or any other
		// value gives a plain connection.
		if ( ! hostedPath.getProtocol().equalsIgnoreCase("https"))
		{
			ssl = false;
		}
		
		CIMOMHandle client = CIMUtil.connect(ip, port, interopNameSpace,
				userName, password,ssl);
		log.fine(methodName + "Grabbing registeredProfiles");
		List profiles = null;
		try
		{
			// A failure to read registered profiles becomes an empty list, so no device is
			// processed and the cleanup below runs with an empty set of durable names, removing
			// every supported non-HBA MRO on this manager.
			profiles = CIMUtil.getRegisteredProfiles(client);
		}
		catch ( CIMException e )
		{
			log.fine(methodName + "There are no profiles available on " + ip
					+ " " + port);
			profiles = new LinkedList();
		}
		log.fine(methodName + "Profiles supported by this CIMOM: " + profiles);
		// The same list object is filtered against CIMUtil.SUPPORTED_SMI_PROFILES and then
		// iterated, so only supported profiles reach the device loop.
		CIMUtil.filterProfiles(client, profiles, CIMUtil.SUPPORTED_SMI_PROFILES);
		if (profiles.size() == 0)
		{
			log.fine("None of the profiles were interesting to me");
		}
		// Collects the Name of every device instance read across all profiles of this manager; it
		// decides which MROs survive the cleanup.
		HashSet durableNames = new HashSet();
		for (Iterator iProfiles = profiles.iterator(); iProfiles.hasNext();)
		{
			CIMObjectPath profile = (CIMObjectPath) iProfiles.next();
			// Fetch the profiles info.
			CIMInstance profileInstance = client.getInstance(profile, false,
					false, false, null);
			// A profile whose instance cannot be read is skipped, contributing no devices or
			// durable names.
			if (profileInstance == null)
			{
				log.error(methodName + "Failed to retrieve a profile instance");
				continue;
			}
			String profileName = profileInstance.getProperty("RegisteredName")
					.getValue().toString();
			String profileVersion = 
						profileInstance.getProperty("RegisteredVersion")
						.getValue().toString();
			// Returns a list of devicePaths.
			// Each of which represents a device managed by this MPO.
			boolean isHba = false;
			// The check is a case-sensitive substring test, e.g. "FC HBA" matches but "fc hba"
			// does not; the flag also changes how getManagedElements collects devices.
			if (profileName.indexOf("FC HBA") != -1)
			{
				isHba = true;
			}
			else isHba = false;
			

			List devices = CIMUtil.getManagedElements(client, profile, isHba);
			log.fine(methodName + "Found these top level systems " + devices + " on profile "
					+ profile.getObjectName());
			for (Iterator iDevices = devices.iterator(); iDevices.hasNext();)
			{
				String prodName = null;
				CIMObjectPath devicePath = (CIMObjectPath) iDevices.next();
				// Fetch device info.
				CIMInstance devInst = client.getInstance(devicePath, false,
						false, false, null);
				// A device path without an instance adds no durable name, so an MRO pointing at it
				// can be deleted below.
				if (devInst == null)
				{
					log.warning(devicePath
							+ " did not have a device instance associated with it.");
				}
				else
				{
					String elementName = 
						(String) CIMUtil.getValue(devInst, "ElementName");
					String durableName = (String) CIMUtil.getValue(devInst,
							"Name");
					// Added before any node work, so the MRO for this device is kept in cleanup
					// even if the node handling below throws.
					durableNames.add(durableName);
					// ElementName falls back to Name, then spaces become underscores, e.g. "Array
					// A 1" becomes "Array_A_1".
					if (elementName == null)
					{
						elementName = durableName;				
					}
					elementName = stripSpaces(elementName);
					log.warning(methodName + "ElementName and DurableName "
												+ elementName + " "
												+ durableName);						

						
						
					MxNode node = null;
					MxCoreTransaction tx = new MxCoreTransaction();
					boolean brandNewMxNode = false;
					try
					{
						// An HBA is treated as part of the scanned node itself: no separate node,
						// product lookup or rename, just Server type suggestions with the SMI and
						// storage subtypes at priority 5.
						if (isHba)
						{
							node = deviceObject;
							String type = "Server";
							log.fine("Setting type and subtype on: "
									+ elementName + " "
									+ "BTW it is an HBA provider");
							stateObject.addIdStateInfo(type, 
									NodeSubTypeMapper.SMI_SUBTYPE.toString(), null, 5,true);
							
							stateObject.addIdStateInfo(type, 
									NodeSubTypeMapper.STORAGE_SUBTYPE.toString(), null, 5,true);
						}
						else
						{
							// The product name comes from the first CIM_Product reached through
							// the first physical package; when that chain is missing prodName
							// stays null.
							CIMInstance ciProd = getProduct(client, devicePath);
							
							if (ciProd != null)
							{
								prodName = ciProd.getProperty("Name")
										.getValue().toString();
							}
							else
							{
								log.finer(methodName
										+ "Failed to get ProductName");
							}
							// need a node to put a path on
							node = getOrNull(mnc, durableName, tx,profileName.toUpperCase(),elementName,prodName);
							
							// Null means neither a name match for a mergable device nor a durable
							// name match was found; the new node is not stored until
							// addNodeToCache runs further down.
							if (node == null)
							{
								brandNewMxNode = true;
								node = new MxNode();
								node.setDurableName(durableName);
								log.fine(methodName + "Created an mxnode! "
										+ elementName + " " + "uid: "
										+ durableName);
							}
							
							// Non-mergable names get a numeric suffix until no other node has that name.
							// For example "Array_A" becomes "Array_A-1" if "Array_A" is taken.
							if ( ! isNameMergable(profileName, prodName) )
							{
								log.fine(methodName + " " + elementName 
										 + " is not mergable, so making name unique" );
								// Mergable devices skip this so they can keep the exact name of an
								// existing node they were merged with.
								elementName = makeNameUnique(durableName,elementName);
							}
							
							// Only switch, array and storage library profiles change the type;
							// other profiles leave whatever type the node already had.
							setType(profileName, node);
							setSMIAndStorageSubType(node);
							// An existing node is renamed through renameNode, which gets the old
							// and new state; a new node is only named in memory because it is not
							// stored yet.
							if (!node.getNameString().equals(elementName))
							{
								if (!brandNewMxNode)
								{
									log.fine(methodName
											+ " Named Changed from "
											+ node.getNameString()
											+ " to "
											+ elementName);
									// The clone must be taken before setDeviceName so that orig
									// still carries the previous name.
									MxNode orig = (MxNode) node
											.clone();
									node.setDeviceName(elementName);
									mnc.renameNode(tx, orig, node);
								}
								else
								{
									node.setDeviceName(elementName);
								}
							}
							// Every non-HBA device found adds the same Server suggestion for the
							// scanned host node, without a subtype.
							stateObject.addIdStateInfo("Server", null,null,5);
						}
						// WBEM protocol support is added in both branches, including to the
						// scanned node for HBAs.
						node.addProtocolSupport(MgmtProtoType_t.WBEM_PROTO, "1.0");
						
						managementURLS = getManagementURLS(devicePath, client);
						// Model is written only for new nodes or non-mergable names, so a node
						// merged by name keeps its existing model.
						if ( ( brandNewMxNode || !isNameMergable(profileName, prodName) ))
						{
							if ( prodName != null )
								node.setModel(prodName);
						}
						try
						{
							// Only nodes that already exist are modified here; new nodes are
							// stored later by addNodeToCache and identifyASystem.
							if (isHba || !brandNewMxNode)
							{
								log.fine(methodName + "Modifying "
										+ elementName);
								mnc.modifyNode(tx, node, false);
							}
						}
						catch (MxInvalidTransactionException e)
						{
							log.panic(e);
						}
						catch (MxObjectPersistenceException e)
						{
							log.panic(e);
						}
						catch (MxDuplicateNodeException e)
						{
							log.panic(e);
						}
						catch (MxNodeIsNotLockedException e)
						{
							log.panic(e);
						}
						catch (MxInvalidNodeOperationException e)
						{
							log.panic(e);
						}
						CIMOMMRO mro = null;
						try
						{
							// A null result means an equivalent MRO already exists, and isInList
							// may have refreshed its credentials.
							mro = createMROIfNeeded(devicePath, hostedPath,
									profileName,profileVersion, node);
						}
						catch (MxObjectPersistenceException e)
						{
							log.panic(e);
						}
						catch (MxUndefinedNodeException e)
						{
							log.panic(e);
						}
						// A fresh transaction is used for storing the node or the MRO.
						tx = new MxCoreTransaction();
						// For a new node the order is: cache it (with a -N suffix on clash), point
						// the MRO at its GUID, queue the MRO, mark it pending, set its URLs, then
						// start identification.
						if (brandNewMxNode && !isHba)
						{
							log.finer(methodName + "MxNode is new and Not an HBA so add the MRO to t "
									+ node);
							addNodeToCache(node, profileName, prodName,elementName);
							
							mro.setNodeGUID(node.getGUID());
							
							node.addObjectToDeviceAddQueue(mro);
							
							node.setDevicePending();
							setPreferredManagementURL(node, managementURLS);
							discoveryController.identifyASystem(tx, node,true);
						}
						else
						{
							// For existing nodes and HBAs, a new MRO is added directly; an
							// existing equivalent one (null) is left alone.
							if (mro != null)
							{
								MpoController.getDefaultController()
										.addMpo(tx, mro);
							}
						}
						// Tags the in-memory node, so identifyNode recognises it on later runs.
						node.setClientAttribute(OURTAG,"true");
					}
					catch (MxException e)
					{
						log.panic(e);
					}
					rtn.add(durableName);
					// Existing non-HBA nodes get their URLs here, after the try; new nodes already
					// got them before identifyASystem.
					if ( ! brandNewMxNode && !isHba && node != null)
						setPreferredManagementURL(node, managementURLS);
				}
			}
		}
		
		// possible deletion of MROs
		List mrosFromThisProxy = MpoController.getDefaultController().getListofManagementPathsManaged(new MxCoreTransaction(), deviceObject.getGUID());
		
		// The cleanup considers MROs managed through this node, then narrows them to supported
		// profiles and to this MAO.
		log.fine(methodName + "Found this many existing MROS " + mrosFromThisProxy.size() + ":" + mrosFromThisProxy);
		log.fine(methodName + "Found these Durable Names " + durableNames.size() + ":" + durableNames);
		// MROs carrying none of the supported profiles are dropped first, so they are never
		// deleted by this scan.
		mrosFromThisProxy = filterOtherPeoplesMROs(mrosFromThisProxy);
		
		for (Iterator i = mrosFromThisProxy.iterator();i.hasNext();)
		{
			CIMOMMRO mro = (CIMOMMRO)i.next();
			// is it out our CIMOM?
			if ( mro.getMao().equals(hostedPath))
			{
				// An MRO is treated as HBA when any of its profile names contains "HBA", and such
				// MROs are never deleted here.
				if (! contains(mro.getProfileList(),"HBA"))
				{
					// Referenced node key?
					int nodeKey = mro.getNodeKey();
					MxNode managedNode = null;
					try
					{
						// Loads the node the MRO points at so its durable name can be checked
						// against this scan.
						managedNode = MxNodeController.getDefaultController().getNodeByKey(nodeKey);
					}
					catch (MxUndefinedNodeException e)
					{
						// this should not happen
						log.panic(e);
					} catch (MxObjectPersistenceException e)
					{
						// this should not happen
						log.panic(e);
					}
					// that node does not reference any durable names we got during our scan
					if ( ! durableNames.contains(managedNode.getDurableName())) {
						// Delete this  MRO
						try {
							log.fine(methodName + "Deleting MRO between "
									+ deviceObject.getNameString() + " and "
									+ managedNode.getNameString());
							log.fine("\t because " + managedNode.getDurableName() + " was not in our found list");
							log.fine("\t BTW it has a namespace of " + mro.getNameSpace());
							// Removes the MRO in its own transaction, passing false as the last
							// argument.
							MpoController.getDefaultController().removeMpo(new MxCoreTransaction(), mro, false);
						} catch (MxUndefinedMpoException e) {
							// this should not happen
							log.panic(e);
						} catch (MxInvalidTransactionException e) {
							// this should not happen
							log.panic(e);
						} catch (MxInvalidMpoOperationException e) {
							// this should not happen
							log.panic(e);
						}
					}
				}
				else // HBA MROs are never deleted
				{
					// HBA MROs point at the scanned node itself, whose durable name is not one of
					// the device Names collected.
					log.fine(methodName + "We don't delete HBA MROS their durable names won't match");
				}
			}
			else //not our CIMOM
			{
				// MROs from other managers hosted on the same node are left for their own scan.
				log.fine(methodName + " We won't delete " + mro + " because it is on a different CIMOM");
			}
		}	
		return rtn;
	}
	/**
	 * Keeps an MRO when any of its profile names is an exact member of
	 * CIMUtil.SUPPORTED_SMI_PROFILES, preserving the input order.
	 */
	private List filterOtherPeoplesMROs(List mrosFromThisProxy)
	{
		String methodName = className + ":filterOtherPeoplesMROs ";
		List rtn = new LinkedList();
		log.finest(methodName + "We are going to filter out any profiles not in this list " + CIMUtil.SUPPORTED_SMI_PROFILES);
		for (Iterator i = mrosFromThisProxy.iterator();i.hasNext();)
		{
			CIMOMMRO mro = (CIMOMMRO)i.next();
			List profiles = mro.getProfileList();
			boolean keptOne = false;
			// The keptOne condition ends the inner loop at the first match, so each MRO is added
			// at most once even with several supported profiles.
			for ( Iterator iProfiles = profiles.iterator(); iProfiles.hasNext() && !keptOne; )
			{
				String profile = (String)iProfiles.next();
				if (CIMUtil.SUPPORTED_SMI_PROFILES.contains(profile))
				{
					log.finest(methodName + profile  + " We support this profile");
					rtn.add(mro);
					keptOne = true; // once we've found one, break out of this loop
				}
				else
				{
					log.finest(methodName + profile + " This profile we do not like ");
				}
			}
			
		}
		return rtn;
	}
	/**
	 * Returns true when any element contains value as a substring, e.g. ["FC HBA 1.0"] with "HBA"
	 * is true; an empty list gives false.
	 */
	private boolean contains(List list, String value)
	{
		for ( Iterator i = list.iterator(); i.hasNext();)
		{
			String s = (String)i.next();
			if (contains(s,value))
			return true;
		}
		
		return false;
	}
	/**
	 * Retries adding the node until no MxDuplicateNodeException occurs, with no upper bound on
	 * attempts; other exceptions propagate to the caller.
	 */
	private void addNodeToCache(MxNode node, String profileName, String prodName,String elementName) throws MxInvalidTransactionException,
					MxObjectPersistenceException, MxInvalidNodeNameException,
					MxInvalidIPAddressException
	{
		boolean duplicate = true;
		int attempt = 0;
		while ( duplicate )
		{
			try {
				MxNodeController.getDefaultControllerNoEx().addNodeToCacheForDiscovery(new MxCoreTransaction(),node);
				duplicate = false;
			} catch (MxDuplicateNodeException mxe)
			{
				if ( isNameMergable(profileName, prodName))
				{
					// Being mergable only adds an error log here; the node is still renamed with a
					// suffix.
					log.error("oh oh... someone else has this in the cache already.. so we can't merge with them?");
				}// is mergable
				attempt++;
				// The suffix is always built from elementName, so attempts produce "X-1", "X-2",
				// not "X-1-2".
				node.setDeviceName(elementName+"-"+attempt);
				duplicate = true;
			}
		}
		
	}
	/**
	 * Substring tests on the upper-cased name, first match wins: "Switch" gives Switch, "Array"
	 * gives Storage, "Storage Library" gives TapeLibrary, and a name with both SWITCH and ARRAY
	 * gives Switch.
	 */
	private void setType(String profileName, MxNode mx)
	{
		profileName = profileName.toUpperCase();
		if (profileName.indexOf("SWITCH") != -1)
		{
			mx.setDeviceType("Switch");
		}
		else if (profileName.indexOf("ARRAY") != -1)
		{
			mx.setDeviceType("Storage");
		}
		else if (profileName.indexOf("STORAGE LIBRARY") != -1)
		{
			mx.setDeviceType("TapeLibrary");
		}
	}

	/**
	 * Adds the subtypes to the node itself, unlike the HBA path, which suggests them through
	 * stateObject.
	 */
	private void setSMIAndStorageSubType(MxNode mx)
	{
		mx.addDeviceSubType(NodeSubTypeMapper.SMI_SUBTYPE.toString());
		mx.addDeviceSubType(NodeSubTypeMapper.STORAGE_SUBTYPE.toString());
	}



	/**
	 * Follows the computer system to its first CIM_PhysicalPackage, then to that package's first
	 * CIM_Product; further packages or products are ignored, and null is returned when either step
	 * finds nothing.
	 */
	private CIMInstance getProduct(
		CIMOMHandle ch,CIMObjectPath copCS) throws CIMException
	{
		// Get physical packages.
		// Returns the physical packages on this computer system.
		Enumeration eCsp 
		= 
			CIMUtil.associatorNames(
				ch,copCS,"CIM_ComputerSystemPackage","CIM_PhysicalPackage",
		                          null,null);
	
		if (eCsp.hasMoreElements())
		{
			CIMObjectPath copCsp = (CIMObjectPath)eCsp.nextElement();
			Enumeration ePpc = 
				ch.associators(
						copCsp,"CIM_ProductPhysicalComponent",
						"CIM_Product",null,null,false,false,null);
			if (ePpc.hasMoreElements())
			{
				return (CIMInstance)ePpc.nextElement();
			}
		}
		return null;
		
	}


	/**
	 * Keeps the current name when the node with this durable name already has it. Otherwise it
	 * probes names with "-1", "-2" and so on appended until no other node answers to one.
	 */
	private synchronized String makeNameUnique(String durableName,
			String elementName) 
		throws MxObjectPersistenceException, MxNodeIsLockedException, MxInvalidTransactionException
	{
		String nameToTest = null;
		
		//If this node exists...
		MxNode mxNode = mxNodeExistsByDurableName(durableName);
		if (mxNode != null && mxNode.getName().toString().equals(elementName))
		{
			//...and already has this name, keep it
			return mxNode.getName().toString();
		}
		
		// make elementName unique, then get added to the cache
		boolean validNameYet = false;
		int id = 0;
		nameToTest = elementName;
		while (!validNameYet)
		{
			mxNode = mxNodeExistsByName(nameToTest);
			// A name held by a node with the same durable name counts as free, so rescanning a
			// device does not keep adding suffixes.
			if (mxNode == null || durableName.equals(mxNode.getDurableName()))
			{
				validNameYet = true;
			}
			else
			{
				id++;
				nameToTest = elementName + "-" + id;
			}
		}
		return nameToTest;
	}
	/**
	 * Returns null only for MxUndefinedNodeException; persistence, lock and transaction errors
	 * propagate.
	 */
	private MxNode mxNodeExistsByDurableName(String durableName)
			throws MxObjectPersistenceException, MxNodeIsLockedException, MxInvalidTransactionException
	{
		MxCoreTransaction tx = new MxCoreTransaction();
		MxNodeController mnc = MxNodeController.getDefaultController();
		try
		{
			return mnc.getNodeByDurableName(tx,durableName,true);
		}
		catch (MxUndefinedNodeException e)
		{
		}
		return null;
	
	}

	/**
	 * Looks up by node or host name; an undefined node or an invalid name both give null.
	 */
	private MxNode mxNodeExistsByName(String name)
			throws MxObjectPersistenceException
	{
		
		MxNodeController mnc = MxNodeController.getDefaultController();
		try
		{
			return mnc.getNodeByNodeOrHostName(name);
		}
		catch (MxUndefinedNodeException e)
		{

		}
		catch (MxInvalidNodeNameException e)
		{

		}
		return null;
	}
	/**
	 * Builds a candidate MRO from the device path's namespace and string form, the MAO, the single
	 * profile and version, the node GUID and the MAO's credential, and returns null when an
	 * equivalent one already manages the node.
	 */
	private CIMOMMRO createMROIfNeeded(
			CIMObjectPath devicePath,
			CIMOMMAO hostedPath, String profileName, String profileVersion, 
			MxNode mx)
			throws MxObjectPersistenceException, MxUndefinedNodeException,
			MxInvalidMpoException, MxInvalidMpoOperationException,
			MxUndefinedMpoException, MxInvalidTransactionException
	{
		String methodName = className + ":findOrCreateMRO ";
		MxCoreTransaction tx = new MxCoreTransaction();
		//Has this node been MRO'd (monitored indirectly by this MAO)?
		List existingMros =  MpoController.getDefaultController().getListofManagementPathsManaging(tx, mx.getGUID());
		CIMOMMRO mro = new CIMOMMRO();
		mro.setNameSpace(devicePath.getNameSpace());
		mro.setMao(hostedPath);
		mro.addProfile(profileName);
		mro.setCimCSPath(devicePath.toString());
		mro.setVersion(profileVersion);
		MxGUID guid  = mx.getGUID(); 
		log.fine(methodName + "Setting profile to " + profileName);
		log.fine(methodName + "Setting CimCSPath to " + devicePath.toString());
		log.fine(methodName + "Setting MRNodeGUID to " + guid);
		mro.setNodeGUID(guid);
		mro.setNodeCredential(hostedPath.getNodeCredential());

		if (isInList(existingMros,mro))
		{
			return null;

		}
		return mro;
	}
	/**
	 * Stops at the first equivalent MRO; if its credential differs it is replaced by the MAO's
	 * credential and saved with modifyMpo, so changed manager credentials reach existing MROs.
	 */
	private boolean isInList(List existingMros, CIMOMMRO mro) throws MxObjectPersistenceException, MxUndefinedNodeException, MxInvalidMpoException, MxInvalidMpoOperationException, MxInvalidTransactionException, MxUndefinedMpoException
	{
		String methodName = className + ":isInList ";
		log.finest(methodName + "Is this: " + getString(mro) + " equal (size) " + existingMros.size() + "\n");
		for (Iterator iExistingMros = existingMros.iterator(); iExistingMros.hasNext();)
		{
			CIMOMMRO eMro = (CIMOMMRO) iExistingMros.next();

			if (eMro.isEquivalent(mro))
			{
				log.finest(methodName + "\t" + getString(eMro) + "\n\t yes the same");
				if (!mro.getNodeCredential().equals(eMro.getNodeCredential()))
				{
					eMro.setNodeCredential(mro.getNodeCredential());
					MpoController.getDefaultController().modifyMpo(new MxCoreTransaction(), eMro);
				}
				return true;
			}
			log.finest(methodName + "\t" + getString(eMro) + "\n\t no different");
		}
		return false;
	}
	/**
	 * Formats an MRO's fields for the finest-level logs in isInList only.
	 */
	private String getString(CIMOMMRO mro)
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append(" getNameSpace: ").append(mro.getNameSpace());
		sb.append(" getCimCSPath: ").append(mro.getCimCSPath());
		sb.append(" getMao: ").append(mro.getMao());
		sb.append(" getNodeCredential: ").append(mro.getNodeCredential());
		sb.append(" getProfileList: ").append(mro.getProfileList());
		sb.append(" getVersion: ").append(mro.getVersion());
		return sb.toString();
	}
	/**
	 * Case-sensitive substring test, e.g. ("SWITCH PROFILE", "SWITCH") gives true.
	 */
	private boolean contains(String text, String part)
	{
		if (text.indexOf(part) != -1) {
			return true;
		}
		
		return false;
	}
	/**
	 * Reads config/identification/MergableNames relative to the working directory; each line is
	 * trimmed and added, blank lines becoming "". A missing file leaves the set empty, so no name
	 * is mergable.
	 */
	private static void loadMergableNames() throws IOException{
		File f = new File("config" + File.separator + "identification"+File.separator+"MergableNames");
		if (f.exists() ) 
		{
				try (BufferedReader br = new BufferedReader(new FileReader(f)))
				{
					for (String line = br.readLine(); line != null; line = br.readLine())
					{
						line = line.trim();
						// Relies on isNameMergable having created the set before calling this
						// method.
						possibleSNMPProductNames.add(line);
					}
				}
				catch (FileNotFoundException e)
				{
					log.panic(e);
				}
			
		}

	}
	/**
	 * For mergable devices an existing node with the same element name is adopted and given this
	 * durable name; otherwise the lookup is by durable name, with null when none exists.
	 */
	private MxNode getOrNull(MxNodeController mnc, String durableName, MxCoreTransaction tx, String profileName, String elementName, String prodName) throws MxObjectPersistenceException, MxInvalidTransactionException, MxNodeIsLockedException
	{
		boolean checkForNameMerge = false;
		MxNode rtn = null;
		checkForNameMerge = isNameMergable(profileName, prodName );
		if (checkForNameMerge)
		{
			log.error(prodName + " does one exist out there?  by the name of " + elementName);
			rtn = mxNodeExistsByName(elementName);
			log.error(prodName + " does one exist out there? " + (rtn != null));
			if ( rtn != null )
			{
				// Overwrites the durable name of the node found by name, so later scans find it by
				// durable name as well.
				rtn.setDurableName(durableName);
				return rtn;
			}
		}
		// default: try and see if this is already known
		try
		{
			rtn = mnc.getNodeByDurableName(tx,durableName,true);
		}
		catch (MxInvalidTransactionException e)
		{
			// Transaction and lock exceptions are rethrown unchanged; only an undefined node turns
			// into a null result.
			throw e;
		}
		catch (MxUndefinedNodeException e)
		{
			// that is not a problem we want null
			return null;
		}
		catch (MxNodeIsLockedException e)
		{
			throw e;
		}
		rtn.setDurableName(durableName);
		return rtn;
	}

	/**
	 * Synchronized so the set is created and loaded once across instances; it is assigned before
	 * loading, so a read failure leaves it partly filled and it is never reloaded.
	 */
	private synchronized boolean isNameMergable(String profileName, String prodName)
	{
		if (possibleSNMPProductNames == null){
			possibleSNMPProductNames = new HashSet();
			try
			{
				loadMergableNames();
			}
			catch (IOException e)
			{
				log.error("Error while reading mergable namelist: config/identifcation/MergableNames");
			}
		}
		boolean checkForNameMerge = false;
		profileName = profileName.toUpperCase();
		// Both conditions must hold: e.g. profile "Switch" with a prodName listed in the file
		// gives true, while "Array" gives false whatever the product; a null prodName gives false
		// because the file only adds strings.
		if ( (contains(profileName,"SWITCH")  || 
				contains(profileName,"LIBRARY")) &&
				possibleSNMPProductNames.contains(prodName) ){
					checkForNameMerge = true;
		}
		return 	checkForNameMerge;
	}
	private String stripSpaces(String elementName)
	{
		// Replaces only the space character; tabs and other whitespace stay.
		return elementName.replace(' ', '_');
	}
	/**
	 * Returns two parallel lists: index 0 holds the trimmed AccessInfo URLs and index 1 the
	 * matching captions, which may be null.
	 */
	private ArrayList[] getManagementURLS(CIMObjectPath devicePath, CIMOMHandle client) 
	{
		ArrayList[] urls = new ArrayList[2]; // URLs, captions
		urls[0] = new ArrayList();
		urls[1] = new ArrayList();
		String methodName = className + ":fetchAndSetURL ";
		log.finer(methodName  + "Looking for access points on " + devicePath);
		Enumeration eSAP = null;
		try
		{
			// When the association cannot be read, eSAP stays null and both lists come back empty.
			eSAP = CIMUtil.associatorNames(client, devicePath,"CIM_SAPAvailableForElement","CIM_RemoteServiceAccessPoint", null, null);
		}
		catch ( CIMException e )
		{
			log.fine( methodName + "Error grabbing CIM_SAPAvailableForElement on " + devicePath.toString() + " " + e.getMessage() );
		}
		// add any URL
		String sAccessInfo = null;
		String sElementName = null;
		while ( eSAP != null && eSAP.hasMoreElements()){
			try {
				CIMObjectPath rsapCop = (CIMObjectPath)eSAP.nextElement();
				CIMInstance ciAccessInfo = client.getInstance(rsapCop,false,false,false,null);
				Object accessInfo = CIMUtil.getValue(ciAccessInfo,"AccessInfo");
				Object elementName = CIMUtil.getValue(ciAccessInfo,"ElementName");
				// Access points without AccessInfo are skipped; a CIMException on one access point
				// skips only that one.
				if ( accessInfo != null ) 	
				{
					sAccessInfo = accessInfo.toString().trim();
					sElementName = null;
					if (elementName != null)
						sElementName = elementName.toString().trim();
					urls[0].add(sAccessInfo);
					urls[1].add(sElementName);
					log.fine(methodName + "Found this URL: " + sAccessInfo + " use to launch " + sElementName );
				}
				else
				{
					log.warning( methodName + "accessInfo is null for devicePath " + devicePath);
				}
			} catch (CIMException e) {
				log.finer( methodName + "Failed to get SAPAvailableForElement association");
			}
		} // while has more elments down here on our urlPutting
		return urls;
	}
	/**
	 * Synchronized on the class object, so URL types are looked up and registered by one thread at
	 * a time across all instances.
	 */
	private void setPreferredManagementURL(MxNode device, ArrayList[] urls)
	{
		synchronized(SMIIdentification.class)
		{
		String methodName = className + ":setPreferredManagementURL ";
		log.enter(methodName);
		for ( int urlNumber = 0; urlNumber < urls[0].size(); urlNumber++)
		{
			try
			{
			String url = (String) urls[0].get(urlNumber);
			String caption = (String) urls[1].get(urlNumber);
			log.fine(methodName + "Adding " + caption + " URL");
			DeviceUrlType urlType = null;
			// The type name joins the caption directly, e.g. caption "Web UI" gives "SMI-SWeb UI";
			// a null caption gives "SMI-Snull".
			String uniqueUrlName = "SMI-S" + caption;
			
			// A blank AccessInfo trims to "", so that slot takes the removal branch instead.
			if (url != null && url.length() > 0 ) // We have a new URL for this device
			{
				try {
					// A malformed URL is only logged and is still stored below.
					new URL(url);
				} catch (MalformedURLException mex) {
					log.error(methodName + " Device returned malformed URL: [" + url + "]");
	
				}
				urlType = NodeUrlTypeManager.getDefaultManager().getUrlTypeByName(uniqueUrlName);
				if (urlType == null )
				{
					log.fine(methodName + "URLType of " + uniqueUrlName + " did not exist");
					DebugOutput.log(log,5,methodName + "registering url type " + uniqueUrlName);
					urlType = NodeUrlTypeManager.getDefaultManager().registerUrlType(uniqueUrlName, 2, null, null, DeviceUrlBuilderPreferredUrl.class.getName(), null);
					urlType.setUrlLinkDisplay("en",caption);
					log.fine( methodName + "Registered a new url type for an SMI-S device: " + urlType.getUrlName());
				}
	
				// A URL is added only when the device has none of this type; an existing one keeps
				// its old value even if the URL changed.
				DeviceUrl ur = NodeUrlManager.getDefaultManager().getDeviceUrl(device.getDeviceKey(),urlType);
				if (ur == null )
				{
					//URL has not been entered
					ur = new DeviceUrl(device.getDeviceKey(), urlType, url);
					log.fine(methodName + "Adding device URL for node: " + device.getDeviceKey() + " - [" + url + "]");
					log.fine(methodName + "with a description of " + ur.getUrlDescription());
					NodeUrlManager.getDefaultManager().addDeviceUrl(ur);
				} 
				else 
				{
					log.fine(methodName + "Device already has the DeviceURL defiend");
				}
			} 
			else 
			{
				
				// No URL in that slot should exist, delete it if necessary
			
				urlType = NodeUrlTypeManager.getDefaultManager().getUrlTypeByName(uniqueUrlName);
				if (urlType != null)
				{
					DeviceUrl ur = NodeUrlManager.getDefaultManager().getDeviceUrl(device.getDeviceKey(), urlType); 
					if (ur != null)
					{
						NodeUrlManager.getDefaultManager().removeDeviceUrl(ur);
						log.warning(methodName + " removing URL for device: " + ur);
					}
				}
			}
			}
			catch(Exception e){
				// Any exception in one slot is logged and the loop moves on to the next URL.
				log.error( methodName + "Exception " );
				log.exception(e);
			}
		}// for each urls
		log.exit(methodName);
		}
	}
}// eof class definition
