import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;
import org.snia.wbem.client.CIMOMHandle;

/**
 *
 * This Java program is a simple CIM client demo.
 * It connects to a CIM server and runs an enumerate
 * operation for a class, printing the results.
 *
 */


public class wbemx {

  /**
   * The main entry point of the application
   */
  public static void main(String[] args)
  {
    // All seven arguments are required, and none has a default.
    if (args.length < 7) {
        System.out.println("\n\nUSAGE: \nwbemx <host> <port> <namespace> <user> <password> <methodName> <className> \n\n");
        System.exit(-1); }
    String host       = args[0]; 
    String port       = args[1];
    String ns         = args[2]; 
    String user       = args[3]; 
    String password   = args[4]; 
    String method     = args[5];
    String cimclass   = args[6];

    try {   
      CIMOMHandle cc = connect(host, port,
                   ns, user, password);
      execMethod(cc, method, cimclass, ns); 
    }
    catch(CIMException ce) {
      System.out.println("\n\nConnection Error");
      ce.printStackTrace();
    }
  }
  

  /**
   * Execute the specified WBEM method for the specified class.
   */
  public static void execMethod(CIMOMHandle cc, String method, String cimclass, String ns)
  {
    try {
        String[] props = null;
        int cnt = 0;
        //walks through all the instances of the specified
        //class and prints out the instance names and instances.
        if (method.equalsIgnoreCase("enumerateInstanceNames")) {
            System.out.println("\n\nenumerInstanceNames of "+cimclass+" in namespace "+ns+" ...");
            Enumeration e = cc.enumerateInstanceNames( new CIMObjectPath(cimclass));

            //print the object path and the instance for each name
            cnt = 0;
            while (e.hasMoreElements()) 
            {
                CIMObjectPath cimObjPath = (CIMObjectPath)e.nextElement();
                // The count is pre-incremented, so numbering starts at 1. A failure fetching one
                // instance is reported and the loop moves on to the next name.
                System.out.println("\n\nCIMObjectPath: "+(++cnt)+"\n");
                System.out.println(cimObjPath.toString());
                
                try {
                    CIMInstance cimInst = cc.getInstance(cimObjPath, false, false, false, null);
                    System.out.println("\nHere is the corresponding CIMInstance:");
                    printInstance(cimInst);
                }
                catch (Exception ex) {
                    System.err.println("\nERROR getting corresponding CIMInstance for ObjectPath: "+cnt);
                    ex.printStackTrace();
                }
            }
            return;
        }
        
        if (method.equalsIgnoreCase("enumerateInstances")) {
            System.out.println("\n\nEnumerInstances of "+cimclass+" in namespace "+ns+" ...");
            // The namespace is put into the object path here. A null props array is passed as the
            // property list.
            Enumeration e = cc.enumerateInstances( new CIMObjectPath(cimclass, ns), true, false, false, true, props );
            cnt = 0;
            while (e.hasMoreElements())
            {
                CIMInstance ci = (CIMInstance)e.nextElement();
                System.out.println("\nCIMInstance: "+(++cnt)+"\n");
                printInstance(ci);
            }
            return;
        }

        if (method.equalsIgnoreCase("referenceNames")) {
            System.out.println("referenceNames Not implemented yet.");
            return;
        }
        
        System.out.println("\n\nERROR - Unexpected method specified: "+method);
        return;
    }
    catch (Exception e) {
      // Errors from the enumeration itself end this method after being printed. Errors from a
      // single getInstance are handled inside the loop.
      System.err.println("\n\nERROR executing "+method+" for class "+cimclass);
      e.printStackTrace();
    }
  }


  /**
   * Connect to the specified server,using the specified WBEM namespace, user id,
   * and password.
   */
  public static CIMOMHandle connect(String host, String port, String namespace,
                              String user, String pass)
    throws CIMException
  {
    port = port.trim();
    boolean bSSL = true;
    // Any port other than 5988 starts with https, so this branch keeps the default.
    if (port.equals("5989") ) {
        bSSL = true;
    }
    else if (port.equals("5988") ) {
        bSSL = false;
    }

    CIMOMHandle client = null;
    try {
        client = connect( host, port, namespace, user, pass, bSSL );
    }
    catch (CIMException ce) {
        // If authorization failure CIMException occurs, raise it as exception.
        if ( "CIM_ERR_ACCESS_DENIED".equals( ce.getID() ) ) {
            throw ce;
        }

        // For all other errors, it may be just using http or https wrong.
        // Attempt again using the other...
        bSSL = !bSSL;
        client = connect( host, port, namespace, user, pass, bSSL );
    }

    return client;
  }


  /**
   * Connect to the CIM_OM using https or http, as specified.
   */
    public static CIMOMHandle connect (String host, String port, String namespace,
                                  String user, String pass, boolean ssl)
            throws CIMException
    {
        CIMNameSpace cNameSpace;
        
        if(ssl) {
            //attempt to use https with the server
            cNameSpace = new CIMNameSpace (getCimNamespaceUrl("https",host,port), namespace);
        }
        else {
            //attempt to use http with the server
            cNameSpace = new CIMNameSpace (getCimNamespaceUrl("http",host,port), namespace);
        }

        CIMClient cc = new CIMClient (cNameSpace, user, pass, 2);
        // The timeout is 60000 ms, that is 60 seconds.
        cc.setTimeout(60000);
       
        //run a trial operation to force CIMClient to attempt a connection
        cc.enumerateClassNames( new CIMObjectPath("CIM_ComputerSystem"),false);

        return cc;
    }
  
    public static String getCimNamespaceUrl(String protocol, String ip, String port) {
        return (protocol + "://" + ip + ":" + port + "/cimom");
    }
    
    public static void printInstance(CIMInstance inst)
    {
        System.out.println("  ClassName: "+inst.getClassName());

        Vector props = inst.getKeyValuePairs();
        
        if (!props.isEmpty()) {
            Iterator itr = props.iterator();
            while(itr.hasNext()) {
                System.out.println("  "+itr.next().toString());
            }
        }
        else {
            System.out.println("  NO KeyValuePairs returned. ");
        }
        

        try {   // Throws exception if does not exist.
            System.out.print("  DeviceID special: ");
            // When DeviceID is absent, getProperty or getValue fails and the empty catch swallows
            // it. The label is already printed without a newline, so the next output continues on
            // the same line.
            System.out.print( inst.getProperty("DeviceID").getValue().toString() + "\n" );
        }
        catch (Exception e) {}
        
        
        props = inst.getProperties();
        if( !props.isEmpty() ) {
            Iterator propsItr = props.iterator();
            System.out.println("  \nInstance's Properties:");
            while(propsItr.hasNext()) {
                CIMProperty prop = (CIMProperty)propsItr.next();
                if (prop == null) {
                    System.out.println("null property");
                    continue;
                }
                String prpName   = prop.getName();
                // A null name is printed as an empty string.
                if ( prpName == null ) {
                    prpName = "";
                }
                String isKey = Boolean.toString( prop.isKey() );     // boolean
                CIMValue cvVal = prop.getValue();
                String sType = "null";
                String sVal  = "null";
                
                // A property with no value is reported by name and skipped.
                if ( cvVal == null ) {
                    System.out.println(" "+prpName+" returned null");
                    continue;
                }
                
                sType = cvVal.getType().toString();
                sVal  = cvVal.getValue().toString();
                System.out.println("  key: " + isKey+" "+sType+":"+prpName+"=="+sVal);
            }
        }
        else {
            System.out.println("  Instance's property list is null, continue");
        }
    }

}
