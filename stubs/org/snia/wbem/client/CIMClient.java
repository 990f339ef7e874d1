package org.snia.wbem.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;

import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger16;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger32;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger64;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger8;
import org.sentrysoftware.wbem.javax.wbem.CloseableIterator;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;
import org.sentrysoftware.wbem.javax.wbem.client.PasswordCredential;
import org.sentrysoftware.wbem.javax.wbem.client.UserPrincipal;
import org.sentrysoftware.wbem.javax.wbem.client.WBEMClient;
import org.sentrysoftware.wbem.javax.wbem.client.WBEMClientConstants;
import org.sentrysoftware.wbem.javax.wbem.client.WBEMClientFactory;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt16;
import org.snia.wbem.cim.UnsignedInt32;
import org.snia.wbem.cim.UnsignedInt64;

/**
 * Stand-in for the WBEM client library's client (org.snia.wbem is not served): the CIM-XML over
 * HTTP(S) work is done by the JSR48 client of org.sentrysoftware:wbem, and its objects are
 * turned into ours. A path that carries a namespace is asked in that namespace, else in the
 * client's. Returned paths carry their namespace (the one asked in when the server gives none)
 * and the host the server gives; instance properties are keys when the server marks them so or
 * when the instance's path names them. Properties and keys come in name order (the library
 * sorts them).
 * <p>
 * Errors are CIMExceptions whose ID is the CIM error's name ("CIM_ERR_ACCESS_DENIED" for a
 * wrong user or password, "CIM_ERR_NOT_FOUND", "CIM_ERR_INVALID_CLASS", ...), or
 * "CIMCLIENT_ERR_CONNECTION_FAILED" when the server can't be reached (refused, TLS handshake
 * failed, timed out). The url of the CIMNameSpace is http://host:port or https://host:port;
 * a path after the port is ignored. https accepts any server certificate.
 */
public class CIMClient implements CIMOMHandle
{
    /** CIM error names by code (DSP0200). */
    private static final String[] ERRORS = { null, "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED",
        "CIM_ERR_INVALID_NAMESPACE", "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS",
        "CIM_ERR_NOT_FOUND", "CIM_ERR_NOT_SUPPORTED", "CIM_ERR_CLASS_HAS_CHILDREN",
        "CIM_ERR_CLASS_HAS_INSTANCES", "CIM_ERR_INVALID_SUPERCLASS", "CIM_ERR_ALREADY_EXISTS",
        "CIM_ERR_NO_SUCH_PROPERTY", "CIM_ERR_TYPE_MISMATCH", "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED",
        "CIM_ERR_INVALID_QUERY", "CIM_ERR_METHOD_NOT_AVAILABLE", "CIM_ERR_METHOD_NOT_FOUND" };

    private final WBEMClient client;
    private final String sNameSpace;

