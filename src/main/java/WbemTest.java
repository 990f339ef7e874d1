import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.mx.utilities.DebugOutput;
import com.hp.storage.dc.DCException;
import com.hp.storage.dc.TestConsumer;
import com.hp.storage.dc.WbemCollection;
import com.hp.storage.dc.WbemConsumer;
import com.hp.storage.dc.WbemHarvester;
import com.hp.storage.dc.WbemParser;
import com.hp.storage.dc.WbemTrace;
import com.hp.wbemutil.CIMUtil;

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

/**
 * Test program class using CIM Client to collect data. Uses a WbemCollection
 * loaded from a .ctl file parsed by WbemParser.
 *
 */

public class WbemTest
{
    protected String           _sCtrlfile = null;        // Name of .ctl file to use
    protected WbemCollection   _wc        = null;        // Collection to collect
    protected WbemConsumer     _wco       = null;        // Consumer
    protected CIMClient        _cClient   = null;        // CIMClient being used.
    protected CIMNameSpace     _cNameSpace;              // NameSpace of connection
    protected String           _sNameSpace;              // Namespace to use
    protected boolean          _bSSL;                    // Using SSL???
    protected String           _user;                    // user name to use
    protected String           _pass;                    // password to use
    protected String           _hostname;                // name of host being used.
    protected String           _port;                    // port number being used
    protected Vector           _vpDevice     = new Vector();     // List of found devices
    protected Vector           _voDevice     = new Vector();     // List of device CIMObjects
    protected Vector           _vsDeviceList = new Vector();
    protected Vector           _vsRegProfList = new Vector();
    protected int              _method;
    protected WbemTrace        _trace        = null;

    public WbemTest(String hst, String prt, String usr, String pas, String ns, int nMethod)
    {
        _hostname = hst;
        _port     = prt;
        _user     = usr;
        _pass     = pas;
        _sNameSpace  = ns;
        _method   = nMethod;


        // Property names of interest for devices and registered profiles.
        _vsDeviceList.add("Name");
        _vsDeviceList.add("NameFormat");
        _vsDeviceList.add("ElementName");
        _vsDeviceList.add("Dedicated");
        _vsDeviceList.add("OperationalStatus");
        _vsDeviceList.add("Caption");
        _vsDeviceList.add("Description");

        _vsRegProfList.add("RegisteredName");

        System.out.println("HOST   = " + _hostname);
        System.out.println("PORT   = " + _port);
        System.out.println("USER   = " + _user);
        // The password is masked in this output.
        System.out.println("PASSWD = ********");
        System.out.println("NAMESP = " + _sNameSpace);
        System.out.println("METHOD = " + _method);
        _wco = new TestConsumer();

        // Initialize Server-Side Logging (DebugOutput)
        DebugOutput.initializeServerSideDebugs("UnitTest");

        _trace = new WbemTrace();
    }


    /**
     *  Main operation for performing the collection.
     * @param sCtrlfile - control file to be used
     */
    protected void collectAll(String sCtrlfile)
    {
        // The path is relative to the working directory, so the program must be started from the
        // directory that holds config/datacol.
        _sCtrlfile = "./config/datacol/" + sCtrlfile;

        // Connect to server
        connect( );

        // Create collection to use by parsing the input ctrlfile.
        WbemParser wp = new WbemParser();
        _wc = wp.parse( _sCtrlfile );

        // Locate devices associated with the collect profiles
        findDevices( );
        int n = getDeviceCount( );
        System.out.println("Device count = "+n);
        for( int i = 0; i < n; i++ ) {

            CIMObjectPath pDevice = (CIMObjectPath)_vpDevice.elementAt( i );
            System.out.println("\nDevice[" + i + "]");

            processDevice( pDevice );
        }

        // close the client
        try {
            // Close errors are printed and not rethrown, so they never hide the collection output.
            _cClient.close( );
        }
        catch ( CIMException ce ) {
            System.out.println("CIMException on _cClient.close()");
            ce.printStackTrace();
        }
    }



    /**
     * connect to the server.
     */
    protected void connect( )
    {
        // If using port 5988 use non-SSL
        if ( _port.equals("5988") ) {
            // Only the exact string "5988" selects http. Every other port value, including one
            // with surrounding spaces, starts with https.
            _bSSL = false;
        }
        // Otherwise, use SSL
        else {
            _bSSL = true;
        }

        try {
            connect( _sNameSpace, _bSSL );
        }
        catch ( CIMException ce ) {
            // The first attempt failed, so the other protocol is tried once. A second failure is
            // printed and ends the program with status 1.
            _bSSL = !_bSSL;
            try {
                connect( _sNameSpace, _bSSL );
            }
            catch ( CIMException ce2 ) {
                System.out.println("EXCEPTION MAKING CONNECTION!!!!! " );
                ce2.printStackTrace();
                System.exit( 1 );
            }
        }
    }

