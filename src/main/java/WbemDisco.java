/*
 * Discovers storage devices through a CIM server and prints them. main takes host, port, namespace
 * and credentials from the arguments or a Gui dialog. connect then opens the shared _cClient, and
 * findDevices walks it from RegisteredProfile to ComputerSystem to PhysicalPackage to Product,
 * printing each step. Only profiles whose RegisteredName begins or ends with an entry of
 * asProfiles are followed, and FC HBA systems go through their PortControllers first. connect must
 * run before findDevices, because every lookup uses _cClient; most lookup failures are printed and
 * that branch is skipped.
 */
import com.hp.storage.util.Gui;
import com.hp.wbemutil.CIMUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;

public class WbemDisco
{
	/**
	 * Stays null until connect(String, boolean) succeeds; every query in findDevices,
	 * processProfile and findProduct goes through it.
	 */
	protected CIMClient		_cClient		= null;
	/**
	 * Built with http in the constructor, while connect(String, boolean) builds its own namespace
	 * from the chosen protocol.
	 */
	protected CIMNameSpace	_cNameSpace;
	protected String		_sNameSpace;
	private String			_user;
	private String			_pass;
	private String			_hostname;
	private String			_port;
	/**
	 * Holds the scheme of the latest connection attempt; connect flips it before retrying.
	 */
	private boolean			_bSSL;

	/**
	 * List of Storage RegisteredProfile names to look for.
	 */
	private static final String[]	asProfiles		= { "Array",
														"Switch",
														"In Band Virtualization",
														"Storage Library",
														"FC HBA" };

	/**
	 * Only stores the arguments and echoes them; the password is masked in the output and no
	 * connection is made here.
	 */
	public WbemDisco(String hst, String prt, String usr, String pas, String ns)
	{
		_hostname = hst;
		_port = prt;
		_sNameSpace = ns;
		_user = usr;
		_pass = pas;
		_cNameSpace = new CIMNameSpace("http://" + _hostname + ":" + prt, ns);

		System.out.println("HOST   = " + _hostname);
		System.out.println("PORT   = " + _port);
		System.out.println("NAMESP = " + _sNameSpace);
		System.out.println("USER   = " + _user);
		System.out.println("PASSWD = *****");
	}

	/**
	 * Port "5988" starts with http and any other port with https; on failure the other scheme is
	 * tried once, and a second failure ends the process with status 1. With the default port 5989,
	 * https is tried first, then http.
	 */
	protected void connect()
	{
		if (_port.equals("5988"))
		{
			_bSSL = false;
		}
		else
		{
			_bSSL = true;
		}
		
		try
		{
			connect(_sNameSpace, _bSSL);
		}
		catch (CIMException ce)
		{
			printError("connecting with SSL=" + _bSSL, ce);

			_bSSL = !_bSSL;
			
			try {
				connect( _sNameSpace, _bSSL );
			}
			catch (CIMException ce2)
			{
				printError("connecting with SSL=" + _bSSL, ce2 );
				System.exit(1);
			}
		}		
	}
	
	protected void connect(String sNameSpace, boolean bSSL)
			throws CIMException
	{
		String sProtocol = "http";
		if (bSSL)
		{
			sProtocol = "https";
		}

		CIMNameSpace cNameSpace = new CIMNameSpace(sProtocol + "://"
				+ _hostname + ":" + _port, sNameSpace);

		try
		{
			System.out.println("Connect to " + _hostname 
					+ " in namespace " + sNameSpace + " with SSL=" + bSSL);

			// The client of a failed attempt is closed before it is replaced.
			if (_cClient != null)
				_cClient.close();
			// 2 selects the client's authentication scheme
			_cClient = new CIMClient(cNameSpace, _user, _pass, 2);

			/*
			 * Verify that the connection is OK.
			 */
			_cClient.enumerateClassNames( new CIMObjectPath( "CIM_RegisteredProfile"), false );
			
			return;
		}
		catch (CIMException ce)
		{
			// Rethrown unchanged so that connect() can decide whether to retry with the other
			// scheme.
			throw ce;
		}
	}

