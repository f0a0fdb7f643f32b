// Stand-in for the outside utility library (com.ibm.commons): time source of the profiler.
package com.ibm.commons.util.profiler;

public interface HighResolutionTimer {
	/** Timer mode 0 measures elapsed time, 1 the CPU time of the thread. */
	int getTimerMode();
	boolean isAvailable();
	long getTime();
}
