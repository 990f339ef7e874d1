/*
 * Connects to a WBEM server with a CIMClient, fetches one storage-system instance by object path
 * and prints a fixed set of its properties. Each test first calls connect(), which picks HTTP or
 * HTTPS from the port and retries once with the other protocol, and only then uses m_cClient.
 * test1 parses a complete path string, while test2 assembles the path from namespace, class and
 * keys.
 */
import com.hp.storage.dc.WbemCollection;

import java.util.Vector;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;

public class PathTest 
{
	protected String _sCtrlfile = null;
	protected WbemCollection _wc = null;
	protected CIMClient m_cClient = null;
	protected CIMNameSpace m_cNameSpace;
	protected String m_sNameSpace;
	protected boolean m_bSSL;
	private String m_user;
	private String m_pass;
	private String m_hostname;
	private String m_port;
	private Vector vpDevice = new Vector();
	private Vector voDevice = new Vector();
	private Vector vsDeviceList = new Vector();
	private Vector vsRegProfList = new Vector();
	private CIMObjectPath _pDevice = null;
	private int method = 1;

	String sProfile;
	int nNavigation = 0;
	String [][] aasAssoc = new String[10][10];
	String [][] aasRole = new String[10][10];
	String [][] aasObject = new String[10][10];
	Vector [][] aavsAttribs = new Vector[10][10];
	String [] asPrint = new String[10];
	int [] anAssoc = new int[10];
	int nPos = 0;
	int nAssociation = 0;
	String sRole = null;
	String sOut = null;
	
	private final static String[] asProfiles = {"Array", "Switch", "In Band Virtualization", 
		"Storage Library", "FC HBA"};
	
	public PathTest(String hst, String prt, String usr, String pas, String ns)
	{
		m_hostname = hst;
		m_port = prt;
		m_user = usr;
		m_pass = pas;
		m_sNameSpace = ns;
		vsDeviceList.add("Name"  );
		vsDeviceList.add("NameFormat");
		vsDeviceList.add("ElementName" );
		vsDeviceList.add("Dedicated" );
		vsDeviceList.add("OperationalStatus" );
		vsDeviceList.add("Caption" );
		vsDeviceList.add("Description" );
		vsRegProfList.add("RegisteredName");
	}

    //-----------------------------------------------------------------------
	//   Testing pure CIMObjectPath stuff
	//-----------------------------------------------------------------------
	protected void test1()
		throws Exception
	{
		connect();
		
		System.out.println("Creating CIMObjectPath from toString()..." );
		
		// The string form carries host, port, namespace, class and both keys in one piece.
		CIMObjectPath pArray = new CIMObjectPath(
			"https://cimhost.lab.example:5989/root/EVA:HPEVA_StorageSystem.Name=\"50001FE150014410\",CreationClassName=\"HPEVA_StorageSystem\"");
		System.out.println("  " + pArray.toString());
		// If both connection attempts failed, connect() only printed the error, so this call meets
		// whatever client the last attempt left in m_cClient.
		CIMInstance oArray = m_cClient.getInstance(pArray, false, false, false, null);
		printObject(oArray,vsDeviceList,2);
	}

	protected void test2()
		throws Exception
	{
		connect();
		
		System.out.println("Creating CIMObjectPath from pieces (minus host)..." );
		
		// Only namespace, class and the two keys are set; the namespace is fixed to "root/EVA"
		// whatever namespace was given to connect().
		CIMObjectPath pArray = new CIMObjectPath();
		pArray.setNameSpace("root/EVA");
		pArray.setObjectName("HPEVA_StorageSystem");
		pArray.addKey("Name", new CIMValue("50001FE150014410"));
		pArray.addKey("CreationClassName", new CIMValue("HPEVA_StorageSystem"));
		System.out.println("  " + pArray.toString());
		CIMInstance oArray = m_cClient.getInstance(pArray, false, false, false, null);
		printObject(oArray,vsDeviceList,2);
	}

	protected void connect()
	{
		// Port "5988" is tried as plain HTTP first and any other port as HTTPS; the catch below
		// flips the choice once, so a plain HTTP server on another port still gets an HTTP attempt
		// second.
		if (m_port.equals("5988"))
			m_bSSL = false;
		else
			m_bSSL = true;
		
		try
		{
			connect(m_sNameSpace, m_bSSL);
		}
		catch (CIMException ce)
		{
			m_bSSL = !m_bSSL;
			try
			{
				connect(m_sNameSpace, m_bSSL);
			}
			catch (CIMException ce2) 
			{
				// After the second failure nothing is thrown, and the caller carries on
				// regardless.
				System.out.println("EXCEPTION MAKING CONNECTION!!!!! ");
				ce2.printStackTrace();
			}
		}
	}
	
