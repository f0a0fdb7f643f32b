package com.ibm.xsp.jsf;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

/**
 * Bean helpers on components.
 */
public class JSFUtils {

	public static final JSFUtils instance = new JSFUtils();

	/**
	 * The bean property of the object's class with this name, or null.
	 */
	public PropertyDescriptor getPropertyDescriptor(Object object, String propertyName) {
		try {
			// Throws NullPointerException on a null object.
			BeanInfo info = Introspector.getBeanInfo(object.getClass());
			for(PropertyDescriptor d: info.getPropertyDescriptors()) {
				if(d.getName().equals(propertyName)) {
					return d;
				}
			}
		} catch(IntrospectionException ex) {
		}
		// Also null when the class cannot be introspected.
		return null;
	}

	/**
	 * Names of the readable bean properties of the component, sorted.
	 */
	public String[] getPropertyNames(UIComponent component) {
		List<String> l = new ArrayList<String>();
		try {
			// Only properties with a getter are kept, including "class" from getClass(). An
			// introspection failure gives an empty array.
			for(PropertyDescriptor d: Introspector.getBeanInfo(component.getClass()).getPropertyDescriptors()) {
				if(d.getReadMethod()!=null) {
					l.add(d.getName());
				}
			}
		} catch(IntrospectionException ex) {
		}
		String[] names = l.toArray(new String[l.size()]);
		java.util.Arrays.sort(names);
		return names;
	}

	/**
	 * Names of the properties of the component that are computed by a value binding, sorted.
	 */
	public String[] getValueBindingNames(UIComponent component) {
		List<String> l = new ArrayList<String>();
		for(String name: getPropertyNames(component)) {
			// A name is kept when the component has a binding for it. The result stays sorted
			// because the names come sorted.
			if(component.getValueBinding(name)!=null) {
				l.add(name);
			}
		}
		return l.toArray(new String[l.size()]);
	}
}
