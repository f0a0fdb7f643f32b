// Stand-in for the desktop client platform: the property broker wiring components together.
package com.ibm.rcp.propertybroker.service;

import com.ibm.rcp.propertybroker.property.Action;
import com.ibm.rcp.propertybroker.property.Property;
import com.ibm.rcp.propertybroker.property.PropertyValue;

public interface PropertyBroker {
	public void registerProperties(Object owner, Property[] properties) throws PropertyBrokerException;

	public void unregisterProperties(Object owner) throws PropertyBrokerException;

	public void registerActions(Object owner, Action[] actions) throws PropertyBrokerException;

	public void unregisterActions(Object owner) throws PropertyBrokerException;

	public Property getProperty(String namespace, String name) throws PropertyBrokerException;

	public void changedProperties(PropertyValue[] values, String sourceEntityId) throws PropertyBrokerException;
}