	protected void connect(String sNameSpace, boolean bSSL) 
			throws CIMException
	{
		String sProtocol = "http";
		if (bSSL)
			sProtocol = "https";
		CIMNameSpace cNameSpace = 
			new CIMNameSpace(sProtocol + "://" +
				m_hostname + ":" + m_port, sNameSpace);
		
		try
		{
			System.out.println("Connect to " + m_hostname + " in namespace " + sNameSpace +
								" with SSL=" + bSSL );
			// The client of a failed attempt is closed before it is replaced.
			if (m_cClient != null)
				m_cClient.close();
			m_cClient = new CIMClient(cNameSpace,
					   				    m_user,
										m_pass,
										2);
			// Try a very simple command to test the connection   
			m_cClient.enumerateInstanceNames(new CIMObjectPath("CIM_ComputerSystem"));
		}
		catch (CIMException ce)
		{
			System.out.println("Exception connecting: ID=" + ce.getID() + "; Msg=" + ce.getMessage());
			// Rethrown so the no-argument connect() can retry with the other protocol.
			throw ce;
		}
	}
	
	/**
	 * Prints the instance name indented by nIndent spaces, then each property named in vsField in
	 * that order, or every property the instance holds when vsField is empty, labelled "?" in case
	 * one is null.
	 */
	protected void printObject(CIMInstance o, Vector vsField, int nIndent)
   	{
		String sIndent = "";
		for (int i = 0; i < nIndent; i++)
			sIndent = sIndent + " ";
		System.out.println(sIndent + "--" + o.getName() + "--");
		int n = vsField.size();
		if (n == 0)
		{
			Vector vProps = o.getProperties();
			for (int i = 0; i < vProps.size(); i++)
			{
				CIMProperty prop = (CIMProperty)vProps.elementAt(i);
				printProperty(prop, sIndent, "?");
			}
			return;
		}
		for (int i = 0; i < n; i++)
		{
			CIMProperty prop = o.getProperty((String)vsField.get(i));
			printProperty(prop, sIndent, (String)vsField.get(i));
		}
   	}

    protected void printProperty(CIMProperty prop, String sIndent, String sPropName)
	{
		// A property absent from the instance is reported under the requested name, since there is
		// no CIMProperty to take a name from.
		if (prop == null)
		{
			System.out.println(sIndent + sPropName + "=<not present>");
			return;
		}

		CIMValue value = prop.getValue();
		
		if (value == null)
		{
			System.out.println(sIndent + prop.getName() + "=<no value>");
			return;
		}
		else
			System.out.println(sIndent + prop.getName() + "=" + value.toString() + 
                                   "(" + value.getType().getType() + ")");
	}
	
	/**
	 * Splits a millisecond span into whole minutes, leftover seconds and leftover milliseconds,
	 * leaving out zero minutes or seconds; e.g. 125430 ms gives "2 minutes,  5 seconds,  430 ms",
	 * while 800 ms gives just "800 ms".
	 */
	private String getElapsedTime(long lStart, long lEnd)
	{
		long lTotalTime = lEnd - lStart;
		int iMinutes = (int)(lTotalTime/60000);

		int iSeconds = (int)((lTotalTime % 60000)/1000);
		int iMilliSeconds = (int)(lTotalTime % 1000);

		String sElapsedTime = "";

		if(iMinutes == 1)
			sElapsedTime += iMinutes + " minute,  ";
		else if(iMinutes > 1)
			sElapsedTime += iMinutes + " minutes,  ";

		if(iSeconds == 1)
			sElapsedTime += iSeconds + " second,  ";
		else if(iSeconds > 1)
			sElapsedTime += iSeconds + " seconds,  ";

		sElapsedTime += iMilliSeconds + " ms";

		return sElapsedTime;
	}

    /**
     * Returns the trimmed string value, or a sentinel that tells the failures apart: "MISSING" for
     * no property, "UNKNOWN" for no value, "BADTYPE" for any non-string type.
     */
    private String getStringProperty(CIMInstance inst, String prop)
    {
		CIMProperty instProp = inst.getProperty(prop);

		if (instProp==null)
		{
			System.out.println("** Missing property for String "+prop);
			return "MISSING";
		}

		CIMValue instVal = instProp.getValue();

		if (instVal==null)
		{
			System.out.println("** Missing value for String "+prop);
			return "UNKNOWN";
		}
		// Only string-typed values are returned
		if (instVal.getType().getType() == CIMDataType.STRING)
			return ((String)instVal.getValue()).trim();

		// Bad type
		return "BADTYPE";
	}

	public static void displaySyntax()
	{
		System.out.println("Usage: Pathtest <host> [<port> [<namespace> [<user> <passwd>]]]");
		System.out.println("       Defaults: ...     5989 root administrator administrator");
	}

	/**
	 * Arguments override the defaults by position, so user and password can only be given after
	 * port and namespace. Only test2 runs, and the exit status is 1 if it throws, else 0.
	 */
	public static void main(String[] args)
	{
		String host = "cimhost";
		String port = "5989";
		String namespace = "root";
		String user = "administrator";
		String password = "administrator";

		// With no host the usage text is shown and the exit status is -1; every later argument is
		// optional.
		if (args.length < 1)
		{
			displaySyntax();
			System.exit(-1);
		}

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


		PathTest pathTest = new PathTest(host, port, user, password, namespace);

		try 
		{ pathTest.test2(); }
		catch (Exception e)
		{ e.printStackTrace(); System.exit(1); }

		System.exit(0);
	}
}
