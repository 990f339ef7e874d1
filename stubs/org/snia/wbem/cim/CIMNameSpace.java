package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's connection target: the server's URL
 * (http://host:port or https://host:port, maybe with a path) and the namespace.
 */
public class CIMNameSpace
{
    private final String sUrl;
    private final String sNameSpace;

    public CIMNameSpace(String url, String namespace)
    {
        sUrl = url;
        sNameSpace = namespace;
    }

    public String getUrl()
    {
        return sUrl;
    }

    public String getNameSpace()
    {
        return sNameSpace;
    }

    public String toString()
    {
        return sUrl + " " + sNameSpace;
    }
}
