package com.ibm.xsp.complex;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * A complex value that writes markup or script for the component holding it.
 */
public interface EncodableObject {

	void encodeObject(FacesContext context, UIComponent component) throws IOException;
}
