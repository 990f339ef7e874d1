/*
 * Listens on one socket and starts a daemon thread per connection. Each thread parses HTTP
 * requests, checks Basic authentication, turns the CIM-XML body into a method name and parameters,
 * asks the Repository through run(), and writes instances or paths back as CIM-XML.
 */
package cimom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.sentrysoftware.wbem.javax.cim.CIMArgument;
import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.CIMInstance;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMProperty;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMClientXML_HelperImpl;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMRequest;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLBuilderImpl;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.CIMXMLParserImpl;
import org.sentrysoftware.wbem.sblim.cimclient.internal.wbem.CIMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in CIM server: the SMI-S providers the tools talk to can't be had and no CIM server is
 * packaged here, so this serves one repository file (format at the top of smis.mof) as CIM-XML
 * over plain HTTP POST on any path, with Basic authentication against one user and password
 * (others get 401, which the client reports as CIM_ERR_ACCESS_DENIED). A TLS handshake is cut
 * off at its first byte, so an https attempt fails at once.
 * <p>
 * It answers EnumerateClassNames, EnumerateInstanceNames, EnumerateInstances, GetInstance,
 * AssociatorNames, Associators, ReferenceNames and References, with subclasses, in the file's
 * order; requests are read and responses written with the CIM-XML classes of
 * org.sentrysoftware:wbem. Returned paths carry the host the client asked for and the
 * namespace of the instance they name.
 * <p>
 * Run: {@code java -cp "target/classes:target/lib/*" cimom.CimServer <repository> <port> <user> <password>};
 * in a test: {@code CimServer.start(...)}.
 */
public class CimServer
{
    private final Repository _repo;
    private final String _sAuth;
    private final ServerSocket _ss;

