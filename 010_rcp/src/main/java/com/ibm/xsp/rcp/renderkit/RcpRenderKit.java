/*
 * Render kit that serves renderers registered on it, each wrapped in a ReadOnlyAdapterRenderer.
 * Every other request goes to the standard JSF HTML_BASIC render kit. Keys join the family and
 * renderer type with a colon. For example, "javax.faces.Input" and "javax.faces.Text" become
 * "javax.faces.Input:javax.faces.Text". Lookups that miss this map, and all requests for writers,
 * streams and the state manager, go to the base kit.
 */
package com.ibm.xsp.rcp.renderkit;

import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;

import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;
import javax.faces.render.Renderer;
import javax.faces.render.ResponseStateManager;

/**
 * Renderkit that consolidates XSP and HTML's renderering.
 *
 */
public class RcpRenderKit extends RenderKit{

	/**
	 * Raw map from "family:rendererType" to wrapped renderer; every put and lookup synchronizes on
	 * the map.
	 */
	private Map _renderers;
	/**
	 * Cached HTML_BASIC kit; it stays null until getBaseRenderKit is first called.
	 */
	private RenderKit _renderKit;

	public static final String HTML_RCP_RENDER_KIT = "HTML_RCP";

	public RcpRenderKit() {
		_renderers = new HashMap();
	}

    @Override
	public void addRenderer(String family, String rendererType,
			Renderer renderer) {
		StringBuffer key = new StringBuffer(family);
		key.append(":").append(rendererType);
		synchronized (_renderers) {
			Renderer adapter = new ReadOnlyAdapterRenderer(this, family,
					rendererType, renderer);
			// A second registration with the same family and type overwrites the first.
			_renderers.put(key.toString(), adapter);
		}

	}

    @Override
	public Renderer getRenderer(String family, String rendererType) {
		StringBuffer key = new StringBuffer(family);
		key.append(":").append(rendererType);
		synchronized (_renderers) {
			String keyStr = key.toString();
			if (_renderers.containsKey(keyStr)) {
				return (Renderer) _renderers.get(keyStr);
			}
		}

		// Unregistered combinations are served by the HTML_BASIC kit.
		return getBaseRenderKit().getRenderer(family, rendererType);
	}

    @Override
	public ResponseStateManager getResponseStateManager() {
		return getBaseRenderKit().getResponseStateManager();
	}

    @Override
	public ResponseWriter createResponseWriter(Writer writer,
			String contentTypeList, String characterEncoding) {
		return getBaseRenderKit().createResponseWriter(writer, contentTypeList,
				characterEncoding);
	}

    @Override
	public ResponseStream createResponseStream(OutputStream out) {
		return getBaseRenderKit().createResponseStream(out);
	}

	protected RenderKit getBaseRenderKit() {
		if (_renderKit == null) {
			_renderKit = getHtmlRenderKit();
		}
		return _renderKit;
	}

	/**
	 * Looks the kit up through FactoryFinder with the calling thread's current FacesContext.
	 */
	public static RenderKit getHtmlRenderKit() {
		// Get the RenderKitFactory instance
		FacesContext facesContext = FacesContext.getCurrentInstance();

		String factoryId = RenderKitFactory.class.getName();
		RenderKitFactory factory = (RenderKitFactory) FactoryFinder
				.getFactory(factoryId);
		String renderKitId = RenderKitFactory.HTML_BASIC_RENDER_KIT;
		return factory.getRenderKit(facesContext, renderKitId);
	}

}
