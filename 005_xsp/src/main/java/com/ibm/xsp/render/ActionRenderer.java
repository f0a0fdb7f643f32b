package com.ibm.xsp.render;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.render.Renderer;

/**
 * Renderer of a simple action: it writes the client-side part of an action that runs in the
 * component's event (a confirmation, a check...). It is registered in the render kit under the
 * action's render type.
 */
public abstract class ActionRenderer extends Renderer {

    /**
     * Encodes the client-side part of the action attached to the component.
     */
    public abstract void encodeAction(FacesContext context, UIComponent component, MethodBinding action);
}
