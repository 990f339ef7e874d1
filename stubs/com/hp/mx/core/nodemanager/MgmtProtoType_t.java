package com.hp.mx.core.nodemanager;

/** Stand-in for the management server's management protocol types. */
public enum MgmtProtoType_t
{
    WBEM_PROTO
}
