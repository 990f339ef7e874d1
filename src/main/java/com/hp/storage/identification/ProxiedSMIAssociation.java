package com.hp.storage.identification;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.utilities.DebugSubsystem;

/** This class is a basic template which shows how an association can be added for a proxied device.<br>
 */
public class ProxiedSMIAssociation extends BaseNodeRelationshipHandler {
  private String className = this.getClass().getName();
  private String associationType = null;
  private static final String cleanThisAssociationUp = "CIMOMMANAGESDEVICE";
  private static final DebugSubsystem log =
      new DebugSubsystem(ProxiedSMIAssociation.class);

  public ProxiedSMIAssociation(MxNode proxyDevice) {
    super(proxyDevice);
    String className = this.className + ":ProxiedSMIAssociation ";
    log.finest(className + " for device " + proxyDevice.getName().toString() + " " + associationType);
  }

  /** The getAssociationData method is called to return the association details.<br>
    * @param proxyDevice The proxy device is passed in from the CIMOMS queue.
    * @param proxyIdentificationData The device identification data is passed in as all of the information has not yet been gathered for the device.<br>
    * The information in this parameter is insufficient to build the association.
    */
  public void getAssociationData(MxNode proxyDevice, DeviceIdentificationData proxyIdentificationData) {
    String className = this.className + ":getAssociationData ";
    log.finest(className + " for device " + proxyDevice.getName().toString() + " " + associationType);
    // At this point, you'd do any device specific work required.
  }

  /** The clean up routine removes the association information.<br>
    * @param proxyDevice The proxy device is passed in on which the association is being removed.
    */
  public void cleanUpAssociationData(MxNode proxyDevice) {
    String className = this.className + ":cleanUpAssociationData ";
    try {
      // Fetch the default node relationship manager before using it.
      myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();

      // Remove both entries of the CIMOM-manages-device association for this device.
      myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(proxyDevice.getDeviceKey(), cleanThisAssociationUp);
    } catch(NodeAssociationsPersistenceException nape) {
      System.out.println(className + " Exception " + nape);
    }
  }

  public NodeAssociations loadAssociationDataFromDb(MxNode proxyDevice) {
    String className = this.className + ":loadAssociationDataFromDb ";
    return myNodeRelationshipManager.getNodeAssociations(proxyDevice.getDeviceKey(), true);
  }

  /** What type of association is this?<br>
    * @param theAssociationType This is the string which identifies the association type.<br>
    * Some association handlers are in charge of multiple handlers, so the string identifies that handler and passes in that information.
    */
  public void setAssociationType(String theAssociationType) {
    String className = this.className + ":setAssociationType ";
    associationType = theAssociationType;
  }

  /** This method returns a UI string to use in the association list.<br>
    * You're allowed to override this if you so desire and return an empty string if you don't want to display any execution list.<br>
    * @param associationType The type of association.<br>
    * Some association handlers are in charge of multiple handlers, so the string identifies that handler and passes in that information.
    * @param localeString The localization string for the language from the property files.
    */
  public String getUIStringToDisplayInList(String associationType, String localeString) {
    String className = this.className + ":getUIStringToDisplayInList ";
    return "";
  }

  /** This should return false if you dont want to have an entry added to the association list.<br>
    * The default is to add one anyway.
    */
  public boolean shouldBeInList(String associationType) {
    String className = this.className + ":shouldBeInList ";
    return true;
  }

  /** This method should be called to check if this device has the necessary containers and create them if necessary.<br>
    * @param myNodeAssociations The parent NodeAssociations object as the set may be required for keys.
    * @param myNode The parent Node object the associations are required for.
    */
  public NodeAssociations buildContainerTree(NodeAssociations myNodeAssociations, MxNode parent, MxNode myNode) {
    String className = this.className + ":buildContainerTree ";
    return myNodeAssociations;
  }

} /* ProxiedSMIAssociation */
