// Stand-in for the desktop client platform: trigger of a broker action: a changed property value carried over a wire.
package com.ibm.rcp.propertybroker.event;

import com.ibm.rcp.propertybroker.property.Action;
import com.ibm.rcp.propertybroker.property.PropertyValue;
import com.ibm.rcp.propertybroker.wire.Wire;

public class PropertyChangeEvent {
	private final Wire wire;
	private final Action action;
	private final PropertyValue value;

	public PropertyChangeEvent(Wire wire, Action action, PropertyValue value) {
		this.wire = wire;
		this.action = action;
		this.value = value;
	}

	public Wire getWireDefinition() {
		return wire;
	}

	public Action getActionDefinition() {
		return action;
	}

	public PropertyValue getPropertyValue() {
		return value;
	}
}
