package com.ibm.xsp.complex;

import javax.faces.el.ValueBinding;

/**
 * An object set as a property of a component whose own properties can be computed.
 */
public interface ValueBindingObject {

	ValueBinding getValueBinding(String name);

	void setValueBinding(String name, ValueBinding binding);
}
