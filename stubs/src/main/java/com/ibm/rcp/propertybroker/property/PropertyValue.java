// Stand-in for the desktop client platform: a value of a broker property.
package com.ibm.rcp.propertybroker.property;

public interface PropertyValue {
	public Object getValue();
}
