package com.ibm.xsp.persistence;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Turns values that cannot be serialized (backend objects) into a serializable form while a
 * view state is saved, and back when it is restored.
 */
public interface ISerializableAdapter {
	/**
	 * True when this adapter converts the value. The other two methods go one way each: to a
	 * serializable form, and back.
	 */
	boolean canSerializeObject(Object value);
	Object objectToSerializable(FacesContext context, Object value);
	Object objectFromSerializable(FacesContext context, UIComponent component, Object value);
}
