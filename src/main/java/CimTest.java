/*
 * Walks a CIM server's object graph as directed by a text control file and prints what it finds.
 * main connects over plain HTTP, falling back to HTTPS, and parses the control file into per-line
 * navigation tables. It then finds the systems conforming to the profile named on the first line.
 * For each system it reconnects to that system's namespace and follows every navigation
 * depth-first, printing each reached object indented by its step. The parse cursor, current role
 * and echo text live in fields shared by parseControl, getAssociation and getObject, so those run
 * in that order on one line at a time.
 */
import com.hp.wbemutil.CIMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;

public class CimTest
{
	/**
	 * Replaced by each connect call, which closes the previous client first; every server call in
	 * the class goes through whichever client was set last.
	 */
	protected CIMClient m_cClient = null;
	protected CIMNameSpace m_cNameSpace;
	protected String m_sNameSpace;
	/**
	 * Records which protocol the first successful connect used, so processDevice reconnects to
	 * each device namespace the same way.
	 */
	protected boolean m_bSSL;
	
	private String m_user; 
	private String m_pass;
	private String m_hostname;
	private String m_port;
	

	/**
	 * vpDevice holds device paths and voDevice the matching instances, filled together by
	 * findDevices so the same index refers to the same device in both.
	 */
	private Vector vpDevice = new Vector();
	private Vector voDevice = new Vector();
	/**
	 * Properties printed for each device at indent 0 before its navigations run.
	 */
	private Vector vsDeviceList = new Vector();
	private Vector vsRegProfList = new Vector();
	
	/**
	 * Device currently being processed; getPathFromObject copies its host and namespace onto
	 * rebuilt paths.
	 */
	private CIMObjectPath _pDevice = null;

	private int method = 1;  //this indicates which method to use for associations
	                       // 1 = CIMUtil.associatorNames()
	                       // 2 = CIMClient.associators()


