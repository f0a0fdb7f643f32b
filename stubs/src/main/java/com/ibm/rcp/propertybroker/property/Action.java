// Stand-in for the desktop client platform: an action the broker can run when a wired property changes.
package com.ibm.rcp.propertybroker.property;

public interface Action {
	public String getName();
}
