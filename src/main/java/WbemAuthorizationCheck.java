/*
 * Checks whether a user name and password are accepted by a WBEM server: five required arguments
 * plus an optional verbosity and password-display flag configure an MxWBEMConnect, whose
 * checkAuthorization() result is printed as passed or failed. All settings are applied before that
 * call, and the echo of them is read back from the connection object rather than from the
 * arguments.
 */
import com.hp.mx.core.utilities.wbem.MxWBEMConnect;

public class WbemAuthorizationCheck
{
    public static void main(String[] args) {
        // Fewer than five arguments print the usage text and exit with -1; the two optional ones
        // follow by position.
        if ( args.length < 5 )
        {
            System.out.println("\n\nUSAGE: \n" +
                               "WbemAuthorizationCheck <host> <port> <iopnamespace> <user> <password> [verbosity level] [print_passwd \"true\"|\"false\" ]" +
                               "\n\n" +
                               "Verbosity level:  0 - Almost no outpu except for unexpected exceptions. \n " +
                               "3 - Only the most basic and useful info, no error reporting. \n " +
                               "5 - All info is output, except for Exception details. 9 - Same as 5, but adds Exception " +
                               "details. 10 and above - Everything possible.\n\n");
            System.exit(-1);
        }
  
        // Default verbosity and password settings: 5 and hide password
        String visible_password = "*******";
        int DEBUG_LEVEL = 5;
        boolean show_password = false;
        
        String host = args[0];
        String port = args[1];
        String iopnamespace = args[2];
        String user = args[3];
        String password = args[4];
                
        if ( args.length > 5 ) {
            try {
                // A non-numeric verbosity is ignored and the default 5 stays.
                DEBUG_LEVEL = Integer.parseInt( args[5] );
            } catch ( NumberFormatException nfe ) {}
        }
  
        // The password is echoed only when the seventh argument is "true", ignoring case and
        // surrounding spaces; otherwise the asterisks are shown.
        if ( args.length > 6 && args[6].trim().equalsIgnoreCase( "true" ) )
        {
            show_password = true;
            visible_password = password;
        }
        System.out.println("\nTESTING CREDENTINALS VIA MxWBEMConnect::checkAuthorization() ....\n");
        MxWBEMConnect wc = new MxWBEMConnect();              
        boolean passed = false;
                
        try {
            wc.enableToolTracing(true, DEBUG_LEVEL);
            wc.setNonSSLEnabledFlag(true);
            // Port "5988" selects http and any other port https; a non-numeric port makes parseInt
            // throw inside the try, which counts as a failed check.
            if ( port.equals( "5988" ) )
      {
                wc.setPort( Integer.parseInt( port ), "http");
                wc.setProtocol( "http" );
      }
            else
      {
                wc.setPort( Integer.parseInt( port ), "https");
                wc.setProtocol( "https" );
      }
            wc.setManagedSystem( host );
            wc.setNamespace( iopnamespace );
            wc.setUser( user );
            wc.setPasswd( password );          

            String signon_msg = "\nTesting with \n" +
                    "  host:      " + wc.getManagedSystem() + "\n" +
                    "  port:      " + wc.getPort() + "\n" +
                    "  protocol:  " + wc.getProtocol() + "\n" +
                    "  namespce:  " + wc.getNamespace() + "\n" +
                    "  verbosity: " + DEBUG_LEVEL + "\n" +
                    "  user:      " + wc.getUser() + "\n" +
                    "  password:  " + visible_password + "\n";
            System.out.println( signon_msg );
            
            passed = wc.checkAuthorization();
        }
        catch ( Exception e )
        {
            System.out.println( "Exception caught while checking authorization.\n\n" );
	    e.printStackTrace();
        }
                
        // passed stays false after any exception, so an error and a rejected login both print
        // FAILED, and the program ends normally in either case.
        if (passed)
            System.out.println( "\nAUTHORIZATION CHECK PASSED\n" );
        else
            System.out.println( "\nAUTHORIZATION CHECK FAILED\n" );
    }
}
