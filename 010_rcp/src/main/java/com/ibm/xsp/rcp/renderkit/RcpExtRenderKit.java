/*
 * Render kit that serves renderers registered on it, each wrapped in a ReadOnlyAdapterRenderer,
 * and passes every other request to the standard JSF HTML_BASIC render kit. addRenderer and
 * getRenderer share one map keyed by "family:rendererType". A lookup that misses falls through to
 * the base kit, which also supplies response writers, streams and the state manager. This class
 * keeps its own renderer map and cached base kit, separate from the ones held by RcpRenderKit.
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
public class RcpExtRenderKit extends RcpRenderKit{

	/**
	 * Wrapped renderers keyed by family and renderer type joined with a colon; every read and
	 * write of the map synchronizes on the map itself.
	 */
	private Map<String, Renderer> _renderers;
	/**
	 * HTML_BASIC kit, looked up on first use by getBaseRenderKit and reused afterwards.
	 */
	private RenderKit _renderKit;

	public static final String HTML_EXT_RCP_RENDER_KIT = "HTML_EXT";

	public RcpExtRenderKit() {
		_renderers = new HashMap<String, Renderer>();
	}

    @Override
	public void addRenderer(String family, String rendererType,
			Renderer renderer) {
		StringBuffer key = new StringBuffer(family);
		key.append(":").append(rendererType);
		synchronized (_renderers) {
			// The adapter is stored, not the passed renderer, so getRenderer hands back the
			// wrapper; registering the same family and type again replaces the earlier entry.
			Renderer adapter = new ReadOnlyAdapterRenderer(this, family,
					rendererType, renderer);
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
				return _renderers.get(keyStr);
			}
		}

		// On a miss, HTML_BASIC supplies the renderer, so standard components still render without
		// being registered here.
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
	 * Resolves the kit through the JSF RenderKitFactory, passing the FacesContext bound to the
	 * calling thread.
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
