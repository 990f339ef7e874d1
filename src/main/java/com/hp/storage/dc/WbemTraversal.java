package com.hp.storage.dc;

/**
 * The Class describing a single traversal of a CIM Class.
 *
 */
public class WbemTraversal
{
	public String sAssocName;				// Name of an association class
	public String sThisRole;				// Definition of this CIM Class in that association
	public String sThatRole;				// Definition of next CIM Class in that association
	public String sClassName;				// Definition of the next CIM Class
	public String[] asAssocPropList = {};	// Definition of properties from association to collect for crossreferences
	public String[] asClassPropList = {};	// Definition of properties from target CIM Class to collect
	public String[] asClassKeyList  = {};	// Definition of key properties for target CIM class to collect
	
	public static final int STITCH_NONE   = 0;	// The traversal does not use stitching
	public static final int STITCH_WEAK   = 1;	// The traversal used stitching and the target class includes its key properties
	public static final int STITCH_STRONG = 2;	// The traversal used stitching and the target class does not include its key properties
	public int nStitch = STITCH_NONE; 
	public String sStitchProp;					// Attribute value to compare for a stitched traversal
	public String sStitchAssoc;				// Intermediate association class for this traversal, if not stitched through a key property
	public String sStitchRole;					// Role of this traversal in the intermediate association for a strong stitch traversal
	
	public WbemTraversal[] awtDependents = {};
	
	public String getAssocName() {return sAssocName;}
	public void setAssocName(String val) {sAssocName = val;}
	public String getThisRole() {return sThisRole;}
	public void setThisRole(String val) {sThisRole = val;}
	public String getThatRole() {return sThatRole;}
	public void setThatRole(String val) {sThatRole = val;}
	public String getClassName() {return sClassName;}
	public void setClassName(String val) {sClassName = val;}
	public String[] getAssocPropList() {return asAssocPropList;}
	public void setAssocPropList(String[] val) {asAssocPropList = (val == null) ? null: val.clone();}
	public String[] getClassPropList() {return asClassPropList;}
	public void setClassPropList(String[] val) {asClassPropList = (val == null) ? null: val.clone();}
	public String[] getClassKeyList() {return asClassKeyList;}
	public void setClassKeyList(String[] val) {asClassKeyList = (val == null) ? null: val.clone();}
	public int getStitch() {return nStitch;}
	public void setStitch(int val) {nStitch = val;}
	public String getStitchProp() {return sStitchProp;}
	public void setStitchProp(String val) {sStitchProp = val;}
	public String getStitchAssoc() {return sStitchAssoc;}
	public void setStitchAssoc(String val) {sStitchAssoc = val;}
	public String getStitchRole() {return sStitchRole;}
	public void setStitchRole(String val) {sStitchRole = val;}
	public WbemTraversal[] getDependents() {return awtDependents;}
	public void setDependents(WbemTraversal[] val) {awtDependents = (val == null) ? null: val.clone();}
	
	public String toString(int nIndent)
	{
		String sIndent1 = "";
		for (int i = 0; i < nIndent; i++)
		{
			sIndent1 += "  ";
		}
		String s = "\n" +  sIndent1 + "Traversal [";
		String sIndent = sIndent1 + "  ";
		
		s += "\n" + sIndent + "AssocName=" + sAssocName;
		s += "\n" + sIndent + "ThisRole=" + sThisRole;
		s += "\n" + sIndent + "ThatRole=" + sThatRole;
		s += "\n" + sIndent + "ClassName=" + sClassName;
		s += "\n" + sIndent + "AssocPropList(";
		if (asAssocPropList != null)
		{
			for (int i = 0; i < asAssocPropList.length; i++) {
				if (i != 0) s += ",";
				s += asAssocPropList[i];
			}
		}
		s += ")";
		s += "\n" + sIndent + "ClassPropList(";
		if (asClassPropList != null)
		{
			for (int i = 0; i < asClassPropList.length; i++) {
				if (i != 0) s += ",";
				s += asClassPropList[i];
			}
		}
		s += ")";
		s += "\n" + sIndent + "ClassKeyList(";
		if (asClassKeyList != null)
		{
			for (int i = 0; i < asClassKeyList.length; i++) {
				if (i != 0) s += ",";
				s += asClassKeyList[i];
			}
		}
		s += ")";
		if (nStitch > STITCH_NONE)
		{
			s += "\n" + sIndent + "Stitch=" + nStitch + "(";
			s += "Prop=" + sStitchProp;
			if (nStitch == STITCH_STRONG)
			{
				s += ",Assoc=" + sStitchAssoc;
				s+= ",Role=" + sStitchRole;
			}
			s += ")";
		}
		
		if (awtDependents != null)
		{
			for (int i = 0; i < awtDependents.length; i++)
			{
				s += awtDependents[i].toString(nIndent + 1);
			}
		}
		
		s += "\n" + sIndent1 + "]";
		
		return s;
	}
	
	/**
	 * The main program for the class.
	 * @param args.
	 */
	public static void main(String[] args)
	{

		System.exit( 1);
	}

}
