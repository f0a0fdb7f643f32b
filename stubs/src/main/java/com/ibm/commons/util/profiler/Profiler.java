// Stand-in for the outside utility library (com.ibm.commons): code block profiler.
package com.ibm.commons.util.profiler;

import java.util.HashMap;
import java.util.Map;

/**
 * While enabled, each startProfileBlock/endProfileBlock pair adds one call and its time to the
 * aggregator of its type and parameter.
 */
public class Profiler {

	private static volatile HighResolutionTimer timer;
	private static final Map<String,ProfilerAggregator> aggregators = new HashMap<String,ProfilerAggregator>();

	public static boolean isEnabled() {
		return timer!=null;
	}
	public static void enableProfiler(HighResolutionTimer t) {
		timer = t;
	}
	public static void disableProfiler() {
		timer = null;
	}
	public static void resetProfiler() {
		synchronized(aggregators) {
			aggregators.clear();
		}
	}
	public static HighResolutionTimer getCurrentTimer() {
		HighResolutionTimer t = timer;
		return t!=null ? t : new HighResolutionTimerEmulation();
	}
	public static long getCurrentTime() {
		HighResolutionTimer t = timer;
		return t!=null ? t.getTime() : 0;
	}
	/**
	 * Returns null while the profiler is disabled.
	 */
	public static ProfilerAggregator startProfileBlock(ProfilerType type, String param) {
		if(timer==null) {
			return null;
		}
		String key = System.identityHashCode(type)+"|"+param;
		synchronized(aggregators) {
			ProfilerAggregator a = aggregators.get(key);
			if(a==null) {
				a = new ProfilerAggregator(type, param);
				aggregators.put(key, a);
			}
			return a;
		}
	}
	public static void endProfileBlock(ProfilerAggregator agg, long startTime) {
		HighResolutionTimer t = timer;
		if(agg!=null && t!=null) {
			agg.add(t.getTime()-startTime);
		}
	}
}
