/*
 * Holds the fixed values behind a RendererPropertyInfo. They are checked once in the constructor
 * and are then only read through getters.
 */
package com.ibm.xsp.page.parse.types;

import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesRendererDefinition;
import com.ibm.xsp.util.NullArgumentException;

public class RendererPropertyInfoImpl implements RendererPropertyInfo{
	private FacesComponentDefinition _componentDef;
	private FacesRendererDefinition _rendererDef;
	private PassThroughAttribute _instanceInfo;
	private String _renderKitId;
	

	public RendererPropertyInfoImpl(
			FacesComponentDefinition componentDef
			, String renderKitId
			, PassThroughAttribute instanceInfo
			, FacesRendererDefinition rendererDef
	) {
		// The component definition, the pass-through attribute and the render kit id each throw
		// NullArgumentException, naming their class, when null. The renderer definition alone may
		// be null, so getRendererDefinition can return null.
		this._componentDef = componentDef;
		if (_componentDef == null) throw new NullArgumentException(FacesComponentDefinition.class);
		
		this._rendererDef = rendererDef;

		this._instanceInfo = instanceInfo;
		if (_instanceInfo == null) throw new NullArgumentException(PassThroughAttribute.class);
		this._renderKitId = renderKitId;
		if (_renderKitId == null) throw new NullArgumentException(String.class);
	}

	public String getRenderKitId() {
		return _renderKitId;
	}

	public FacesComponentDefinition getComponentDefinition() {
		return _componentDef;
	}
	
	public FacesRendererDefinition getRendererDefinition() {
		return _rendererDef;
	}
	
	public PassThroughAttribute getInstanceInfo() {
		return _instanceInfo;
	}
	
}
