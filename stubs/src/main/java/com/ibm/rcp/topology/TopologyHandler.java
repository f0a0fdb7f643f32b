// Stand-in for the desktop client platform: topology service of composite applications.
package com.ibm.rcp.topology;

public interface TopologyHandler {
	public ComponentData getComponentData(String id);
}
