// Stand-in for the desktop client platform: makes broker properties, actions, parameters and values.
package com.ibm.rcp.propertybroker.property;

import org.eclipse.core.commands.IHandler;

public class PropertyFactory {

	static class PropertyImpl implements PropertyController {
		private String name, namespace, type;
		private Direction direction;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getNamespace() { return namespace; }
		public void setNamespace(String namespace) { this.namespace = namespace; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public void setDirection(Direction direction) { this.direction = direction; }
	}

	static class ActionImpl implements ActionController {
		private String name, title;
		private Object owner;
		private Parameter[] parameters = new Parameter[0];
		private IHandler runnable;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public void setTitle(String title) { this.title = title; }
		public void setOwnerId(Object owner) { this.owner = owner; }
		public void setInitiallyActive(boolean active) { }
		public void setInvokeIfMultipleActionsActive(boolean invoke) { }
		public void setParameters(Parameter[] parameters) { this.parameters = parameters; }
		public void setRunnable(IHandler runnable) { this.runnable = runnable; }
	}

	public static PropertyController createProperty() {
		return new PropertyImpl();
	}

	public static ActionController createAction() {
		return new ActionImpl();
	}

	/**
	 * The property and action are ignored here and the returned parameter carries neither of them,
	 * unlike the platform's factory, whose parameter links the action to the property.
	 */
	public static ParameterController createParameter(Property property, Action action) {
		return new ParameterController() {
		};
	}

	public static PropertyValue createPropertyValue(final Property property, final Object value) {
		return new PropertyValue() {
			public Object getValue() {
				return value;
			}
		};
	}
}
