// Stand-in for the desktop client platform: gives the broker; this one keeps registrations in memory and has no wires, so changes reach no action.
package com.ibm.rcp.propertybroker.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.rcp.propertybroker.property.Action;
import com.ibm.rcp.propertybroker.property.Property;
import com.ibm.rcp.propertybroker.property.PropertyValue;

public class PropertyBrokerFactory {

	private static final PropertyBroker BROKER = new PropertyBroker() {
		private final Map<Object,List<Property>> properties = new HashMap<Object,List<Property>>();
		private final Map<Object,List<Action>> actions = new HashMap<Object,List<Action>>();

		public synchronized void registerProperties(Object owner, Property[] p) {
			List<Property> l = properties.get(owner);
			if (l == null) {
				l = new ArrayList<Property>();
				properties.put(owner, l);
			}
			for (int i = 0; i < p.length; i++) l.add(p[i]);
		}

		public synchronized void unregisterProperties(Object owner) {
			properties.remove(owner);
		}

		public synchronized void registerActions(Object owner, Action[] a) {
			List<Action> l = actions.get(owner);
			if (l == null) {
				l = new ArrayList<Action>();
				actions.put(owner, l);
			}
			for (int i = 0; i < a.length; i++) l.add(a[i]);
		}

		public synchronized void unregisterActions(Object owner) {
			actions.remove(owner);
		}

		public synchronized Property getProperty(String namespace, String name) {
			for (List<Property> l : properties.values()) {
				for (Property p : l) {
					if (name.equals(p.getName()) && (namespace == null || namespace.equals(p.getNamespace()))) {
						return p;
					}
				}
			}
			return null;
		}

		public void changedProperties(PropertyValue[] values, String sourceEntityId) throws PropertyBrokerException {
			if (values == null) throw new PropertyBrokerException("No values");
		}
	};

	public static PropertyBroker getBroker() {
		return BROKER;
	}
}
