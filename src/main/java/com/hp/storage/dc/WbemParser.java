/*
 * Builds a WbemCollection from a collection-description XML file by acting as its own SAX content
 * handler. parse() runs a Xerces SAXParser over the file, and the startElement/endElement
 * callbacks fill the collection as elements open and close. Open Traversal elements sit on a
 * stack, innermost on top. Name, role and stitch elements update the top entry. When a Traversal
 * closes, it is appended either to the collection's top-level traversals or to the dependents of
 * the traversal enclosing it. Problems found in the content do not throw; they set error 1 and a
 * text on the collection, which the caller reads back through getError().
 */
package com.hp.storage.dc;

import java.util.Stack;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WbemParser extends DefaultHandler
{
    
    private final static String sVersion = "01.04.00";
    
    /**
     * Depth of open Traversal elements: raised at each Traversal start, lowered at its end, and
     * reset to 0 when the root element opens.
     */
    private int _nLevel = 0;            // Level in recursive traversal collection
    
    /**
     * Collection being built; stays null until the root element is seen, so parse() can return
     * null.
     */
    private WbemCollection _wc;
    /**
     * Open traversals, innermost on top; child elements change the top entry by popping it,
     * setting a field and pushing it back.
     */
    private Stack _stTrav;
    /**
     * _vProp gets the name of every Prop in the current AssocPropList or ClassPropList. _vKey gets
     * only those marked key="true" and is recreated only for a ClassPropList. The same _vHandlers
     * Vector keeps growing and is handed to the collection on each addition.
     */
    private Vector _vProp,                // Properties
            _vHandlers = null,     // Derived Property Handlers
            // for a specific class
            _vKey;                // Key properties within _vProp
    
    /**
     * Filled side by side from Profile attributes and recreated at each ProfileList. A Profile
     * lacking name or version adds to only one list, so indexes pair up only when every Profile
     * has both.
     */
    private Vector _vVersion;
    private Vector _vProfile;
            
    /**
     * Text accumulator: characters() appends every chunk, because SAX may split one text node over
     * several calls. The start of each name-like element resets it, and its end element reads the
     * text gathered since.
     */
    private String _sChars;                // Temp variable for characters case
    /**
     * Flags for the innermost open Traversal. bAssociationData is set when an AssocPropList opens.
     * bThis/bThat are set when ThisRole/ThatRole close while bAssociationData is already true, so
     * the AssocPropList must come before the roles or the Traversal end reports an error.
     */
    private boolean    bAssociationData = false,
                       bThis = false,
                       bThat = false;
    /**
     * At each Traversal start the enclosing traversal's three flags are saved as a boolean[3] and
     * restored at its end, so a nested traversal cannot clobber its parent's role checks.
     */
    private Stack      _stFlags = new Stack();    // flags of the enclosing Traversals
    
    /**
     * WbemTraversal.STITCH_STRONG or STITCH_WEAK; assigned only when side is one of those two.
     */
    private int nSide;
    /**
     * Stitch attribute state, reset when a Stitch opens (if it has attributes) and checked when it
     * closes.
     */
    private String     sSide;
    private String     sProp;
    private String     sAssoc;
    private String     sRole;
    /**
     * Counts every attribute of the Stitch, recognised or not, so the minimum counts checked at
     * the end can be met by unknown attributes.
     */
    private int        nAttrCount;
    private boolean    bStitchError;
    private String     sStitchErrorTxt;
    
    /*
        Used for testing purposes only
     */
    public static void main(String argv[])
    {
        // Exit code 2 when no file path is given; otherwise the parsed collection is printed.
        if(argv.length == 0) System.exit(2); // no file to parse
        WbemParser wp = new WbemParser();
        WbemCollection wc = wp.parse(argv[0]);
        System.out.println("Here comes the data");
        System.out.println(wc.toString());
        System.exit(0);
    }
    
    
    /**
     * Parse errors are printed and mark the collection with error 1. The result is whatever _wc
     * holds then: partial, carrying an error, or null if the root element was never seen.
     */
    public WbemCollection parse(String sXmlFile)
    {
        
        
        // A new Xerces parser per call; this object receives all content callbacks.
        XMLReader p = new SAXParser();
        
        try
        {
            p.setContentHandler(this);
            // The string is passed as a system identifier, so a plain file path or a URI both
            // work.
            p.parse(sXmlFile);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // An exception before the root element leaves _wc null and nothing to mark; later ones
            // mark the partly built collection.
            if(_wc != null)
            {
                _wc.setError(1);
                _wc.setErrorTxt(e.toString());
            }
        }
        
        return(_wc);
    }
    
    public void characters(char[] ch,
                           int start,
                           int length)
    {
        
        // Appends rather than assigns, so text split across several callbacks is joined.
        _sChars += new String(ch,start,length);
    }
    
    public void startElement(String namespace,
                             String name,
                             String rawname,
                             Attributes attrs)
    {
        // Matching is on the local-name argument; the root starts a fresh collection, traversal
        // stack and depth.
        if(name.equals("WBEMCollection"))
        {
            // Top level
            
            // Setup new document
            _wc = new WbemCollection();
            _stTrav = new Stack();
            _nLevel = 0;
            _wc.setError(0);            // No error
            _wc.setErrorTxt("");        // No error text
        }
        else if(name.equals("Traversal"))
        {
            // The Traversal section gives us all the
            // characteristics of a class that we will
            // eventually use to collect data
            
            // We can now setup the devices to get traversal data
            _stFlags.push(new boolean[] { bAssociationData, bThis, bThat });
            // Outer flags are already saved above, so the new traversal starts with none set.
            bAssociationData = false;
            bThis = false;
            bThat = false;
            
            _stTrav.push(new WbemTraversal());
            
            _nLevel++;
        }
        else if(name.equals("AssocPropList") || name.equals("ClassPropList"))
        {
            // As the tag indicates, this holds the list
            // of class properties that we need to collect
            // The AssocPropList is the Class Properties for
            // an association between two devices
            
            _vProp = new Vector();    // Setup for new list
            
            // Only a class list gets a fresh key list; an association list has no keys of its own.
            if(name.equals("ClassPropList"))
                _vKey = new Vector();
            
            // Marks the current traversal as carrying association data, which obliges it to name
            // both ThisRole and ThatRole before it closes.
            if(name.equals("AssocPropList"))
                bAssociationData = true;
        }
        else if(name.equals("ProfileList"))
        {
            _vVersion = new Vector();
            _vProfile = new Vector();            
        }
        else if(name.equals("Name") ||            // For top level name
                name.equals("InputClass") ||    // For base class
                name.equals("InputDescr") ||    // for description
                name.equals("AssocName") ||        // For the name of the association
                name.equals("ClassName") ||        // For the parent level class (if any)
                name.equals("ThisRole") ||        // For adjoining classes via associations
                name.equals("ThatRole")            // For adjoining classes via associations
        )
        {
            // Clear the accumulator so the matching end element sees only this element's text.
            _sChars = "";
        }
        else if(name.equals("DerivedPropertyHandler"))
        {
            if(attrs != null)
            {
                String sName = null;
                
                for(int i=0;i<attrs.getLength();i++)
                {
                    String sAttrName = attrs.getLocalName(i);
                    // With namespace processing off the local name is empty, so the qualified name
                    // is used instead; the same fallback is used for Prop, Profile and Stitch.
                    if("".equals(sAttrName))
                        sAttrName = attrs.getQName(i);
                    
                    if("name".equals(sAttrName))
                    {
                        sName = attrs.getValue(i);
                    }
                }
                
                // A handler element without a name attribute adds nothing.
                if(sName != null)
                {
                    if(_vHandlers == null)
                        _vHandlers = new Vector();
                    
                    _vHandlers.add(sName);
                    
                    if(_wc != null)
                    {
                        // The whole accumulated Vector is set each time, so the collection ends up
                        // holding every handler name seen so far.
                        _wc.setDerivedPropertyHandlers(_vHandlers);
                    }
                }
                
            }
            
        }
        else if(name.equals("Prop"))
        {
            // The Prop section is for class properties
            // and we may need to collect it.
            if(attrs != null)
            {
                // A Prop with no name attribute is still recorded, as an empty string.
                String sName = "";
                boolean bKey = false;
                
                for(int i=0;i<attrs.getLength();i++)
                {
                    String sAttrName = attrs.getLocalName(i);
                    if("".equals(sAttrName))
                        sAttrName = attrs.getQName(i);
                    
                    if("name".equals(sAttrName))
                    {
                        sName = attrs.getValue(i);
                    }
                    // The key flag is case-insensitive: key="TRUE" or "True" also marks the
                    // property as a key.
                    if("key".equals(sAttrName)
                            && "true".equals(attrs.getValue(i).toLowerCase()) )
                    {
                        bKey = true;
                    }
                }
                
                _vProp.add(sName);
                
                if(bKey)
                {
                    _vKey.add(sName);
                }
                
                
                sName = "";
                bKey = false;
            }
        }
        else if(name.equals("Profile"))
        {
            if(attrs != null)
            {
                for(int i=0;i<attrs.getLength();i++)
                {
                    String sAttrName = attrs.getLocalName(i);
                    if("".equals(sAttrName))
                        sAttrName = attrs.getQName(i);
                    
                    if("name".equals(sAttrName))
                    {
                        // Profile name and version go into separate lists; see the pairing note on
                        // the fields.
                        _vProfile.add(attrs.getValue(i));
                    }
                    if("version".equals(sAttrName))
                    {                
                        _vVersion.add(attrs.getValue(i));
                    }
                }
                
            }
        }
        else if(name.equals("Stitch"))
        {
            if(attrs != null)
            {
                // Some initialization
                sSide = "";
                // Reset per Stitch so values from a previous stitch do not carry over.
                sProp = "";
                sAssoc = "";
                sRole = "";
                nAttrCount = 0;
                bStitchError = false;
                
                for(int i=0;i<attrs.getLength();i++)
                {
                    String sAttrName = attrs.getLocalName(i);
                    if("".equals(sAttrName))
                        sAttrName = attrs.getQName(i);
                    
                    // Counted before the name is checked. For example, side="strong" prop assoc
                    // role gives 4, which is enough for a strong stitch, and side="weak" prop
                    // gives 2, enough for a weak one.
                    nAttrCount++;
                    if("side".equals(sAttrName))
                    {
                        sSide = attrs.getValue(i);
                        if (sSide.equals("strong"))
                        {
                            nSide = WbemTraversal.STITCH_STRONG;
                        }
                        else
                        {
                            if (sSide.equals("weak"))
                            {
                                nSide = WbemTraversal.STITCH_WEAK;
                            }
                            else
                            {
                                // Any side other than "strong" or "weak" is an error, and nSide
                                // keeps its earlier value.
                                bStitchError = true;
                                sStitchErrorTxt = "Invalid side specified for a stitching: " + sSide;
                            }
                        }
                    }
                    else if("prop".equals(sAttrName))
                    {
                        sProp = attrs.getValue(i);
                    }
                    else if("assoc".equals(sAttrName))
                    {
                        sAssoc = attrs.getValue(i);
                    }
                    else if("role".equals(sAttrName))
                    {
                        sRole = attrs.getValue(i);
                    }
                    else
                    {
                        // Any attribute other than side, prop, assoc or role is an error; the last
                        // such error overwrites the text of earlier ones.
                        bStitchError = true;
                        sStitchErrorTxt = "An invalid stitch attribute was encountered: " + sAttrName;
                    }
                    
                }
                
            } // if(attrs != null)
            else
            {
                // A Stitch with no attribute object is an error, and the state reset above is
                // skipped.
                bStitchError = true;
                sStitchErrorTxt = " Must have attributes with a Stitch element.";
            }
        }
        
    }
    
    public void endElement(String namespace,
                           String name,
                           String rawname)
    {
        if(name.equals("AssocPropList"))
        {
            // Copies the Vector into the String[] the traversal setter takes.
            String []asAssocProps = new String[_vProp.size()];
            
            for(int i = 0; i < _vProp.size();i++)
            {
                asAssocProps[i] = (String) (_vProp.get(i));
            }
            
            // With no open traversal the association property list is dropped.
            if(_stTrav.empty() == true) return;
            
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.setAssocPropList(asAssocProps);
            _stTrav.push(wa);
            return;
        }
        else if(name.equals("ClassPropList"))
        {
            String []asClassProps = new String[_vProp.size()];
            for(int i = 0; i < _vProp.size();i++)
            {
                asClassProps[i] = (String) (_vProp.get(i));
            }
            String []asClassKeys = new String[_vKey.size()];
            for(int i = 0; i < _vKey.size();i++)
            {
                asClassKeys[i] = (String) (_vKey.get(i));
            }
            
            // A ClassPropList outside any Traversal sets the collection's own property list, and
            // its keys are not kept.
            if(_stTrav.empty() == true)
            {
                // This should be the very first ClassPropList
                // in the whole document
                _wc.setClassPropList(asClassProps);
                return;
            }
            
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.setClassPropList(asClassProps);
            wa.setClassKeyList(asClassKeys);
            _stTrav.push(wa);
            return;
        }
        else if(name.equals("Traversal"))
        {
            // Top of the stack is the traversal now closing.
            WbemTraversal wa2 = (WbemTraversal) _stTrav.pop();
            
            if(bAssociationData)
            {
                // Association data without both roles makes the whole collection erroneous, but
                // the traversal is still attached below.
                if( !(bThis && bThat) )
                {
                    // Improper XML if we do not have both roles
                    _wc.setError(1);
                    _wc.setErrorTxt("ThisRole and ThatRole not set " +
                            "for Association with data.");
                }
            }
            // Restore the enclosing traversal's flags saved when this one opened.
            boolean[] abFlags = (boolean[]) _stFlags.pop();
            bAssociationData = abFlags[0];
            bThis = abFlags[1];
            bThat = abFlags[2];
            
            if(_stTrav.empty() == true)
            {
                // Now add wa to the end of the traversals array
                WbemTraversal[] awaOld = _wc.getTraversals();
                // The array grows by one copy per traversal: with 2 existing traversals a new
                // array of 3 is built, and the closed traversal goes at index 2.
                WbemTraversal[] awaNew = new WbemTraversal[awaOld.length + 1];
                for(int i = 0; i < awaOld.length;i++)
                {
                    awaNew[i] = awaOld[i];
                }
                
                awaNew[awaOld.length] = wa2;
                _wc.setTraversals(awaNew);
            }
            else
            {
                // Nested case: the closed traversal becomes the last dependent of its parent, and
                // the parent goes back on the stack.
                WbemTraversal wa1 = (WbemTraversal) _stTrav.pop();
                
                // Now add wa to the end of the dependents array
                WbemTraversal[] awaOld = wa1.getDependents();
                WbemTraversal[] awaNew = new WbemTraversal[awaOld.length + 1];
                for(int i = 0; i < awaOld.length;i++)
                {
                    awaNew[i] = awaOld[i];
                }
                awaNew[awaOld.length] = wa2;
                wa1.setDependents(awaNew);
                _stTrav.push(wa1);
            }
            _nLevel--;
        }
        else if(name.equals("AssocName"))
        {
            // AssocName, ClassName and the role elements each set a field directly on the
            // innermost open traversal.
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.sAssocName = _sChars;
            _stTrav.push(wa);
        }
        else if(name.equals("ClassName"))
        {
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.sClassName = _sChars;
            _stTrav.push(wa);
        }
        else if(name.equals("ThisRole"))
        {
            // A role counts toward the association check only if an AssocPropList already opened
            // in this traversal.
            if(bAssociationData) bThis = true;
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.sThisRole = _sChars;
            _stTrav.push(wa);
        }
        else if(name.equals("ThatRole"))
        {
            if(bAssociationData) bThat = true;
            WbemTraversal wa = (WbemTraversal) _stTrav.pop();
            wa.sThatRole = _sChars;
            _stTrav.push(wa);
        }
        else if(name.equals("Name"))
        {
            // Any Name element at any depth sets the collection name, so the last one wins.
            _wc.setName(_sChars);
        }
        else if(name.equals("ProfileList"))
        {
            //Stuff the guys into arrays now
            String[] asProfiles = new String[_vProfile.size()];
            
            for(int i = 0; i < _vProfile.size();i++)
            {
                asProfiles[i] = (String) (_vProfile.get(i));
            }
            
            // Profiles and versions are stored as two parallel arrays in the order their Profile
            // elements appeared.
            _wc.setProfileList(asProfiles);
            
            String[] asVersions = new String[_vVersion.size()];
            
            for(int i = 0; i < _vVersion.size();i++)
            {
                asVersions[i] = (String) (_vVersion.get(i));
            }
            
            _wc.setVersionList(asVersions);
            
        }
        else if(name.equals("InputClass"))
        {
            _wc.setInputClass(_sChars);
        }
        else if(name.equals("InputDescr"))
        {
            _wc.sInputDescription = _sChars;
        }
        else if(name.equals("WbemCollection"))
        {
            // End of document
        }
        else if(name.equals("Stitch"))
        {
            // Now we have all valid info in the attributes.  Must verify
            // the number of attributes now:
            //    a strong stitch needs at least 4 attributes
            //    a weak stitch needs at least 2 attributes

            // A stitch must name its side
            if (sSide.equals(""))
            {
                // The end checks read sSide as text, so an invalid side already flagged at start
                // still fails here on the counts.
                bStitchError = true;
                sStitchErrorTxt = "No side specified for a stitching";
            }

            // First, check for too few for strong stitching
            if ((sSide.equals("strong")) && (nAttrCount < 4))
            {
                // Strong needs at least 4 attributes, weak at least 2; each failing check
                // overwrites the error text.
                bStitchError = true;
                sStitchErrorTxt = "Not enough attributes for a strong stitch";
            }

            // Then too few for weak stitching
            if ((sSide.equals("weak")) && (nAttrCount < 2))
            {
                bStitchError = true;
                sStitchErrorTxt = "Not enough attributes for a weak stitch";
            }

            // Error out the whole parse if necessary
            if(bStitchError)
            {
                // Improper stitch is an error
                _wc.setError(1);
                _wc.setErrorTxt(sStitchErrorTxt);
            }
            else
            {
                // A valid stitch is applied to the innermost open traversal.
                WbemTraversal wa = (WbemTraversal) _stTrav.pop();
                wa.setStitch(nSide);
                wa.setStitchProp(sProp);
                wa.setStitchAssoc(sAssoc);
                wa.setStitchRole(sRole);
                _stTrav.push(wa);
            }
        }
        
    }
    
}
