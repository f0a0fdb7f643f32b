// Stand-in for the document database API: native API, performance and thread CPU counters, read from the JVM.
package com.ibm.domino.napi.c;

import java.lang.management.ManagementFactory;

public class WinUtil {
	private WinUtil() {
	}

	public static long PerformanceCounterGetCount() {
		return System.nanoTime();
	}

	/** Counts per second of PerformanceCounterGetCount. */
	public static long PerformanceCounterGetCounterFrequency() {
		// This rate is fixed in this stub, while on Windows the performance counter rate depends
		// on the hardware.
		return 1000000000L;
	}

	public static boolean CPUCounterhasCurrentThreadCPUTime() {
		return ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported();
	}

	/** CPU time of the current thread in nanoseconds. */
	public static long CPUCounterGetCount() {
		return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	}
}
