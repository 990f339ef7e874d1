package com.hp.mx.core.tools.datacollection.collectors;

/**
 * Stand-in for the management server's data collector exception: a collector could not
 * do what the server asked.
 */
public class CollectorException extends Exception
{
}
