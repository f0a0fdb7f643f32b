// Stand-in for the outside utility library (com.ibm.commons): elapsed time timer on the JVM clock.
package com.ibm.commons.util.profiler;

public class HighResolutionTimerEmulation implements HighResolutionTimer {

	public int getTimerMode() {
		return 0;
	}
	public boolean isAvailable() {
		return true;
	}
	public long getTime() {
		return System.nanoTime();
	}
}
