package com.hp.mx.nodesecurity;

import java.util.Objects;

/** Stand-in for the management server's credential for one host and protocol: a user and a password. */
public class MxCredential
{
    private final String sHost;
    private final String sProtocol;
    private final String sUsername;
    private final String sPassword;

    public MxCredential(String host, String protocol, String username, String password)
    {
        sHost = host;
        sProtocol = protocol;
        sUsername = username;
        sPassword = password;
    }

    public String getUsername()
    {
        return sUsername;
    }

    public String getPassword()
    {
        return sPassword;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MxCredential))
            return false;
        MxCredential c = (MxCredential) o;
        return Objects.equals(sHost, c.sHost) && Objects.equals(sProtocol, c.sProtocol)
                && Objects.equals(sUsername, c.sUsername) && Objects.equals(sPassword, c.sPassword);
    }

    public int hashCode()
    {
        return Objects.hash(sHost, sProtocol, sUsername, sPassword);
    }
}
