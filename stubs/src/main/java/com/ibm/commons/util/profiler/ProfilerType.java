// Stand-in for the outside utility library (com.ibm.commons): a named kind of profiled block.
package com.ibm.commons.util.profiler;

public class ProfilerType {

	private final String description;

	public ProfilerType(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
}