	/**
	 * For each top-level profile it prints the profile, keeps it only if its name matches
	 * asProfiles, and then lists the conforming ComputerSystems with their product data.
	 */
	protected void findDevices()
	{
		System.out.println("\nEnumerating instances of CIM_RegisteredProfile...\n");

		List lProfiles = getRegisteredProfiles( _cClient );
		/*
		 * Loop through all profiles, and all supported interop profiles.
		 */
		for (int j = 0; j < lProfiles.size(); j++)
		{
			CIMObjectPath pRegisteredProfile = ( CIMObjectPath ) lProfiles.get( j );
			String sRegisteredName = processProfile( _cClient, pRegisteredProfile );
			if( sRegisteredName == null )
			{
				continue;
			}
			
			/*
			 * Loop through interesting profiles defined above.
			 */
			 boolean bInteresting = false;
			 // A name matches when it begins or ends with an entry, so "Array" qualifies but a
			 // name holding "Array" only in the middle does not.
			 for( int i = 0; i < asProfiles.length; i++ )
			 {
			 	if( sRegisteredName.endsWith( asProfiles[ i ] ) ||
			 		sRegisteredName.startsWith( asProfiles[ i ] ) )
			 	{
			 		bInteresting = true;
			 		break;
			 	}
			 }
			 
			 if( !bInteresting )
			 {
				continue;
			 }

			Enumeration eSystem = null;
			try
			{
				// If this association fails, the whole profile is skipped, not just one system.
				eSystem = CIMUtil.associatorNames( _cClient, pRegisteredProfile,
						"CIM_ElementConformsToProfile", "CIM_ComputerSystem",
						null, null );
			}
			catch (CIMException ce)
			{
				printError("following [RegisteredProfile] --ElementConformsToProfile-> [ComputerSystem]", ce );
				continue;
			}
						
			while (eSystem.hasMoreElements())
			{
				CIMObjectPath pSystem = (CIMObjectPath) eSystem.nextElement();

				System.out.println( "  " + pSystem.toString());
				System.out.println( "    NameSpace = " + pSystem.getNameSpace());
				
				/*
				 * HBA profiles: find products through their port controllers.
				 */
				if( sRegisteredName.startsWith( "FC HBA" ) ||
					sRegisteredName.endsWith( "FC HBA" ) )
				{
					Enumeration ePortController = null;
					try
					{
						ePortController = CIMUtil.associatorNames(_cClient,
								pSystem, "CIM_SystemDevice",
								"CIM_PortController", null, null);
					}
					catch (CIMException ce)
					{
						printError("following [ComputerSystem] --SystemDevice-> [PortController]", ce );
						// This continue moves on to the next ComputerSystem of the same profile,
						// not to the next profile.
						continue;
					}
					
					// An empty result is only reported; the loop below then runs zero times.
					if (!ePortController.hasMoreElements())
					{
						System.out.println("**  No PortController found for HBA provider");
					}
					
					while (ePortController.hasMoreElements())
					{
						CIMObjectPath pPortController = (CIMObjectPath) ePortController
								.nextElement();

						System.out.println("    HBA:" + pPortController.toString());
						
						// Indent 3 gives six spaces, placing the product lines under the HBA line.
						findProduct( _cClient, pPortController,	3, "CIM_Realizes" );
					}					

				}
				else
				{
					// Non-HBA systems reach their package directly; indent 2 gives four spaces.
					findProduct( _cClient, pSystem, 2, "CIM_ComputerSystemPackage" );
				}
				
			}	// end of ComputerSystem loop
		}	// end of RegisteredProfile loop
	}

