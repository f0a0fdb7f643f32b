package com.ibm.xsp.context;

/**
 * Marks an external context that runs inside the page runtime.
 */
public interface RuntimeContext {
}
