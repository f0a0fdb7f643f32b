/*
 * Built on the component definition of the renderer tag, so Java class, since and file lookups
 * still go to the component. Property lookups and names go to the renderer definition instead, and
 * the tag reference comes from the tag instance.
 */
package com.ibm.xsp.page.parse.types;

import com.ibm.xsp.registry.FacesProperty;
import com.ibm.xsp.registry.FacesRendererDefinition;

import java.util.Collection;
import java.util.Collections;

/**
 * Gives a FacesInstance standing for a renderer tag the attributes of the renderer definition.
 */
public class PropertyAccessRendererWrapper extends PropertyAccessWrapper {

	private final RendererPropertyInfo info;

	public PropertyAccessRendererWrapper(RendererPropertyInfo info) {
		super(info.getComponentDefinition());
		this.info = info;
	}

	public RendererPropertyInfo getRendererPropertyInfo() {
		return info;
	}

	@Override
	public FacesProperty getFacesProperty(String name) {
		FacesRendererDefinition def = info.getRendererDefinition();
		// Without a renderer definition no attribute is known.
		return def!=null ? def.getProperty(name) : null;
	}

	@Override
	public Collection<String> getFacesPropertyNames() {
		FacesRendererDefinition def = info.getRendererDefinition();
		if(def==null) {
			// An empty list, not null, so callers can loop without a check.
			return Collections.emptyList();
		}
		return def.getPropertyNames();
	}

	@Override
	public String getTagRef() {
		// The tag's own qualified name, not one built from the library's default prefix.
		return info.getInstanceInfo().getQualifiedName();
	}

	@Override
	public boolean isFacesRenderKitTag() {
		return true;
	}

	@Override
	public FacesProperty getFacesDefaultProperty() {
		// Renderer tags take no text content as a property.
		return null;
	}
}