	/**
	 * Returns a List of CIMObjectPaths for all of the RegisteredProfile
	 * instances that are not subprofiles.
	 */
	protected List getRegisteredProfiles( CIMClient cc )
	{
		/*
		 * Find all instances of CIM_RegisteredProfile
		 */
		ArrayList alRegisteredProfile = new ArrayList();
		Enumeration eAllRegisteredProfiles = null;
		Enumeration eRegisteredSubProfiles = null;
		
		try
		{
			eAllRegisteredProfiles = cc.enumerateInstanceNames(new CIMObjectPath(
				"CIM_RegisteredProfile" ) );
		}
		catch( CIMException ce )
		{
			printError( "enumerating RegisteredProfile", ce );
			// An empty list makes findDevices loop zero times, so the run ends with no devices.
			return alRegisteredProfile;
		}
		
		try
		{
			// Failure here is tolerated: the variable stays null and no profiles are removed.
			eRegisteredSubProfiles = cc.enumerateInstanceNames(new CIMObjectPath(
				"CIM_RegisteredSubprofile" ) );
		}
		catch( CIMException ce )
		{
			// No subprofiles found.
		}
		

			
		/*
		 * Add all RegisteredProfiles to the list.
		 */
		if( eAllRegisteredProfiles != null )
		{
			while( eAllRegisteredProfiles.hasMoreElements() )
			{
				CIMObjectPath pRegisteredProfile = (CIMObjectPath)eAllRegisteredProfiles.nextElement();
				alRegisteredProfile.add( pRegisteredProfile );
			}
		}
		
		/*
		 * Remove all RegisteredSubProfiles from the list.
		 */
		if( eRegisteredSubProfiles != null )
		{
			while( eRegisteredSubProfiles.hasMoreElements() )
			{
				CIMObjectPath pRegisteredSubProfile = (CIMObjectPath)eRegisteredSubProfiles.nextElement();
				// contains and remove compare by CIMObjectPath.equals, and each subprofile path
				// removes one matching entry.
				if( alRegisteredProfile.contains( pRegisteredSubProfile ) )
				{
					alRegisteredProfile.remove( pRegisteredSubProfile );
				}
			}
			
			// Both branches return the same list; only the removal step differs.
			return alRegisteredProfile;
		}
		
		/*
		 * No RegisteredSubProfiles were found.
		 */
		else
		{
			return alRegisteredProfile;
		}
	}

	
	/**
	 * Returns a List of CIMObjectPaths for all of the RegisteredProfile
	 * instances that are not subprofiles.
	 */
	protected List getRegisteredProfiles2( CIMClient cc )
	{
		/*
		 * Find all instances of CIM_RegisteredProfile
		 */
		ArrayList alRegisteredProfile = new ArrayList();
		Enumeration eRegisteredProfile = null;
		try
		{
			eRegisteredProfile = cc.enumerateInstanceNames(new CIMObjectPath(
				"CIM_RegisteredProfile" ) );
		}
		catch( CIMException ce )
		{
			printError( "enumerating RegisteredProfile", ce );
			return alRegisteredProfile;
		}
		
		/*
		 * Select only profiles without a SuperProfile.
		 */
 		while( eRegisteredProfile.hasMoreElements() )
 		{
 			CIMObjectPath pRegisteredProfile = (CIMObjectPath)eRegisteredProfile.nextElement();
 			
 			Enumeration eSuperProfile = null;
 			try
 			{
 				// A profile with no RegisteredProfile reached in the Antecedent role has no super
 				// profile and is kept.
 				eSuperProfile = CIMUtil.associatorNames(
 					cc, pRegisteredProfile,
					"CIM_SubProfileRequiresProfile", "CIM_RegisteredProfile",
					null, "Antecedent" );
 			}
			catch (CIMException ce)
			{
				printError("following [RegisteredProfile] --SubProfileRequiresProfile-> [RegisteredProfile]", ce );
				// A failed lookup drops the profile, since the continue skips the add below.
				continue;
			}
 			
 			if( !eSuperProfile.hasMoreElements() )
 			{
 				alRegisteredProfile.add( pRegisteredProfile );
 			}
 		}
 		
 		return alRegisteredProfile;
	}
	