    /**
     * connect to the server.
     * @param sNameSpace namespace to connect to
     * @param bSSL whether to use https
     * @throws CIMException if the connection attempt fails
     */
    protected void connect( String sNameSpace, boolean bSSL ) throws CIMException
    {
        String sProtocol = "http";
        if ( bSSL ) {
            sProtocol = "https";
        }
        CIMNameSpace cNameSpace = new CIMNameSpace( sProtocol + "://" + _hostname + ":" + _port, sNameSpace );
        try {
            System.out.println("Connect to "+_hostname+" in namespace "+sNameSpace+" with SSL=" + bSSL);
            // The client of a failed attempt is closed before it is replaced.
            if ( _cClient != null ) { _cClient.close( ); }
            _cClient = new CIMClient( cNameSpace, _user, _pass, 2 );

            // Run a trial (almost minimal overhead) operation to force CIMClient to attempt
            // a connection.

            _cClient.enumerateClassNames( new CIMObjectPath( "CIM_RegisteredProfile" ), false );
        }
        catch ( CIMException ce ) {
            System.out.println("Exception connecting: ID="+ce.getID()+"; Msg="+ce.getMessage());
            throw ce;
        }
    }


    /*
     * Finds [all] devices by leveraging the "Registered Profile" (and the
     * associated "Conforms To Profile" association).
     */
    protected void findDevices( )
    {
        String[] asProfiles = _wc.getProfileList();

        System.out.print("Finding devices of profile: ");
        for ( int i=0; i < asProfiles.length; i++ ) {
            System.out.print( asProfiles[i]+" " );
        }

        try {
            // Get array of CIMObjectPath for RegisteredProfile
            System.out.println("\n  Enumerating instances of CIM_RegisteredProfile...");
            Enumeration eRegisteredProfile = _cClient.enumerateInstanceNames( new CIMObjectPath("CIM_RegisteredProfile") );
            while ( eRegisteredProfile.hasMoreElements() ) { // For each RegisteredProfile
                CIMObjectPath pRegisteredProfile = (CIMObjectPath) eRegisteredProfile.nextElement();

                // Get the "Registered Profile" instance to obtain its "RegisteredName" property
                CIMInstance oRegisteredProfile = _cClient.getInstance( pRegisteredProfile, false, false, false, null );
                // A missing, null or non-string property comes back as "MISSING", "UNKNOWN" or
                // "BADTYPE". That text is then compared against the profile names like any real
                // name.
                String sRegisteredName = getStringProperty( oRegisteredProfile, "RegisteredName" );
                System.out.println("  RegisteredName="+sRegisteredName );

                // See if this RegisteredName matches any of the profile names in controlfile
                for ( int i=0; i < asProfiles.length; i++ ) {
                    // A profile name matches as a prefix or a suffix of RegisteredName. Each
                    // profile entry that matches repeats the association lookup, but a system
                    // already listed is not appended again.
                    if ( sRegisteredName.startsWith( asProfiles[i] ) ||
                        sRegisteredName.endsWith   ( asProfiles[i] )     ) {

                        // Use RegisteredProfile to obtain associated CIM_System instance names
                        Enumeration eDevice = CIMUtil.associatorNames( _cClient,
                                                                       pRegisteredProfile,
                                                                       "CIM_ElementConformsToProfile",
                                                                       "CIM_System",
                                                                       null,
                                                                       null );
                        while ( eDevice.hasMoreElements() ) {               // For each device implementing profile,
                            CIMObjectPath pDevice = (CIMObjectPath) eDevice.nextElement();
                            System.out.println("    "+pDevice.toString());
                            CIMInstance oDevice = _cClient.getInstance( pDevice, false, false, false, null );

                            // Add this CIM_System to the list of ones being checked, once.
                            if ( _vpDevice.contains( pDevice ) ) { continue; }
                            _vpDevice.add( pDevice );
                            // _vpDevice and _voDevice are appended together, so index i names the
                            // same device in both. getDeviceCount reads _voDevice while collectAll
                            // indexes _vpDevice, which relies on the two sizes staying equal.
                            _voDevice.add( oDevice );
                        }
                    }
                }
            }
        }

        catch ( CIMException ce ) {
            // One CIMException ends the whole search. Devices appended before it stay in the lists
            // and are still processed.
            System.out.println("EXCEPTION ENUMERATING RegisteredProfile!!!!! " );
            ce.printStackTrace();
        }
    }


    /**
     * get the count of devices currently known about.
     * @return number of devices found
     */
    protected int getDeviceCount( )
    {
        return _voDevice.size( );
    }