   String sProfile;
   /**
    * Number of control lines parsed without error, and the row index the next parsed line is
    * written to.
    */
   int nNavigation = 0;
   /**
    * The navigation tables are indexed [control line][association step], so they hold up to 10
    * lines of up to 10 steps each; a null role means none was given.
    */
   String[][] aasAssoc = new String[10][10];
   String[][] aasRole = new String[10][10];
   String[][] aasObject = new String[10][10];
   Vector[][] aavsAttribs = new Vector[10][10];
   String[] asPrint = new String[10];
   /**
    * Number of steps actually filled in each row; associate stops recursing when it reaches this
    * count.
    */
   int[] anAssoc = new int[10];
   /**
    * Character cursor into the control line being parsed, advanced by getAssociation and
    * getObject.
    */
   int nPos = 0;
   int nAssociation = 0;
   String sRole = null;
   /**
    * Normalized echo of the line being parsed, rebuilt with CIM_ prefixes and stored in asPrint as
    * the heading for that navigation.
    */
   String sOut = null;
   
/**
 * Profile names a control line may start with; startsWith is tried in this order and the first
 * match wins.
 */
private static final String[] asProfiles = new String[]
{
	"Array",
	"Switch",
	"In Band Virtualization",
	"Storage Library",
	"FC HBA"
};

public CimTest(String hst, String prt, String usr, String pas, String ns)
{
	m_hostname = hst;
	m_port = prt;
	m_user = usr;
	m_pass = pas;
	m_sNameSpace = ns;

	vsDeviceList.add("Name");
	vsDeviceList.add("NameFormat");
	vsDeviceList.add("ElementName");
	vsDeviceList.add("Dedicated");
	vsDeviceList.add("OperationalStatus");
	vsDeviceList.add("Caption");
	vsDeviceList.add("Description");

	
	vsRegProfList.add("RegisteredName");

}

/**
 * Tries plain HTTP on the configured namespace, then HTTPS; if both fail the process exits with
 * status 1.
 */
protected void connect()
{
	m_bSSL = false;
	try
	{
		connect(m_sNameSpace, m_bSSL);
	}
	catch (CIMException ce)
	{
		// plain connection failed, retry with SSL
		m_bSSL = true;
		try
		{
			connect(m_sNameSpace, m_bSSL);
		}
		catch (CIMException ce2)
		{
			System.out.println("EXCEPTION MAKING CONNECTION!!!!! ");
			ce2.printStackTrace();
			System.exit(1);
		}
	}
}

//Initialize client and connect to the specified server.
protected void connect(String sNameSpace, boolean bSSL)
    throws CIMException
{
	String sProtocol = "http"; 
	if (bSSL) sProtocol = "https";
	   
	CIMNameSpace cNameSpace =
	   new CIMNameSpace(sProtocol+"://"+m_hostname+":"+m_port, sNameSpace);

		try
		{
	      System.out.println("Connect to " + m_hostname
				+ " in namespace " + sNameSpace + " with SSL=" + bSSL);
				
			// The client this one replaces is closed first.
			if (m_cClient != null) m_cClient.close();
			m_cClient = new CIMClient(cNameSpace, m_user, m_pass, 2);
			// Enumerating computer-system names is a probe, so an unreachable server or bad
			// credentials fail here rather than on a later call.
			m_cClient.enumerateInstanceNames(
					new CIMObjectPath("CIM_ComputerSystem"));
		}
		catch (CIMException ce)
		{
			System.out.println("Exception connecting: ID="
				+ ce.getID() + "; Msg=" + ce.getMessage());
			throw ce;
		}
}

/**
 * Appends to the device vectors every CIM_System that conforms, through
 * CIM_ElementConformsToProfile, to a registered profile matching sProfile; an exception stops the
 * scan but keeps devices already found.
 */
protected void findDevices()
{
	System.out.println("Finding devices of profile "+sProfile+" ...");
	try
	{
		System.out.println("\n  Enumerating instances of CIM_RegisteredProfile...");
		Enumeration eRegisteredProfile =
		m_cClient.enumerateInstanceNames(
		   new CIMObjectPath("CIM_RegisteredProfile"));
		while (eRegisteredProfile.hasMoreElements())
		{
			CIMObjectPath pRegisteredProfile =
			   (CIMObjectPath)eRegisteredProfile.nextElement();
			System.out.println("  " + pRegisteredProfile.toString());

         //Get CIM_RegisteredProfile by path.
         CIMInstance oRegisteredProfile =
            m_cClient.getInstance(pRegisteredProfile,
               false, false, false, null);
         String sRegisteredName = getStringProperty(oRegisteredProfile,
      	         "RegisteredName");
				// A name matches when it starts or ends with the profile, e.g. a registered name
				// ending in Array matches profile Array; the MISSING, UNKNOWN and BADTYPE markers
				// from getStringProperty normally match nothing.
				if (sRegisteredName.startsWith(sProfile) || sRegisteredName.endsWith(sProfile))
				{
					Enumeration eDevice =
					CIMUtil.associatorNames(m_cClient, pRegisteredProfile,
					   "CIM_ElementConformsToProfile", "CIM_System", null, null);
					while (eDevice.hasMoreElements())
					{
						CIMObjectPath pDevice =
							(CIMObjectPath)eDevice.nextElement();
						System.out.println("    " + pDevice.toString());
						CIMInstance oDevice =
							m_cClient.getInstance(pDevice, false, false, false, null);

						vpDevice.add(pDevice);
						voDevice.add(oDevice);
					}
				}
      }
   }
   catch (CIMException ce)
   {
      System.out.println("EXCEPTION ENUMERATING RegisteredProfile!!!!! ");
      ce.printStackTrace();
   }
}


protected int getDeviceCount() {
   return voDevice.size();
}




/**
 * Comment lines starting with # and blank lines are skipped. A malformed line throws out of the
 * read loop, which is caught here and ends reading. Lines parsed before it stay, and the partly
 * written row is ignored because nNavigation was not advanced. The tables are then printed for
 * debugging.
 */
protected void parse(String filename)
	throws Exception
{
	System.out.println("\nParsing control file ...");
	File f = new File(filename);
	try
	{
		String sPath = f.getCanonicalPath();
		try (BufferedReader br = new BufferedReader(new FileReader(sPath)))
		{
		int nLine = 0;
		String s;
		while ((s = br.readLine()) != null)
		{
			++nLine;
			if (!s.startsWith("#") && !s.trim().equals(""))
			{
				parseControl(s, nLine);
				++nNavigation;
		   }
		}
		}
	}
	catch (Exception e) {e.printStackTrace();}
	for (int i = 0; i < nNavigation; ++i)
	{
		System.out.println("** DEBUG: Navigation="+i);
		System.out.println("Assoc\tRole\tObject");
		for (int j = 0; j < anAssoc[i]; ++j)
		{
			System.out.println(aasAssoc[i][j] + " " + aasRole[i][j]
				+ " " + aasObject[i][j]);
		}
		System.out.println("");
	}
}

// Parses a line of the form: Profile--Assoc(role)->[Object]{a1,a2}--Assoc->[Object]...
protected void parseControl(String sControl, int nLine) throws Exception
{
	//--- get profile name
	nPos = 0;
	// The first line fixes sProfile, and every later line must start with that same profile.
	if (nNavigation == 0)
	{
		for (int i = 0; i < asProfiles.length; i++)
		{
			if (sControl.startsWith(asProfiles[i]))
			{
				sProfile = asProfiles[i];
				sOut = asProfiles[i];
				nPos = asProfiles[i].length();
				break;
			}
		}
      if (nPos == 0) throw new Exception("Line "+nLine
      		+" does not start with a known profile name");
	}
	else
	{
		if (sControl.startsWith(sProfile))
		{
			sOut = sProfile;
			nPos = sProfile.length();
      }
      if (nPos == 0) throw new Exception("Line "+nLine
      		+" does not start with matching profile name");
	}

	// Each pass reads one --Assoc->[Object] pair, and parsing ends once only whitespace is left
	// after an object. For Array--ElementConformsToProfile->[ComputerSystem]{Name,ElementName} one
	// step results: association CIM_ElementConformsToProfile, role null, object CIM_ComputerSystem
	// and attributes Name and ElementName.
	nAssociation = 0;
	while (true)
	{
	   //--- get association
	   sRole = "";
	   String sAssoc = getAssociation(sControl, nLine);
	   aasAssoc[nNavigation][nAssociation] = sAssoc;
	   aasRole[nNavigation][nAssociation] = sRole;
	   
	   //--- get object
		Vector vsAttribs = new Vector();
	   String sObject = getObject(sControl, nLine, vsAttribs);
	   aasObject[nNavigation][nAssociation] = sObject;
	   aavsAttribs[nNavigation][nAssociation] = vsAttribs;
	
		//--- advance
		++nAssociation;
		if (sControl.substring(nPos).trim().equals("")) break;
	}
	anAssoc[nNavigation] = nAssociation;
	asPrint[nNavigation] = sOut;

}

/**
 * The association name runs up to the first ( or -, so it cannot contain either, and gets a CIM_
 * prefix. An optional (role) follows, and the whole must be framed by -- and ->; otherwise an
 * exception names the column.
 */
protected String getAssociation(String sCtrl, int nLine) throws Exception
{
	//--- check for --
	String sAssoc = "CIM_";
  	if (!(sCtrl.substring(nPos).startsWith("--")))
  			throw new Exception("Line "+nLine+", col "+nPos+": expected '--'");
  	sOut = sOut + "--";
  	nPos += 2;

   //--- get up to ( or -
   while (!(sCtrl.charAt(nPos) == '(' || sCtrl.charAt(nPos) == '-'))
   	{sAssoc = sAssoc + sCtrl.charAt(nPos); ++nPos;}
   sOut = sOut+sAssoc;
   	
   //--- get role
   if (sCtrl.charAt(nPos) == '(')
   {
      ++nPos;   //skip over (
      while (!(sCtrl.charAt(nPos) == ')'))
      		{sRole = sRole + sCtrl.charAt(nPos); ++nPos;}
      ++nPos;   //skip over )
   }
   else sRole = null;

  	//--- check for ->
  	if (!(sCtrl.substring(nPos).startsWith("->")))
  			throw new Exception("Line "+nLine+", col "+nPos+": expected '->'");
  	sOut = sOut + "->";
  	nPos += 2;
 
    return sAssoc;
}


/**
 * Reads [Name] as CIM_Name, then an optional {a,b} list whose items are kept exactly as written,
 * spaces included. An empty {} yields no attributes, so every property is printed.
 */
protected String getObject(String sCtrl, int nLine, Vector vsAttribs) throws Exception
{
   //--- check for [
	String sObject = "CIM_";
  	if (!(sCtrl.substring(nPos).startsWith("[")))
  	    throw new Exception("Line "+nLine+", col "+nPos+": expected '['");
  	sOut = sOut + "[";
  	++nPos;    //skip [

   //--- get object name
   while (!(sCtrl.charAt(nPos) == ']'))
   		{sObject = sObject + sCtrl.charAt(nPos); ++nPos;}
   sOut = sOut + sObject + "]";
  	++nPos;

	// An object at the very end of the line has no attribute list, and returning here avoids
	// reading past the string.
	if (nPos >= sCtrl.length()) return sObject;
   		
  	//--- get attributes
  	if (!(sCtrl.charAt(nPos) == '{')) return sObject;

  	++nPos;
  	while (!(sCtrl.charAt(nPos) == '}'))
  	{
	  	String sAttrib = "";
	   while (!(sCtrl.charAt(nPos) == ',' || sCtrl.charAt(nPos) == '}'))
	  		{sAttrib = sAttrib + sCtrl.charAt(nPos); ++nPos;}
	  	vsAttribs.addElement(sAttrib);
	  	if (sCtrl.charAt(nPos) == ',') ++nPos;
	}
	++nPos;

    return sObject;
}


protected void doDevice(int i)
   throws Exception
{
	processDevice(i);
}

/**
 * Times the whole device, covering its printout, reconnection and every navigation, and prints the
 * result in the form produced by getElapsedTime.
 */
protected void processDevice(int i)
   throws Exception
{
	long lInfStartMillis = new Date().getTime();
	_pDevice = (CIMObjectPath)vpDevice.elementAt(i);

    printObject(_pDevice, vsDeviceList, 0);

    String sNamespace = _pDevice.getNameSpace();
    // Replaces m_cClient with a client bound to the device's own namespace. Every later call,
    // including those for later devices, uses it. A device whose namespace can't be reached is
    // skipped.
    try {connect(sNamespace, m_bSSL);}
    catch (CIMException ce) {ce.printStackTrace(); return;}
    
	for (int j = 0; j < nNavigation; ++j)
	{
	   System.out.println("\n"+asPrint[j]+"\n");
	   associate(_pDevice, j, 0);
    }

	long lInfEndMillis = new Date().getTime();
	System.out.println("");
	System.out.println("Execution Time:  " + getElapsedTime(lInfStartMillis, lInfEndMillis));
	System.out.println("");
}


/**
 * Depth-first walk of one navigation: each object reached at step nAssoc is printed, and then
 * becomes the source for step nAssoc+1. The walk ends once nAssoc reaches the step count. A failed
 * query leaves enumeration null, which ends only this branch.
 */
protected void associate(CIMObjectPath pObject, int nNav, int nAssoc)
{
   if (nAssoc >= anAssoc[nNav]) return;

   Enumeration enumeration = null;
   CIMObjectPath pObject2 = null;
   try
   {
   	  if (method == 1)
   	  {
		  enumeration = CIMUtil.associatorNames(m_cClient,
									 	  pObject,
	   		  					 	  	  aasAssoc[nNav][nAssoc],
	   									  aasObject[nNav][nAssoc],
										  null,
										  aasRole[nNav][nAssoc]
   					 	  );
   	  }
   	  if (method == 2)
   	  {
		String[] asAttribs = new String[aavsAttribs[nNav][nAssoc].size()];
		asAttribs = (String[])aavsAttribs[nNav][nAssoc].toArray(asAttribs);
		enumeration = m_cClient.associators(pObject,
							aasAssoc[nNav][nAssoc],
							aasObject[nNav][nAssoc],
							null,
							aasRole[nNav][nAssoc],
							true,
							false,
							null
					);
   	  }
   }
   catch (CIMException ce)
   {
   	  System.out.println("** Exception enumerating association "+aasAssoc[nNav][nAssoc]+" to object "+aasObject[nNav][nAssoc]);
   	  ce.printStackTrace();
      
   }
   if (enumeration == null) return;
   if (! enumeration.hasMoreElements())
   {
   	  System.out.println("** NO "+aasObject[nNav][nAssoc]+" found");
   }

   while (enumeration.hasMoreElements())
   {
   	   if (method == 1)
		{
			   pObject2 = (CIMObjectPath)enumeration.nextElement();
			   // The indent grows with depth: step 0 prints at 2 spaces, step 1 at 4.
			   printObject(pObject2, aavsAttribs[nNav][nAssoc], 2+2*nAssoc);
		}
		if (method == 2)
		{
		   CIMInstance oObject2 = (CIMInstance)enumeration.nextElement();
		   printObject(oObject2, aavsAttribs[nNav][nAssoc], 2+2*nAssoc);
		   // Associated instances are turned back into paths so the next step can query from them.
		   pObject2 = getPathFromObject(oObject2);
   		}
   	  
      // follow the next association in this navigation
      associate(pObject2, nNav, nAssoc+1);
   }
}





/**
 * With an empty field list every property is printed, and the ? placeholder name appears only if a
 * property is null. Otherwise the listed fields print in list order, with absent ones shown as not
 * present.
 */
protected void printObject(CIMInstance o, Vector vsField, int nIndent)
{
	//--- form indentation
	String sIndent = "";
	for (int i = 0; i < nIndent; ++i) sIndent = sIndent + " ";
    System.out.println(sIndent + "--" + o.getName() + "--");

	//--- if no attributes specified, print all
	int n = vsField.size();
	if (n == 0)
	{
		Vector vProps = o.getProperties();
		for (int i = 0; i < vProps.size(); ++i)
		{
		   CIMProperty prop = (CIMProperty)vProps.elementAt(i);
		   printProperty(prop, sIndent, "?");
		}
		return;
	}
	
    for (int i = 0; i < n; ++i)
    {
	  	CIMProperty prop = o.getProperty((String)vsField.get(i));
	  	printProperty(prop, sIndent, (String)vsField.get(i));
    }
}





/**
 * Fetches the whole instance when no fields are listed, or only the listed properties otherwise. A
 * fetch failure is printed and the object is skipped.
 */
protected void printObject(CIMObjectPath p, Vector vsField, int nIndent)
{
  CIMInstance object;
  int n = vsField.size();
  if (n == 0)
  {
 	try {object = m_cClient.getInstance(p, false, false, false, null);}
 	catch (CIMException ce) {ce.printStackTrace(); return;}
  }
  else
  {
 	try
 	{
 		String[] asField = new String[vsField.size()];
 		object = m_cClient.getInstance(p, false, false, false, (String[])vsField.toArray(asField));
 	}
 	catch (CIMException ce) {ce.printStackTrace(); return;}
  }
	printObject(object, vsField, nIndent);
}






/**
 * Distinguishes three cases. An absent property is labelled with the caller's name, since there is
 * no property to ask. A property without a value is marked as having none. Any other prints its
 * value followed by the numeric type code in parentheses.
 */
protected void printProperty(CIMProperty prop, String sIndent, String sPropName)
{
    if (prop == null)
    {
    	System.out.println(sIndent + sPropName + "=<not present>");
    	return;
    }
    CIMValue value = prop.getValue();
    if (value == null)
    {
    	System.out.println(sIndent + prop.getName() + "=" + "<no value>");
    	return;
    }
   	System.out.println(sIndent + prop.getName() + "=" + value.toString()
   		+ "(" + value.getType().getType() + ")");
}







private CIMObjectPath getPathFromObject(CIMInstance o)
{
	String cn = o.getClassName();
    Vector vKeyVals = o.getKeyValuePairs();
    // Host and namespace come from the current device, so the next association query goes to the
    // same server and namespace.
    CIMObjectPath p = new CIMObjectPath(cn, vKeyVals);
	p.setNameSpace(_pDevice.getNameSpace());
	p.setHost(_pDevice.getHost());
	return p;
}








/**
 * Units that are zero are left out, and milliseconds are always shown; e.g. 125300 ms gives 2
 * minutes, 5 seconds and 300 ms.
 */
private String getElapsedTime(long lStart, long lEnd)
{
    long lTotalTime = lEnd - lStart;
    int iMinutes = (int)(lTotalTime/60000);
    int iSeconds = (int)(lTotalTime%60000/1000);
    int iMilliSeconds = (int)(lTotalTime%1000);
    String sElapsedTime = "";

    if (iMinutes == 1)
	sElapsedTime += iMinutes + " minute,  ";
    else if (iMinutes > 1)
	sElapsedTime += iMinutes + " minutes,  ";

	if (iSeconds == 1)
	sElapsedTime += iSeconds + " second,  ";
    else if (iSeconds > 1)
	sElapsedTime += iSeconds + " seconds,  ";

    sElapsedTime += iMilliSeconds + " ms";

    return sElapsedTime;
}





/**
 * Returns the trimmed string value, or a marker word when the property is absent, has no value or
 * is not a string.
 */
private String getStringProperty(CIMInstance inst, String prop)
{
	CIMProperty instProp = inst.getProperty(prop);
	if (instProp == null)
	{
		System.out.println("** Missing property for String "+prop);
		return "MISSING";
	}
	CIMValue instVal = instProp.getValue();
	
	if (instVal == null)
	{
		System.out.println("** Missing value for String "+prop);
		return "UNKNOWN";
	}
	
	if (instVal.getType().getType() == CIMDataType.STRING)
	{
	    return ((String)instVal.getValue()).trim();
	}
	
	return "BADTYPE";
}





