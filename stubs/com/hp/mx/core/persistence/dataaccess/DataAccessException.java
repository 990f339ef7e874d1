package com.hp.mx.core.persistence.dataaccess;

/**
 * Stand-in for the management server's persistence exception: a store operation failed.
 */
public class DataAccessException extends Exception
{
}