    /**
     * process a single device by the passed in object path.
     * @param pDevice object path of the device
     */
    protected void processDevice( CIMObjectPath pDevice )
    {
        
        // Date.getTime() is in milliseconds, which is the unit getElapsedTime expects.
        long lInfStartMillis = new Date().getTime();
    
        
        // Collect all from device using the parsed ctl file collection.
        WbemHarvester wh = new WbemHarvester( _wc, _wco);

        String sDevName = "dummy";
        DcController dcCtlr = DcController.getDefaultController( );
        try {
            // A DCException from one device is printed and the loop in collectAll goes on to the
            // next device.
            wh.collectFromDevice( _cClient, pDevice, -1L, -1L, _trace, sDevName, dcCtlr, _method );
        }
        catch ( DCException dce ) {
            System.out.println("DCException from collectFromDevice(): "+dce.getText());
            dce.printStackTrace();
        }
        
        
        long lInfEndMillis = new Date().getTime();
        
        

        System.out.println("");
        System.out.println( "Execution Time:  " + getElapsedTime( lInfStartMillis, lInfEndMillis ) );
        System.out.println("");
        
        
        
    }
    
    private String getElapsedTime( long lStart, long lEnd ) {
        
        
        long lTotalTime = lEnd - lStart;
        // For example, 125250 ms gives 2 minutes, 5 seconds and 250 ms, printed as "2 minutes,  5
        // seconds,  250 ms".
        int iMinutes = (int) (lTotalTime / (1000*60));
        int iSeconds = (int) ( (lTotalTime % (1000*60)) / 1000);
        int iMilliSeconds = (int) ( lTotalTime % 1000 );
        
        String sElapsedTime = "";
        
        // Minutes and seconds are left out when zero, so 800 ms prints as "800 ms". The
        // millisecond part is always printed.
        if (iMinutes == 1)
            sElapsedTime = sElapsedTime + iMinutes + " minute,  ";
        else if (iMinutes > 1)
            sElapsedTime = sElapsedTime + iMinutes + " minutes,  ";

        if (iSeconds == 1)
            sElapsedTime = sElapsedTime + iSeconds + " second,  ";
        else if (iSeconds > 1)
            sElapsedTime = sElapsedTime + iSeconds + " seconds,  ";

        sElapsedTime = sElapsedTime + iMilliSeconds + " ms";

        
        return sElapsedTime;
        
        
    }


    
    /**
     * Retrieve a string property value from the give CIM instance.
     * @param inst instance to read from
     * @param prop property name
     * @return trimmed value, or "MISSING", "UNKNOWN" or "BADTYPE"
     */
    private String getStringProperty(CIMInstance inst, String prop) {

        CIMProperty instProp = inst.getProperty(prop);
        if(instProp == null) {
            System.out.println("** Missing property for String "+prop);
            return "MISSING";
        }
        CIMValue instVal = instProp.getValue();
        if(instVal == null) {
            System.out.println("** Missing value for String "+prop);
            return "UNKNOWN";
        }
        if(instVal.getType().getType() == CIMDataType.STRING)
            return ((String) instVal.getValue()).trim();
        return "BADTYPE";
    }

    /**
     * main code to display proper syntax
     */
    public static void displaySyntax( )
    {
        System.out.println("Usage: WbemTest <ctrlfile> <host> [<port> [<namespace> [<user> <passwd>][<method>]]]");
        System.out.println("       Defaults:   ...     ...     5988 root administrator administrator 1");
    }

    /**
     * Main block of test code
     * @param args command line arguments
     */
    public static void main( String[] args )
    {
        String ctrlfile  = "smisu";
        String host      = "cimserver.example";
        String port      = "5989";
        String namespace = "root";
        String user      = "administrator";
        String password  = "administrator";
        int    method    = 1;
        
        // With fewer than two arguments the program exits before any defaults apply, so ctrlfile
        // and host must always be given.
        if ( args.length < 2 ) {
            displaySyntax( );
            System.exit( -1 );
        }
        
        if ( args.length > 0 ) { ctrlfile  = args[0]; }
        if ( args.length > 1 ) { host      = args[1]; }
        if ( args.length > 2 ) { port      = args[2]; }
        if ( args.length > 3 ) { namespace = args[3]; }
        if ( args.length > 4 ) { user      = args[4]; }
        if ( args.length > 5 ) { password  = args[5]; }
        // A non-numeric method argument throws NumberFormatException here, outside the try block,
        // and ends main.
        if ( args.length > 6 ) { method    = Integer.parseInt(args[6]); }      

        WbemTest wbemTest = new WbemTest( host, port, user, password, namespace, method );
        try {
            // Any exception escaping the collection, such as a failure from parse or close, is
            // printed here rather than ending main abruptly, and gives exit status 1.
            wbemTest.collectAll( ctrlfile );
        }
        catch ( Exception e ) {
            e.printStackTrace();
            System.exit( 1 );
        }
        System.exit( 0 );
    }
}
