// Stand-in for the desktop client platform: data of one component of a composite application.
package com.ibm.rcp.topology;

public interface ComponentData {
	public String getId();

	/* The values of a preference; an empty array when it is not set. */
	public String[] getPreference(String name);
}
