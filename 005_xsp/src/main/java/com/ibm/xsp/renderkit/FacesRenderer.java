package com.ibm.xsp.renderkit;

import javax.faces.render.Renderer;

/**
 * Base class of the renderers of the runtime's own components that write their markup
 * themselves rather than through the JSF reference renderers.
 */
public abstract class FacesRenderer extends Renderer {
}
