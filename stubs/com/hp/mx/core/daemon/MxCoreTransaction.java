package com.hp.mx.core.daemon;

/**
 * Stand-in for the management server's database transaction. The in-memory stand-ins apply each
 * change at once, so a transaction carries nothing.
 */
public class MxCoreTransaction
{
}