 public static void displaySyntax()
 {
    System.out.println("Usage: CimTest <ctrlfile> <host> [<port> [<namespace> [<user> <passwd>]]]");
    System.out.println("       Defaults:   ...     ...     5988 root administrator administrator");
 }

public static void main(String[] args)
{
    String ctrlfile  = "smisu";
    String host  = "cimserver.example";               //Host w/ CIM server
    String port = "5988";
    String namespace = "root"; //Where to enumerate CIM objects
    String user = "administrator";                             //User name
    String password = "administrator";                             //Password

      //------------------------------------------------------------------
      // Process command line arguments.
      //------------------------------------------------------------------
      if (args.length < 2)
      {
         displaySyntax();
         System.exit(-1);
      }
      if (args.length > 0)
         ctrlfile = args[0];
      if (args.length > 1)
         host = args[1];
      if (args.length > 2)
         port = args[2];
      if (args.length > 3)
         namespace = args[3];
      if (args.length > 4)
         user = args[4];
      if (args.length > 5)
         password = args[5];


 	CimTest cimTest = new CimTest(host, port, user, password, namespace);
 	cimTest.connect();
 	
 	//--- parse control file
 	try {cimTest.parse(ctrlfile);} catch (Exception e) {e.printStackTrace();}
 	// Without a profile from the first control line there is nothing to look for.
 	if (cimTest.sProfile == null) System.exit(1);

 	//--- find devices to start with
 	cimTest.findDevices();
      int n = cimTest.getDeviceCount();

 	//--- process all devices
 	System.out.println("Device count = "+n);
 	try
 	{
		 for (int i = 0; i < n; ++i)
		 {
		 	System.out.println("\nDevice["+i+"]");
		 	// An exception from any device stops the run with status 1; a failed reconnect inside
		 	// processDevice only skips that device.
		 	cimTest.processDevice(i);
		 }
	 }
 	catch (Exception e) {e.printStackTrace(); System.exit(1);}
 	System.exit(0);
}




 }
