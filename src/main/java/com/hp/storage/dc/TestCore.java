/*
 * Command-line harness that connects to a CIM server, finds the registered profiles whose names
 * match one of four supported names, and runs a data collection for each managed element of each
 * match. The connect methods choose SSL or plain HTTP and record the protocol in _sProtocol, which
 * main reads through getProtocol, so getProtocol is only meaningful after a connect call.
 * IdGenerator hands out sequential ids to DataOperations from a static counter, and main prints
 * that counter when every collection has run.
 */
package com.hp.storage.dc;

import com.hp.mx.core.objectmodel.MxGUID;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.dataaccess.IdentityProvider;
import com.hp.mx.core.tools.datacollection.collectors.CollectorControls;
import com.hp.mx.core.tools.datacollection.rmi.DcController;
import com.hp.mx.core.wmiproxymanager.CIMOMMAO;
import com.hp.mx.core.wmiproxymanager.CIMOMMRO;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.mx.utilities.DebugOutput;
import com.hp.wbemutil.CIMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMClient;

public class TestCore {
	/**
	 * Each connect attempt sets this before building the client, so after a fallback retry it
	 * holds the protocol of the second attempt, the only one that can have succeeded.
	 */
	String _sProtocol = null;

	/**
	 * The counter is static, so every constructor call resets the single shared value; the default
	 * seed is 102.
	 */
	private static class IdGenerator implements IdentityProvider {
		static long id = 102;

		public IdGenerator() {
			id = 102;
		}

		public IdGenerator(long seed) {
			id = seed;
		}

		public static long getCurrentId() {
			return id;
		}

		/**
		 * Returns the current value and then advances it, so seed 102 yields 102, 103, 104 and so
		 * on.
		 */
		public synchronized Long identity(Object persistableObject) {
			return new Long(id++);
		}
	}

	public String getProtocol() {
		return _sProtocol;
	}

	/**
	 * Port 5989 tries SSL first and any other port tries plain HTTP first. A failed plain attempt
	 * is tried once more with SSL, except access denied, which is rethrown without a retry; a
	 * failed SSL attempt is not tried without SSL, so the credentials never go out in clear text
	 * after it. A second failure propagates to the caller.
	 */
	public CIMClient connect(String host, String port, String namespace, String user, String pass) throws CIMException {
		CIMClient client;
		boolean bSSL = false;
		if (port.equals("5989"))
			bSSL = true;
		try {
			client = connect(host, port, namespace, user, pass, bSSL);
		} catch (CIMException ce) {
			if ("CIM_ERR_ACCESS_DENIED".equals(ce.getID()) || bSSL)
				throw ce;
			bSSL = !bSSL;
			client = connect(host, port, namespace, user, pass, bSSL);
		}
		return client;
	}

	/**
	 * The CIM_ComputerSystem class-name enumeration forces a request to the server, so a wrong
	 * protocol or bad credentials fail here rather than on a later call; on failure the client is
	 * closed and the exception rethrown, so a retry by the caller opens a fresh client.
	 */
	public CIMClient connect(String host, String port, String namespace, String user, String pass, boolean ssl) throws CIMException {
		_sProtocol = "http";
		if (ssl)
			_sProtocol = "https";

		CIMNameSpace cNameSpace = new CIMNameSpace(_sProtocol + "://" + host + ":" + port, namespace);

		CIMClient client = null;
		try {
			System.out.println("Connect to " + host + " in namespace " + namespace + " with SSL=" + ssl);
			client = new CIMClient(cNameSpace, user, pass, 2);
			client.enumerateClassNames(new CIMObjectPath("CIM_ComputerSystem"), false);
			return client;
		} catch (CIMException ce) {
			System.out.println("Exception connecting: ID=" + ce.getID() + "; Msg=" + ce.getMessage());
			if (client != null)
				client.close();
			throw ce;
		}
	}

	/*************************************************************************
	  * Class Variables
	   *************************************************************************/
	private static final String[] asProfiles = { "Array", "Switch",
			"Storage Library", "FC HBA" };
	/**
	 * main stores these lists under the matching profile name; Array, Switch and Storage Library
	 * share SmiCommon, while FC HBA has only its own item.
	 */
	private static final String[] asArrayItems = { "SmiCommon", "SmiArray" };
	private static final String[] asSwitchItems = { "SmiCommon", "SmiSwitch" };
	private static final String[] asLibraryItems = { "SmiCommon", "SmiStorageLibrary" };
	private static final String[] asFcHbaItems = { "SmiFcHba" };

	/**
	 * Prints the command-line usage.
	 */
	public static void displaySyntax() {
		System.out.println("Usage: WbemCore <host> [<port> [<namespace> [<user> <passwd>][<method>]]]");
		System.out.println("       Defaults: ...     5988 root administrator administrator 1");
	}