    private CimServer(Repository repo, int nPort, String sUser, String sPassword) throws IOException
    {
        _repo = repo;
        _sAuth = "Basic " + Base64.getEncoder().encodeToString(
                (sUser + ":" + sPassword).getBytes(StandardCharsets.UTF_8));
        _ss = new ServerSocket();
        _ss.setReuseAddress(true);
        _ss.bind(new InetSocketAddress(nPort));
        Thread t = new Thread(this::acceptLoop, "CimServer:" + getPort());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the repository and serves it on the port (0 picks a free one, see getPort()).
     * @throws IOException when the repository can't be read or the port can't be bound
     */
    public static CimServer start(String sRepository, int nPort, String sUser, String sPassword)
            throws IOException
    {
        return new CimServer(new Repository(sRepository), nPort, sUser, sPassword);
    }

    public int getPort()
    {
        return _ss.getLocalPort();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            System.out.println("Usage: CimServer <repository file> <port> <user> <password>");
            System.exit(-1);
        }
        CimServer server = start(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("CimServer listening on port " + server.getPort() + " (http), repository " + args[0]);
        Thread.currentThread().join();
    }

    private void acceptLoop()
    {
        while (!_ss.isClosed())
        {
            try
            {
                Socket s = _ss.accept();
                Thread t = new Thread(() -> serve(s), "CimServer connection");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** Serves the requests of one connection (HTTP/1.1 keep-alive) until it closes. */
    private void serve(Socket s)
    {
        try
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            in.mark(1);
            if (in.read() == 0x16)      // a TLS handshake record: plain http only here
                return;
            in.reset();
            String sLine;
            while ((sLine = readLine(in)) != null)
            {
                if (sLine.isEmpty())
                    continue;
                Map<String, String> mHeader = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); )
                {
                    int i = h.indexOf(':');
                    if (i > 0)
                        mHeader.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(mHeader.getOrDefault("Content-Length", "0")));
                if (!_sAuth.equals(mHeader.get("Authorization")))
                    reply(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"cimom\"\r\n", new byte[0]);
                else if (!sLine.startsWith("POST "))
                    reply(out, "405 Method Not Allowed", "Allow: POST\r\n", new byte[0]);
                else
                {
                    byte[] xml = null;
                    try
                    {
                        String sHost = mHeader.getOrDefault("Host", "localhost");
                        xml = answer(body, sHost.replaceFirst(":[0-9]*$", ""));
                    }
                    catch (Exception e)
                    {
                        reply(out, "400 Bad Request", "CIMError: request-not-valid\r\n", new byte[0]);
                    }
                    if (xml != null)
                        reply(out, "200 OK", "Content-Type: application/xml; charset=\"utf-8\"\r\n"
                                + "CIMOperation: MethodResponse\r\n", xml);
                }
                if ("close".equalsIgnoreCase(mHeader.get("Connection")))
                    return;
            }
        }
        catch (IOException | RuntimeException e)
        {
            // the client went away or sent no HTTP
        }
        finally
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void reply(OutputStream out, String sStatus, String sHeaders, byte[] body) throws IOException
    {
        out.write(("HTTP/1.1 " + sStatus + "\r\n" + sHeaders + "Content-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- CIM-XML

    /** @return the CIM-XML response to one request message */
    private byte[] answer(byte[] body, String sHost) throws Exception
    {
        CIMClientXML_HelperImpl xml = new CIMClientXML_HelperImpl();
        Document doc = xml.parse(new InputSource(new ByteArrayInputStream(body)));
        CIMRequest req = (CIMRequest) CIMXMLParserImpl.parseCIM(doc.getDocumentElement());
        String sMethod = req.getMethodName();

        Document rsp = xml.newDocument();
        Element msg = CIMXMLBuilderImpl.createMESSAGE(rsp, CIMXMLBuilderImpl.createCIM(rsp), req.getId(), "1.0");
        Element imr = CIMXMLBuilderImpl.createIMETHODRESPONSE(rsp, CIMXMLBuilderImpl.createSIMPLERSP(rsp, msg), sMethod);
        try
        {
            List<Object> lResult = run(sMethod, _repo.nameSpace(req.getNameSpace()), params(req, doc), sHost);
            Element irv = CIMXMLBuilderImpl.createIRETURNVALUE(rsp, imr);
            for (Object o : lResult)
            {
                if (o instanceof String)
                    CIMXMLBuilderImpl.createCLASSNAME(rsp, irv, (String) o);
                else if (sMethod.equals("EnumerateInstanceNames"))
                    CIMXMLBuilderImpl.createINSTANCENAME(rsp, irv, (CIMObjectPath) o);
                else if (o instanceof CIMObjectPath)
                    CIMXMLBuilderImpl.createOBJECTPATH(rsp, irv, (CIMObjectPath) o);
                else if (sMethod.equals("GetInstance"))
                    CIMXMLBuilderImpl.createINSTANCE(rsp, irv, (CIMInstance) o);
                else if (sMethod.equals("EnumerateInstances"))
                    CIMXMLBuilderImpl.createVALUENAMEDINSTANCE(rsp, irv, (CIMInstance) o);
                else
                    CIMXMLBuilderImpl.createVALUEOBJECTWITHPATH(rsp, irv, o,
                            ((CIMInstance) o).getObjectPath().getNamespace());
            }
        }
        catch (WBEMException e)
        {
            while (imr.getFirstChild() != null)
                imr.removeChild(imr.getFirstChild());
            CIMXMLBuilderImpl.createERROR(rsp, imr, new CIMError(e.getID(), e.getMessage()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CIMClientXML_HelperImpl.serialize(out, rsp);
        return out.toByteArray();
    }

    /**
     * The request's parameters: paths and class names as the parser gives them (a class name as
     * its String), plain VALUE and VALUE.ARRAY parameters, which it leaves untyped, from the XML.
     */
    private static Map<String, Object> params(CIMRequest req, Document doc)
    {
        Map<String, Object> m = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (Object o : req.getParamValue())
        {
            for (Object a : o instanceof Object[] ? (Object[]) o : new Object[] { o })
            {
                CIMArgument<?> arg = (CIMArgument<?>) a;
                Object v = arg.getValue();
                if (v instanceof CIMObjectPath && ((CIMObjectPath) v).getKeys().length == 0
                        && !arg.getName().matches("(?i)InstanceName|ObjectName"))
                    v = ((CIMObjectPath) v).getObjectName();
                if (v != null)
                    m.put(arg.getName(), v);
            }
        }
        NodeList nl = doc.getElementsByTagName("IPARAMVALUE");
        for (int i = 0; i < nl.getLength(); i++)
        {
            Element e = (Element) nl.item(i);
            Element value = firstElement(e);
            if (m.containsKey(e.getAttribute("NAME")) || value == null)
                continue;
            if (value.getTagName().equals("VALUE"))
                m.put(e.getAttribute("NAME"), value.getTextContent());
            else if (value.getTagName().equals("VALUE.ARRAY"))
            {
                List<String> l = new ArrayList<String>();
                for (Element v = firstElement(value); v != null; v = nextElement(v))
                    l.add(v.getTextContent());
                m.put(e.getAttribute("NAME"), l.toArray(new String[0]));
            }
        }
        return m;
    }

    private static Element firstElement(Element e)
    {
        Node n = e.getFirstChild();
        while (n != null && !(n instanceof Element))
            n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Element e)
    {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element))
            n = n.getNextSibling();
        return (Element) n;
    }

    // ---------------------------------------------------------------- operations

    /** @return class names (String), paths or instances, as the operation gives them */
    private List<Object> run(String sMethod, String sNameSpace, Map<String, Object> m, String sHost)
            throws WBEMException
    {
        List<Object> l = new ArrayList<Object>();
        String[] asProps = (String[]) m.get("PropertyList");
        switch (sMethod)
        {
            case "EnumerateClassNames":
                l.addAll(_repo.classNames((String) m.get("ClassName"), "true".equalsIgnoreCase(
                        String.valueOf(m.get("DeepInheritance")))));
                return l;
            case "EnumerateInstanceNames":
            case "EnumerateInstances":
                for (Repository.Inst i : _repo.instances(sNameSpace, (String) m.get("ClassName")))
                    l.add(sMethod.equals("EnumerateInstances") ? instance(i, sHost, asProps) : path(i, sHost));
                return l;
            case "GetInstance":
                l.add(instance(find(sNameSpace, m.get("InstanceName")), sHost, asProps));
                return l;
            case "AssociatorNames":
            case "Associators":
            case "ReferenceNames":
            case "References":
                boolean bAssoc = sMethod.startsWith("Associator");
                boolean bNames = sMethod.endsWith("Names");
                Repository.Inst o = find(sNameSpace, m.get("ObjectName"));
                List<Repository.Inst[]> links = bAssoc
                        ? _repo.links(o, (String) m.get("AssocClass"), (String) m.get("Role"),
                                (String) m.get("ResultClass"), (String) m.get("ResultRole"), true)
                        : _repo.links(o, (String) m.get("ResultClass"), (String) m.get("Role"), null, null, false);
                for (Repository.Inst[] link : links)
                {
                    Repository.Inst i = bAssoc ? link[1] : link[0];
                    l.add(bNames ? path(i, sHost) : instance(i, sHost, asProps));
                }
                return l;
            default:
                // Every intrinsic operation not listed above, such as GetClass or ModifyInstance,
                // answers CIM_ERR_NOT_SUPPORTED here, where a full CIM server would carry it out.
                throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, sMethod + " is not supported here");
        }
    }

    private Repository.Inst find(String sNameSpace, Object oPath) throws WBEMException
    {
        if (!(oPath instanceof CIMObjectPath))
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No instance name given");
        return _repo.find(sNameSpace, (CIMObjectPath) oPath);
    }

    private static CIMObjectPath path(Repository.Inst i, String sHost)
    {
        List<CIMProperty<?>> lKeys = new ArrayList<CIMProperty<?>>();
        for (Repository.Prop p : i.lProps)
            if (p.bKey)
                lKeys.add(property(p, sHost));
        return new CIMObjectPath(null, sHost, null, i.sNameSpace, i.sClass, lKeys.toArray(new CIMProperty<?>[0]));
    }

    /** The instance with its path; only the properties of asProps when that is not null. */
    private static CIMInstance instance(Repository.Inst i, String sHost, String[] asProps)
    {
        List<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
        for (Repository.Prop p : i.lProps)
        {
            boolean bWanted = asProps == null;
            for (int n = 0; !bWanted && n < asProps.length; n++)
                bWanted = asProps[n].equalsIgnoreCase(p.sName);
            if (bWanted)
                l.add(property(p, sHost));
        }
        return new CIMInstance(path(i, sHost), l.toArray(new CIMProperty<?>[0]));
    }

    /** A reference points to its instance's path, in that instance's namespace. */
    private static CIMProperty<?> property(Repository.Prop p, String sHost)
    {
        if (p.oValue instanceof Repository.Inst)
        {
            Repository.Inst t = (Repository.Inst) p.oValue;
            return new CIMProperty<Object>(p.sName, new CIMDataType(t.sClass), path(t, sHost), p.bKey, false, null);
        }
        return new CIMProperty<Object>(p.sName, p.type, p.oValue, p.bKey, false, null);
    }
}
