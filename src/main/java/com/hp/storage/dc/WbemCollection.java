package com.hp.storage.dc;

import java.util.List;
import java.util.Vector;

/**
 * One collection definition: profiles, starting class, properties and traversals. The fields are
 * public, so the copying done by the setters covers only writes made through them.
 */
public class WbemCollection {

	/**
	 * The name identifying this collection.
	 */
	public String sName;

	/**
	 * List of profiles, base-first, to which this collection applies.
	 */
	public String[] asProfileList;
	
	/**
	 * List of profile versions corresponding to profiles listed in asProfileList.
	 */
	public String[] asVersionList;

	/**
	 * The class name associated with the starting object for navigation.
	 */
	public String sInputClass;

	/**
	 * The source for determining the starting instance in lieu of navigation.
	 */
	public String sInputDescription;
	
	/**
	 * The list of properties from the starting class to be mapped.
	 */
	public String[] asClassPropList = new String[0];

	/**
	 * The traversal definitions to be mapped.
	 */
	public WbemTraversal[] awtTraversals = new WbemTraversal[0];
	
	/**
	 * Error code and text are plain public fields; setError and setErrorTxt write these same
	 * fields.
	 */
	public int nError;
	public String sErrorTxt;

	/**
	 * The list of derived property handlers.
	 */
	private List derivedPropertyHandlers = null;

	/**
	 * Gets the name identifying this collection.
	 * 
	 * @return the name identifying this collection
	 */
	public String getName() {
		return sName;
	}
	/**
	 * Sets the name identifying this collection.
	 * 
	 * @param sName_in the name identifying this collection
	 */
	public void setName(String sName_in) {
		sName = sName_in;
	}

	/**
	 * Returns the profile list to which this collection applies.
	 * 
	 * @return an array of profiles to which this collection applies.
	 */
	public String[] getProfileList() {
		return asProfileList;
	}

	/**
	 * Sets the profile list to which this collection applies.
	 * <br>Note that profiles are arranged base-first, i.e., Server profile
	 * <br>first, Array second.
	 * 
	 * @param asProfileList_in an array of profiles to which this collection applies.
	 */
	public void setProfileList(String[] asProfileList_in) {
		// Stores a copy so later changes to the caller's array do not alter this collection; null
		// stays null. getProfileList returns the stored array itself, not a copy.
		if (asProfileList_in == null)
			asProfileList = null;
		else
			asProfileList = asProfileList_in.clone();
	}

	/**
	 * Returns the profile version list to which this collection applies.
	 * <br>Each version corresponds to a profile in the list returned by <code>getProfileList</code>.
	 * 
	 * @return an array of profile versions to which this collection applies.
	 */
	public String[] getVersionList() {
		return asVersionList;
	}

	/**
	 * Sets the profile version list to which this collection applies.
	 * <br>Each version corresponds to a profile in the list provided to <code>setProfileList</code>.
	 * <br>Note that profiles are arranged base-first, i.e., Server profile
	 * <br>first, Array second, in both <code>setProfileList</code> and <code>setVersionList</code>.
	 * 
	 * @param asVersionList_in an array of profile versions to which this collection applies.
	 */
	public void setVersionList(String[] asVersionList_in) {
		// Same copy rule as setProfileList. Nothing checks that this list has as many entries as
		// the profile list.
		if (asVersionList_in == null)
			asVersionList = null;
		else
			asVersionList = asVersionList_in.clone();
	}

	/**
	 * Gets the class name associated with the starting object for navigation.
	 * 
	 * @return the class name associated with the starting object for navigation
	 */
	public String getInputClass() {
		return sInputClass;
	}
	/**
	 * Sets the class name associated with the starting object for navigation.
	 * 
	 * @param sInputClass_in the class name associated with the starting object for navigation
	 */
	public void setInputClass(String sInputClass_in) {
		sInputClass = sInputClass_in;
	}

	/**
	 * Gets the source for determining the starting instance in lieu of navigation.
	 * 
	 * @return the source for determining the starting instance in lieu of navigation
	 */
	public String getInputDescription() {
		return sInputDescription;
	}
	/**
	 * Sets the source for determining the starting instance in lieu of navigation.
	 * 
	 * @param sInputDescription_in the source for determining the starting instance in lieu of navigation
	 */
	public void setInputDescription(String sInputDescription_in) {
		sInputDescription = sInputDescription_in;
	}

