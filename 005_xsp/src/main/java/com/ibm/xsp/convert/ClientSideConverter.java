package com.ibm.xsp.convert;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * A converter that can also check the value in the browser. The renderers of the input
 * controls ask it for the script constructing its client-side counterpart.
 */
public interface ClientSideConverter {

    /**
     * Returns the JavaScript expression creating the client-side converter, or null when the
     * value can only be checked on the server.
     */
    public String generateClientSideConverter(FacesContext context, UIComponent component) throws IOException;
}