	/**
	 * Given a RegisteredProfile CIMObjectPath, find all subProfiles and print a
	 * description.
	 * @return the profile's RegisteredName, or null if the instance could not be read
	 */
	protected String processProfile(CIMClient cc, CIMObjectPath pProfile )
	{

		CIMInstance oRegisteredProfile = null;
		try
		{
			// The false flags and null property list ask for the instance with all its properties;
			// on failure null is returned and findDevices skips the profile.
			oRegisteredProfile = cc.getInstance(pProfile, false, false, false,
					null);
		}
		catch (CIMException ce)
		{
			printError("on getInstance( RegisteredProfile )", ce );
			return null;
		}
		
		// Absent or non-string properties come back as markers, so a profile lacking
		// RegisteredName prints "<missing>", which matches no asProfiles entry.
		String sProviderVersion = getStringProperty( oRegisteredProfile, "ProviderVersion" );
		String sHPVersion = getStringProperty( oRegisteredProfile, "HPVersion" );
		String sRegisteredVersion = getStringProperty( oRegisteredProfile, "RegisteredVersion" );
		String sRegisteredName = getStringProperty( oRegisteredProfile, "RegisteredName" );

		System.out.println( "Profile.RegisteredName=" + sRegisteredName );
		System.out.println( "  Profile.RegisteredVersion=" + sRegisteredVersion );
		System.out.println( "  ProviderVersion=" + sProviderVersion );
		System.out.println( "  Profile.HPVersion=" + sHPVersion );

		/*
		 * Process all SubProfiles
		 */
		Enumeration eSubProfile = null;
		try
		{
			// Uses the field _cClient rather than cc; findDevices passes that same client.
			eSubProfile = CIMUtil.associatorNames( _cClient, pProfile, 
				"CIM_SubProfileRequiresProfile", "CIM_RegisteredSubProfile",
				null, "Dependent"	);
		}
		catch (CIMException ce)
		{
			// The profile name is still returned, so device discovery goes on even when
			// subprofiles can't be listed.
			return sRegisteredName;
		}
		
		while( eSubProfile.hasMoreElements() )
		{
			CIMObjectPath pSubProfile = (CIMObjectPath)eSubProfile.nextElement();

			CIMInstance oSubProfile = null;
			try
			{
				oSubProfile = _cClient.getInstance(pSubProfile, false, false,
						false, null);
			}
			catch (CIMException ce)
			{
				printError("on getInstance( RegisteredSubProfile )", ce );
				continue;
			}
			
			String sRegisteredName2 = getStringProperty( oSubProfile, "RegisteredName" );
			
			System.out.println( "    SubProfile.RegisteredName=" + sRegisteredName2 );
		}
		
		return sRegisteredName;
	}

	/**
	 * Only the first PhysicalPackage and its first Product are used; further matches are ignored.
	 */
	protected void findProduct(CIMClient cc, CIMObjectPath pDevice,
			int nIndent, String sAssociation)
	{
		CIMObjectPath pProduct = null;

		/*
		 * Find PhysicalPackage
		 */
		Enumeration ePhysicalPackage = null;
		try
		{
			ePhysicalPackage = CIMUtil.associatorNames(cc,
					pDevice, sAssociation,
					"CIM_PhysicalPackage", null, null);
		}
		catch (CIMException ce)
		{
			printError( "following .. --" + sAssociation + "-> [PhysicalPackage]", ce );
			return;
		}
		
		if (!ePhysicalPackage.hasMoreElements())
		{
			System.out.println("** CAN'T FIND PhysicalPackage");
		}
		
		// Reached with the same enumeration as the check above, so nothing has been consumed yet.
		if (ePhysicalPackage.hasMoreElements())
		{
			CIMObjectPath pPhysicalPackage = (CIMObjectPath) ePhysicalPackage
					.nextElement();

			/*
			 * Find Product
			 */
			Enumeration eProduct = null;
			try
			{
				// The GroupComponent role selects the Product that groups this package.
				eProduct = CIMUtil.associatorNames(cc,
						pPhysicalPackage,
						"CIM_ProductPhysicalComponent",
						"CIM_Product", null, "GroupComponent");
			}
			catch (CIMException ce)
			{
				printError("following [PhysicalPackage] --ProductPhysicalComponent-> [Product]", ce );
				return;
			}
			
			if (!eProduct.hasMoreElements())
			{
				System.out.println("!!!CAN'T FIND Product");
			}
			
			if (eProduct.hasMoreElements())
			{
				pProduct = (CIMObjectPath) eProduct.nextElement();
			}
		}

		// Null when either the package or the product lookup came back empty.
		if( pProduct == null )
		{
			System.out.println( "**  No product information found.");
			return;
		}
		
		// Each level adds two spaces, so nIndent 3 yields six.
		String sIndent = "";
		for( int i = 0; i < nIndent; i++ )
		{
			sIndent += "  ";
		}
		
		CIMInstance oProduct = null;
		try
		{
			oProduct = _cClient.getInstance(pProduct, false, false, false,
					null);
		}
		catch (CIMException ce)
		{
			printError("on getInstance( Product )", ce );
			return;
		}
		
		String sVendor = getStringProperty( oProduct, "Vendor" );
		String sName = getStringProperty( oProduct, "Name" );
		String sIdentifyingNumber = getStringProperty( oProduct, "IdentifyingNumber" );

		System.out.println( sIndent + "Vendor=" + sVendor );
		System.out.println( sIndent + "Name=" + sName );
		System.out.println( sIndent + "IdentifyingNumber=" + sIdentifyingNumber );

	}

