/*
 * Reads properties, attribute values and value bindings of a JSF component for debugging. Property
 * names and descriptors come from the shared JSFUtils instance; raw values come from calling the
 * descriptor's getter reflectively, while getPropertyValue reads through the component's attribute
 * map instead.
 */
package com.ibm.xsp.debug;

import com.ibm.xsp.jsf.JSFUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.faces.component.UIComponent;
import javax.faces.el.ValueBinding;

/**
 * This class contains some helpers functions for JSF debugger.<br>
 */
public final class DebugHelper {
    
    // =================================================================
    // JSF Component utility properties
    // =================================================================
    
    public static String[] getPropertyNames(UIComponent component) {
        return JSFUtils.instance.getPropertyNames(component);
    }
    
    public static PropertyDescriptor getPropertyDescriptor(UIComponent component, String propertyName) {
        return JSFUtils.instance.getPropertyDescriptor(component, propertyName);
    }
    
    /**
     * Null when no descriptor is found for the name.
     */
    public static Class<?> getPropertyType(UIComponent component, String propertyName) {
        PropertyDescriptor d = JSFUtils.instance.getPropertyDescriptor(component, propertyName);
        if (d != null) {
            return d.getPropertyType();
        }
        return null;
    }
    
    /**
     * Calls the getter directly; null covers an unknown property, a property with no read method
     * and any exception thrown while reading, so callers cannot tell these cases apart.
     */
    public static Object getPropertyRawValue(UIComponent component, String propertyName) {
        PropertyDescriptor d = JSFUtils.instance.getPropertyDescriptor(component, propertyName);
        if (d != null) {
            try {
                Method m = d.getReadMethod();
                if (m == null) {
                    return null;
                }
                // The null argument array means a call with no arguments, which is what a getter
                // takes.
                return m.invoke(component, (Object[])null);
            } catch (Throwable t) {
                // Any failure reading the property yields null
            }
        }
        return null;
    }
    
    // =================================================================
    // JSF Component utility values
    // =================================================================
    
    public static Object getPropertyValue(UIComponent component, String propertyName) {
        // Goes through the attribute map rather than a descriptor, so plain attributes with no
        // getter are found too; an unknown name gives null from the map.
        return component.getAttributes().get(propertyName);
    }
    
    // =================================================================
    // JSF Component utility value bindings
    // =================================================================
    
    public static String[] getValueBindingsNames(UIComponent component) {
        return JSFUtils.instance.getValueBindingNames(component);
    }
    
    public static ValueBinding getValueBinding(UIComponent component, String propertyName) {
        // Returns the binding set on the component for that property, or null when none is set.
        return component.getValueBinding(propertyName);
    }
}