    /**
     * Sets up the client; the server is first contacted by the first operation.
     * @param authScheme not used: the server's challenge decides (Basic or Digest)
     */
    public CIMClient(CIMNameSpace ns, String user, String password, int authScheme) throws CIMException
    {
        sNameSpace = ns.getNameSpace();
        try
        {
            URI uri = new URI(ns.getUrl());
            String sScheme = uri.getScheme() == null ? "http" : uri.getScheme().toLowerCase();
            int nPort = uri.getPort() >= 0 ? uri.getPort() : sScheme.equals("https") ? 5989 : 5988;
            Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(user));
            subject.getPrivateCredentials().add(new PasswordCredential(password));
            client = WBEMClientFactory.getClient(WBEMClientConstants.PROTOCOL_CIMXML);
            // without these the library can't set up TLS under Java 17 (see JsseProvider)
            client.setProperty("sblim.wbem.sslSocketProvider", JsseProvider.class.getName());
            client.setProperty("sblim.wbem.sslClientProtocol", "TLS");
            client.initialize(new org.sentrysoftware.wbem.javax.cim.CIMObjectPath(sScheme, uri.getHost(),
                    String.valueOf(nPort), null, null, null), subject, null);
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Bad CIM server URL " + ns.getUrl() + ": " + e.getMessage());
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    /** Sets the time to wait for the server's answer, in milliseconds. */
    public void setTimeout(int ms)
    {
        client.setProperty(WBEMClientConstants.PROP_TIMEOUT, String.valueOf(ms));
    }

    public void close() throws CIMException
    {
        client.close();
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException
    {
        try
        {
            return collect(client.enumerateClassNames(toCim(path), deep), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException
    {
        try
        {
            return collect(client.enumerateInstanceNames(toCim(path)), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException
    {
        try
        {
            return collect(client.enumerateInstances(toCim(path), deep, localOnly, includeClassOrigin,
                    propertyList), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException
    {
        try
        {
            org.sentrysoftware.wbem.javax.cim.CIMObjectPath p = toCim(path);
            return fromCim(client.getInstance(p, localOnly, includeClassOrigin, propertyList), p);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
            String role, String resultRole) throws CIMException
    {
        try
        {
            return collect(client.associatorNames(toCim(path), assocClass, resultClass, role, resultRole),
                    path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass, String role,
            String resultRole, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException
    {
        try
        {
            return collect(client.associatorInstances(toCim(path), assocClass, resultClass, role, resultRole,
                    includeClassOrigin, propertyList), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role) throws CIMException
    {
        try
        {
            return collect(client.referenceNames(toCim(path), resultClass, role), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    public Enumeration references(CIMObjectPath path, String resultClass, String role, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException
    {
        try
        {
            return collect(client.referenceInstances(toCim(path), resultClass, role, includeClassOrigin,
                    propertyList), path);
        }
        catch (WBEMException e)
        {
            throw toCIMException(e);
        }
    }

    /**
     * Reads the whole answer (errors may only show while it is read) and turns each path or
     * instance into ours; paths without a namespace get the one asked in.
     */
    private Enumeration collect(CloseableIterator it, CIMObjectPath asked) throws WBEMException
    {
        Vector v = new Vector();
        try
        {
            while (it.hasNext())
            {
                Object o = it.next();
                if (o instanceof org.sentrysoftware.wbem.javax.cim.CIMInstance)
                    v.add(fromCim((org.sentrysoftware.wbem.javax.cim.CIMInstance) o, null));
                else
                {
                    CIMObjectPath p = fromCim((org.sentrysoftware.wbem.javax.cim.CIMObjectPath) o);
                    if (p.getNameSpace() == null || p.getNameSpace().length() == 0)
                        p.setNameSpace(nameSpace(asked));
                    v.add(p);
                }
            }
        }
        catch (RuntimeException e)
        {
            if (it.getWBEMException() != null)
                throw it.getWBEMException();
            throw e;
        }
        finally
        {
            it.close();
        }
        return v.elements();
    }

    private String nameSpace(CIMObjectPath path)
    {
        String s = path == null ? null : path.getNameSpace();
        return s == null || s.length() == 0 ? sNameSpace : s;
    }

    /** Our path as the library's, in the namespace it is asked in. */
    private org.sentrysoftware.wbem.javax.cim.CIMObjectPath toCim(CIMObjectPath path)
    {
        return toCim(path, nameSpace(path));
    }

    private static org.sentrysoftware.wbem.javax.cim.CIMObjectPath toCim(CIMObjectPath path, String sNameSpace)
    {
        Vector vKeys = path.getKeys();
        org.sentrysoftware.wbem.javax.cim.CIMProperty[] keys =
            new org.sentrysoftware.wbem.javax.cim.CIMProperty[vKeys.size()];
        for (int i = 0; i < keys.length; i++)
        {
            CIMProperty k = (CIMProperty) vKeys.get(i);
            Object o = k.getValue() == null ? null : k.getValue().getValue();
            CIMDataType type = CIMDataType.STRING_T;
            if (o instanceof Boolean)
                type = CIMDataType.BOOLEAN_T;
            else if (o instanceof UnsignedInt16)
            {
                o = new UnsignedInteger16(((UnsignedInt16) o).intValue());
                type = CIMDataType.UINT16_T;
            }
            else if (o instanceof UnsignedInt32)
            {
                o = new UnsignedInteger32(((UnsignedInt32) o).longValue());
                type = CIMDataType.UINT32_T;
            }
            else if (o instanceof UnsignedInt64)
            {
                o = new UnsignedInteger64(((UnsignedInt64) o).bigIntValue());
                type = CIMDataType.UINT64_T;
            }
            else if (o instanceof CIMObjectPath)
            {
                CIMObjectPath ref = (CIMObjectPath) o;
                o = toCim(ref, ref.getNameSpace());
                type = new CIMDataType(ref.getObjectName());
            }
            else if (o != null)
                o = o.toString();
            keys[i] = new org.sentrysoftware.wbem.javax.cim.CIMProperty(k.getName(), type, o, true, false, null);
        }
        return new org.sentrysoftware.wbem.javax.cim.CIMObjectPath(null, null, null, sNameSpace,
                path.getObjectName(), keys);
    }

    /** The library's path as ours, with its host and namespace as given. */
    private static CIMObjectPath fromCim(org.sentrysoftware.wbem.javax.cim.CIMObjectPath p)
    {
        CIMObjectPath path = new CIMObjectPath(p.getObjectName(), p.getNamespace());
        path.setHost(p.getHost());
        for (org.sentrysoftware.wbem.javax.cim.CIMProperty k : p.getKeys())
            path.addKey(k.getName(), new CIMValue(fromCim(k.getValue())));
        return path;
    }

    /**
     * The library's instance as ours. A property is a key when the server marks it so or when
     * the instance's path (or the path asked for) names it.
     */
    private static CIMInstance fromCim(org.sentrysoftware.wbem.javax.cim.CIMInstance inst,
            org.sentrysoftware.wbem.javax.cim.CIMObjectPath asked)
    {
        Set keyNames = new HashSet();
        org.sentrysoftware.wbem.javax.cim.CIMObjectPath p = inst.getObjectPath();
        org.sentrysoftware.wbem.javax.cim.CIMProperty[] keys = p != null && p.getKeys().length > 0
                ? p.getKeys() : asked != null ? asked.getKeys() : new org.sentrysoftware.wbem.javax.cim.CIMProperty[0];
        for (int i = 0; i < keys.length; i++)
            keyNames.add(keys[i].getName().toLowerCase());
        Vector v = new Vector();
        for (org.sentrysoftware.wbem.javax.cim.CIMProperty prop : inst.getProperties())
        {
            Object o = fromCim(prop.getValue());
            v.add(new CIMProperty(prop.getName(), o == null ? null : new CIMValue(o),
                    prop.isKey() || keyNames.contains(prop.getName().toLowerCase())));
        }
        return new CIMInstance(inst.getClassName(), v);
    }

    /** A value as ours: String, Boolean, UnsignedInt16/32/64, CIMObjectPath, Vector for an array. */
    private static Object fromCim(Object o)
    {
        if (o == null || o instanceof String || o instanceof Boolean)
            return o;
        if (o instanceof UnsignedInteger8 || o instanceof UnsignedInteger16)
            return new UnsignedInt16(((Number) o).intValue());
        if (o instanceof UnsignedInteger32)
            return new UnsignedInt32(((Number) o).longValue());
        if (o instanceof UnsignedInteger64)
            return new UnsignedInt64(((UnsignedInteger64) o).bigIntegerValue());
        if (o instanceof org.sentrysoftware.wbem.javax.cim.CIMObjectPath)
            return fromCim((org.sentrysoftware.wbem.javax.cim.CIMObjectPath) o);
        if (o instanceof Object[])
        {
            Vector v = new Vector();
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++)
                v.add(fromCim(a[i]));
            return v;
        }
        return o.toString();
    }

    /** An unreachable server (its cause an I/O error) gives CIMCLIENT_ERR_CONNECTION_FAILED. */
    private static CIMException toCIMException(WBEMException e)
    {
        if (e.getCause() instanceof IOException)
            return new CIMException("CIMCLIENT_ERR_CONNECTION_FAILED", e.getMessage() + ": " + e.getCause());
        int n = e.getID();
        String sID = n > 0 && n < ERRORS.length ? ERRORS[n] : "CIM_ERR_FAILED";
        return new CIMException(sID, e.getMessage());
    }

    /**
     * The TLS provider the library loads by class name: the JDK's own can't be loaded that way
     * under Java 17, so this one hands out the JDK provider's services.
     */
    public static class JsseProvider extends Provider
    {
        public JsseProvider()
        {
            super("SunJSSE", "1", "JDK JSSE for the CIM client");
            Iterator it = Security.getProvider("SunJSSE").getServices().iterator();
            while (it.hasNext())
            {
                final Service s = (Service) it.next();
                putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null)
                {
                    public Object newInstance(Object param) throws NoSuchAlgorithmException
                    {
                        return s.newInstance(param);
                    }
                });
            }
        }
    }
}
