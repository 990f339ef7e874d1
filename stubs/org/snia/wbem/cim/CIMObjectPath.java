package org.snia.wbem.cim;

import java.util.Vector;

/**
 * Stand-in for the WBEM client library's object path: host, namespace, class name and
 * key properties. toString() writes //host/namespace:Class.Key="value",... (host and
 * namespace only when set) and parse() reads that form back. Class names and namespaces
 * compare ignoring case; the host takes no part in equality.
 */
public class CIMObjectPath
{
    private String sHost;
    private String sNameSpace;
    private String sObjectName;
    private Vector vKeys = new Vector();

    public CIMObjectPath()
    {
    }

    public CIMObjectPath(String className)
    {
        sObjectName = className;
    }

    public CIMObjectPath(String className, String namespace)
    {
        sObjectName = className;
        sNameSpace = namespace;
    }

    public CIMObjectPath(String className, Vector keys)
    {
        sObjectName = className;
        for (int i = 0; i < keys.size(); i++)
        {
            CIMProperty p = (CIMProperty) keys.get(i);
            addKey(p.getName(), p.getValue());
        }
    }

    public String getObjectName() { return sObjectName; }
    public void setObjectName(String name) { sObjectName = name; }
    public String getNameSpace() { return sNameSpace; }
    public void setNameSpace(String namespace) { sNameSpace = namespace; }
    public String getHost() { return sHost; }
    public void setHost(String host) { sHost = host; }

    public void addKey(String name, CIMValue value)
    {
        vKeys.add(new CIMProperty(name, value, true));
    }

    public Vector getKeys()
    {
        return vKeys;
    }

    /**
     * Sets this path from its string form, as toString() writes it.
     * @throws CIMException CIM_ERR_INVALID_PARAMETER when the text is not a path
     */
    public void parse(String s) throws CIMException
    {
        if (s == null || s.trim().length() == 0)
            throw invalid(s, "empty path");
        String rest = s.trim();
        String host = null;
        String namespace = null;
        if (rest.startsWith("//"))
        {
            int i = rest.indexOf('/', 2);
            if (i < 0)
                throw invalid(s, "no namespace after host");
            host = rest.substring(2, i);
            rest = rest.substring(i + 1);
        }
        int nDot = rest.indexOf('.');
        int nColon = rest.indexOf(':');
        if (nColon >= 0 && (nDot < 0 || nColon < nDot))
        {
            namespace = rest.substring(0, nColon);
            rest = rest.substring(nColon + 1);
            nDot = rest.indexOf('.');
        }
        String className = nDot < 0 ? rest : rest.substring(0, nDot);
        if (className.length() == 0)
            throw invalid(s, "no class name");
        Vector keys = new Vector();
        int i = nDot < 0 ? rest.length() : nDot + 1;
        while (i < rest.length())
        {
            int nEq = rest.indexOf('=', i);
            if (nEq <= i)
                throw invalid(s, "key without name or value");
            String name = rest.substring(i, nEq);
            i = nEq + 1;
            StringBuffer value = new StringBuffer();
            if (i < rest.length() && rest.charAt(i) == '"')
            {
                i++;
                while (true)
                {
                    if (i >= rest.length())
                        throw invalid(s, "unterminated quoted value");
                    char c = rest.charAt(i++);
                    if (c == '"')
                        break;
                    if (c == '\\' && i < rest.length())
                        c = rest.charAt(i++);
                    value.append(c);
                }
            }
            else
            {
                while (i < rest.length() && rest.charAt(i) != ',')
                    value.append(rest.charAt(i++));
            }
            keys.add(new CIMProperty(name, new CIMValue(value.toString()), true));
            if (i < rest.length())
            {
                if (rest.charAt(i) != ',')
                    throw invalid(s, "expected ',' after a key value");
                i++;
            }
        }
        sHost = host;
        sNameSpace = namespace;
        sObjectName = className;
        vKeys = keys;
    }

    private static CIMException invalid(String s, String why)
    {
        return new CIMException("CIM_ERR_INVALID_PARAMETER", "Can't parse object path [" + s + "]: " + why);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if (sHost != null && sHost.length() > 0)
            sb.append("//").append(sHost).append('/');
        if (sNameSpace != null && sNameSpace.length() > 0)
            sb.append(sNameSpace).append(':');
        sb.append(sObjectName);
        for (int i = 0; i < vKeys.size(); i++)
        {
            CIMProperty p = (CIMProperty) vKeys.get(i);
            sb.append(i == 0 ? '.' : ',').append(p.getName()).append('=');
            Object v = p.getValue() == null ? null : p.getValue().getValue();
            if (v instanceof Boolean || v instanceof Number)
                sb.append(v);
            else
                sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CIMObjectPath))
            return false;
        CIMObjectPath p = (CIMObjectPath) o;
        if (!sameName(sObjectName, p.sObjectName) || !sameName(sNameSpace, p.sNameSpace)
                || vKeys.size() != p.vKeys.size())
            return false;
        for (int i = 0; i < vKeys.size(); i++)
        {
            CIMProperty k = (CIMProperty) vKeys.get(i);
            CIMValue other = p.getKeyValue(k.getName());
            if (other == null || !String.valueOf(k.getValue()).equals(String.valueOf(other)))
                return false;
        }
        return true;
    }

    private CIMValue getKeyValue(String name)
    {
        for (int i = 0; i < vKeys.size(); i++)
        {
            CIMProperty k = (CIMProperty) vKeys.get(i);
            if (k.getName().equalsIgnoreCase(name))
                return k.getValue() == null ? new CIMValue(null) : k.getValue();
        }
        return null;
    }

    private static boolean sameName(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public int hashCode()
    {
        int h = sObjectName == null ? 0 : sObjectName.toLowerCase().hashCode();
        for (int i = 0; i < vKeys.size(); i++)
        {
            CIMProperty k = (CIMProperty) vKeys.get(i);
            h += k.getName().toLowerCase().hashCode() ^ String.valueOf(k.getValue()).hashCode();
        }
        return h;
    }
}
