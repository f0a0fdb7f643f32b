package com.ibm.xsp.page.parse.types;

import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesRendererDefinition;

/**
 * Information about a {@link FacesInstance} acting as a renderer: the
 * {@link FacesComponentDefinition}, the {@link FacesRendererDefinition},
 * the render kit id and the {@link PassThroughAttribute} of the tag.
 * <p>see {@link PropertyAccessRendererWrapper}</p>
 */
public interface RendererPropertyInfo extends PersistenceTreeContent {
	
	String getRenderKitId();
	
	FacesComponentDefinition getComponentDefinition();

	/**
	 * May be null, because RendererPropertyInfoImpl accepts a null renderer definition.
	 */
	FacesRendererDefinition getRendererDefinition();
	
	/**
	 * {@link PassThroughAttribute} of the tag,
	 * should not be null
	 * @return
	 */
	PassThroughAttribute getInstanceInfo();
	
}
