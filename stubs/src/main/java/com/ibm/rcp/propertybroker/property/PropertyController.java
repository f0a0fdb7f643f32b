// Stand-in for the desktop client platform: a property under construction.
package com.ibm.rcp.propertybroker.property;

public interface PropertyController extends Property {
	public void setName(String name);

	public void setNamespace(String namespace);

	public void setType(String type);

	public void setDirection(Direction direction);
}