	/**
	 * Gets the list of properties from the starting class to be mapped.
	 * 
	 * @return the list of properties from the starting class to be mapped
	 */
	public String[] getClassPropList() {
		return asClassPropList;
	}

	/**
	 * Sets the list of properties from the starting class to be mapped.
	 * 
	 * @param asClassPropList_in the list of properties from the starting class to be mapped
	 */
	public void setClassPropList(String[] asClassPropList_in) {
		// Passing null replaces the empty-array default with null rather than an empty list.
		if (asClassPropList_in == null)
			asClassPropList = null;
		else
			asClassPropList = asClassPropList_in.clone();
	}

	/**
	 * Returns the array of traversal objects associated with this collection.
	 * 
	 * @return array of traversal objects
	 */
	public WbemTraversal[] getTraversals() {
		return awtTraversals;
	}

	/**
	 * Sets the array of traversal objects associated with this collection.
	 * 
	 * @param awtTraversals_in array of traversal objects
	 */
	public void setTraversals(WbemTraversal[] awtTraversals_in) {
		// clone copies the array only; the WbemTraversal elements are still shared with the
		// caller.
		if (awtTraversals_in == null)
			awtTraversals = null;
		else
			awtTraversals = awtTraversals_in.clone();
	}

	/**
	 * Returns the error code for this collection.
	 * @return the error code for this collection
	 */
	public int getError() {
		return nError;
	}

	/**
	 * Sets the error code for this collection.
	 * @param nErr the error code for this collection
	 */
	public void setError(int nErr) {
		nError = nErr;
	}

	/**
	 * Returns the error text for this collection.
	 * @return the error text for this collection
	 */
	public String getErrorTxt() {
		return sErrorTxt;
	}

	/**
	 * Sets the error text for this collection.
	 * @param sErrTxt the error text for this collection
	 */
	public void setErrorTxt(String sErrTxt) {
		sErrorTxt = sErrTxt;
	}
	
	/**
	 * Returns a String representation of this collection instance
	 */
	public String toString() {
		// Null arrays print as empty parentheses. Each traversal is appended through its own
		// toString, passing 1.
		String s = "\nCollection {";
		s += "\n  Name=" + sName;
		s += "\n  InputClass=" + sInputClass;
		s += "\n  InputDescription=" + sInputDescription;
		s += "\n  ProfileList(";
		if (asProfileList != null) {
			for (int i = 0; i < asProfileList.length; ++i) {
				if (i != 0)
					s += ",";
				s += asProfileList[i];
			}
		}
		s += ")";
		s += "\n  VersionList(";
		if (asVersionList != null) {
			for (int i = 0; i < asVersionList.length; ++i) {
				if (i != 0)
					s += ",";
				s += asVersionList[i];
			}
		}
		s += ")";
		s += "\n  ClassPropList(";
		if (asClassPropList != null) {
			for (int i = 0; i < asClassPropList.length; ++i) {
				if (i != 0)
					s += ",";
				s += asClassPropList[i];
			}
		}
		s += ")";
		if (awtTraversals != null) {
			for (int i = 0; i < awtTraversals.length; ++i) {
				s += awtTraversals[i].toString(1);
			}
		}
		s += "\n}";
		return s;
	}

	/**
	 * Sets the list of derived property handlers.
	 * 
	 * @param handlers the derived property handlers
	 */
	public void setDerivedPropertyHandlers(Vector handlers) {
		// Keeps the given Vector itself, so later changes by the caller show through
		// getDerivedPropertyHandlers. The value is null until set.
		derivedPropertyHandlers = handlers;
	}

	/**
	 * Returns the list of derived property handlers.
	 * 
	 * @return the list of derived property handlers
	 */
	public List getDerivedPropertyHandlers() {
		return derivedPropertyHandlers;
	}

	/**
	 * Exits with status 1 and does nothing else.
	 */
	public static void main(String[] args) {
		System.exit(1);
	}
}