	/**
	 * Runs a test collection for each supported registered profile found on the host.
	 * 
	 * @param  args
	 * 
	 * @throws CIMException 
	 */
	public static void main(String args[]) throws CIMException {
		String sIpAddress = "testhost.example";
		String sPort = "5989";
		String sInteropNamespace = "root";
		String sUsername = "administrator";
		String sPassword = "administrator";
		// A value of -1 keeps the default seed; only a positive sixth argument replaces it, and a
		// non-numeric one makes Integer.parseInt throw.
		long iIdSeed = -1;

		// The host is the only required argument; the others are positional, so supplying a
		// username also requires a port and a namespace.
		if (args.length < 1) {
			displaySyntax();
			System.exit(-1);
		}

		if (args.length > 0)
			sIpAddress = args[0].trim();
		if (args.length > 1)
			sPort = args[1];
		if (args.length > 2)
			sInteropNamespace = args[2];
		if (args.length > 3)
			sUsername = args[3];
		if (args.length > 4)
			sPassword = args[4];
		if (args.length > 5)
			iIdSeed = Integer.parseInt(args[5]);

		DebugOutput.initializeServerSideDebugs("UnitTest");
		DataOperations dataOps = new DataOperations();
		IdGenerator idg = null;
		if (iIdSeed > 0)
			idg = new IdGenerator(iIdSeed);
		else
			idg = new IdGenerator();
		dataOps.setIdProvider(idg);
		dataOps.setConnectionProvider(null);
		HashMap hItems = new HashMap();
		hItems.put("Array", asArrayItems);
		hItems.put("Switch", asSwitchItems);
		hItems.put("Storage Library", asLibraryItems);
		hItems.put("FC HBA", asFcHbaItems);

		MxCredential mxc = new MxCredential(sIpAddress, "WBEM", sUsername, sPassword);
		CIMOMMAO mao = new CIMOMMAO();
		mao.setIPAddress(sIpAddress);
		mao.setPortNumber(Integer.parseInt(sPort));
		mao.setInteropNameSpace(sInteropNamespace);
		mao.setNodeCredential(mxc);

		TestCore tc = new TestCore();
		CIMClient client = null;
		try {
			client = tc.connect(sIpAddress, sPort, sInteropNamespace, sUsername, sPassword);
		} catch (CIMException ce) {
			ce.printStackTrace();
			System.exit(-2);
		}
		// Copied only after a successful connect, so the MAO carries the protocol that actually
		// worked.
		mao.setProtocol(tc.getProtocol());
		List lRegisteredProfiles = CIMUtil.getRegisteredProfiles(client);
		Vector vpRegisteredProfile = new Vector();
		Vector vsRegisteredName = new Vector();
		Vector vsRegisteredVersion = new Vector();
		for (Iterator iter = lRegisteredProfiles.iterator(); iter.hasNext();) {
			CIMObjectPath pRegisteredProfile = (CIMObjectPath) iter.next();
			CIMInstance oRegisteredProfile = null;
			try {
				oRegisteredProfile = client.getInstance(pRegisteredProfile, false, false, false, null);
			} catch (CIMException ce) {
				ce.printStackTrace();
				continue;
			}
			String sRegisteredName = (String) CIMUtil.getValue(oRegisteredProfile, "RegisteredName");
			String sRegisteredVersion = (String) CIMUtil.getValue(oRegisteredProfile, "RegisteredVersion");

			// A registered name matches if it starts or ends with a supported name, and a name
			// matching several entries is added once per match; the three vectors stay parallel,
			// so index i in each describes the same match.
			for (int j = 0; j < asProfiles.length; ++j) {
				if (sRegisteredName.endsWith(asProfiles[j]) || sRegisteredName.startsWith(asProfiles[j])) {
					vpRegisteredProfile.add(pRegisteredProfile);
					vsRegisteredName.add(asProfiles[j]);
					vsRegisteredVersion.add(sRegisteredVersion);
				}
			}
		}
		// For each match, every managed element returned for its profile path gets its own
		// collection with a fresh dispatcher.
		for (int i = 0; i < vpRegisteredProfile.size(); ++i) {
			CIMObjectPath pRegisteredProfile = (CIMObjectPath) vpRegisteredProfile.get(i);
			List lpComputerSystem = CIMUtil.getManagedElements(client, pRegisteredProfile);
			String sProfile = (String) vsRegisteredName.get(i);
			String sVersion = (String) vsRegisteredVersion.get(i);
			System.out.println(sProfile + ", " + sVersion);

			ArrayList alProfile = new ArrayList();
			alProfile.add(sProfile);
			ArrayList alVersion = new ArrayList();
			alVersion.add(sVersion);
			ArrayList alItems = new ArrayList();
			// Each name in vsRegisteredName comes from asProfiles, and every entry of asProfiles
			// is a key in hItems, so this lookup finds a list.
			String[] asItems = (String[]) hItems.get(sProfile);
			System.out.print("    Items = ");
			for (int k = 0; k < asItems.length; ++k) {
				alItems.add(asItems[k]);
				System.out.print(asItems[k] + ",");
			}
			System.out.println();

			for (int j = 0; j < lpComputerSystem.size(); ++j) {
				CIMObjectPath pComputerSystem = (CIMObjectPath) lpComputerSystem.get(j);
				String sNamespace = pComputerSystem.getNameSpace();
				String sCSPath = pComputerSystem.toString();

				CIMOMMRO mro = new CIMOMMRO();
				MxGUID mxguid = new MxGUID(-1L);
				mro.setMao(mao);
				mro.setNameSpace(sNamespace);
				mro.setProfileList(alProfile);
				mro.setVersion(sVersion);
				mro.setCimCSPath(sCSPath);
				mro.setNodeGUID(mxguid);

				CollectorControls cc = new CollectorControls();
				cc.setCimomMro(mro);
				cc.setCimomProfile(sProfile);
				cc.setDcItemList(alItems);
				cc.setSnapShotId(-1L);
				cc.setDevName("TestCore");
				cc.setDcController(DcController.getDefaultController());
				WbemDispatcher wd = new WbemDispatcher();
				System.out.println("  " + sProfile + "[" + i + "," + j + "]: " + sCSPath);
				// The returned code is only printed; the loops continue whatever it is.
				int nErr = wd.performCollection(cc);
				System.out.println("Collection complete: " + nErr);
			}
		}
		// getCurrentId returns the next id to be issued, one past the last id handed out, or the
		// seed itself if none were issued.
		System.out.println("TEST CORE COMPLETE: Last Id: " + IdGenerator.getCurrentId());
	}
}
