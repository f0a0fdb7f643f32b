// Stand-in for the desktop client platform: a property published through the broker.
package com.ibm.rcp.propertybroker.property;

public interface Property {
	public String getName();

	public String getNamespace();

	public String getType();
}
