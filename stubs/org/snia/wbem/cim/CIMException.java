package org.snia.wbem.cim;

/**
 * Stand-in for the WBEM client library's exception (org.snia.wbem is not served).
 * getID() is the CIM error's name, e.g. "CIM_ERR_NOT_FOUND", or
 * "CIMCLIENT_ERR_CONNECTION_FAILED" when the server can't be reached.
 */
public class CIMException extends Exception
{
    private String sID;

    public CIMException(String id)
    {
        this(id, id);
    }

    public CIMException(String id, String message)
    {
        super(message);
        sID = id;
    }

    public String getID()
    {
        return sID;
    }

    public String toString()
    {
        return "CIMException: " + sID + (getMessage() == null || getMessage().equals(sID) ? "" : " (" + getMessage() + ")");
    }
}