	/**
	 * Return a CIMProperty string value or a string error indicator.
	 */
	private String getStringProperty(CIMInstance inst, String prop)
	{
		// Never returns null: a missing property gives "<missing>", a null value "<no value>", a
		// non-string type such as an integer "<bad type>", and strings are trimmed, so "  X "
		// becomes "X".
		CIMProperty instProp = inst.getProperty(prop);
		if (instProp == null)
		{
			return "<missing>";
		}
		CIMValue instVal = instProp.getValue();
		if (instVal == null)
		{
			return "<no value>";
		}
		if (instVal.getType().getType() == CIMDataType.STRING)
		{
			return ((String) instVal.getValue()).trim();
			
		}
		return "<bad type>";
	}

	/**
	 * Prints the error message and the exception's stack trace.
	 */
	private void printError(String sErrorMsg, CIMException ce)
	{
		// Prints the context text, the exception message and its ID, then the stack trace, and
		// lets the caller carry on.
		System.out.println("*** Error " + sErrorMsg + " - " + ce.getMessage()
				+ " (" + ce.getID() + ") ***");
		ce.printStackTrace();
	}

	public static void displaySyntax()
	{
		System.out
				.println("Usage: WbemDisco <host> [<port> [<namespace> [<user> <passwd>]]]");
		System.out
				.println("       Defaults:   ...    5988 root administrator administrator");
	}

	public static void main(String[] args)
	{
		String host = "cimserver.example";
		String port = "5989";
		String namespace = "root";
		String user = "administrator";
		String password = "administrator";
	
		// With zero or one argument a dialog is shown; the single argument, if given, is handed to
		// it.
		if( args.length <= 1 )
		{
			Gui g = new Gui();
			Properties p = null;
			if( args.length == 1 )
				p = g.getUserInput(args[0]);
			else
				p = g.getUserInput();
			
			// empty or missing input means the dialog was cancelled
			if( p != null && p.size() != 0 )
			{
				// Dialog values replace args completely, so all five positions come from the
				// dialog.
				args = new String[5];
				args[0] = p.getProperty("ip" );
				args[1] = p.getProperty("port" );
				args[2] = p.getProperty("namespace" );
				args[3] = p.getProperty("user" );
				args[4] = p.getProperty("pass" );
			}
		}

		
		// Each present argument overrides its default by position: "h 5988" gives host h and port
		// 5988 with the other defaults, and a cancelled dialog with one argument keeps that
		// argument as host.
		if (args.length > 0)
		{
			host = args[0];
		}

		if (args.length > 1)
		{
			port = args[1];
		}

		if (args.length > 2)
		{
			namespace = args[2];
		}

		if (args.length > 3)
		{
			user = args[3];
		}

		if (args.length > 4)
		{
			password = args[4];
		}

		WbemDisco wbemDisco = new WbemDisco(host, port, user, password, namespace );
		// connect sets _cClient, which findDevices needs, so this order is required.
		wbemDisco.connect();
		wbemDisco.findDevices();

		// Exits explicitly with status 0 once discovery finishes.
		System.exit(0);
	}

}
