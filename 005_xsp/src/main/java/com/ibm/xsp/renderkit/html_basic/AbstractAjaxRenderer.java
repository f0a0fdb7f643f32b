package com.ibm.xsp.renderkit.html_basic;

import javax.faces.render.Renderer;

/**
 * Base class of the renderers of components that also answer Ajax requests of their own
 * (such as the type-ahead list); the markup is written by the subclass.
 */
public abstract class AbstractAjaxRenderer extends Renderer {
}
