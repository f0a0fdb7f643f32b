package com.ibm.xsp.servlet.local;

/**
 * Holds the sessions of the local servlet context emulation; one per context.
 */
public class LocalSessionHolder {
}
