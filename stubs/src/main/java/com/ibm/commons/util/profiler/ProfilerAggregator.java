// Stand-in for the outside utility library (com.ibm.commons): call count and time of one profiled block.
package com.ibm.commons.util.profiler;

public class ProfilerAggregator {

	private final ProfilerType type;
	private final String param;
	private int count;
	private long time;

	ProfilerAggregator(ProfilerType type, String param) {
		this.type = type;
		this.param = param;
	}
	synchronized void add(long elapsed) {
		count++;
		time += elapsed;
	}
}
