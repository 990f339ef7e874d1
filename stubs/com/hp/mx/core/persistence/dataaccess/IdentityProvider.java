package com.hp.mx.core.persistence.dataaccess;

/**
 * Stand-in for the management server's source of identities for stored objects.
 */
public interface IdentityProvider
{
    /**
     * @param persistableObject the object about to be stored
     * @return the identity to store it under
     */
    public Long identity(Object persistableObject);
}
