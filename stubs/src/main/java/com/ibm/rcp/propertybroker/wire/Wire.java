// Stand-in for the desktop client platform: a wire from a source property to a target component action.
package com.ibm.rcp.propertybroker.wire;

public interface Wire {
	public String getTargetEntityId();
}
