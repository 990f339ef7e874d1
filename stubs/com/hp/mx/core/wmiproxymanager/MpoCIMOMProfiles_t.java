package com.hp.mx.core.wmiproxymanager;

/**
 * Stand-in for the management server's interface of CIM server profile names. Identifiers
 * implement it; the profiles the project supports are named by CIMUtil, so it holds nothing here.
 */
public interface MpoCIMOMProfiles_t
{
}
