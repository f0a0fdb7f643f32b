package com.ibm.xsp.context;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.resource.Resource;

import java.io.IOException;
import java.util.List;

import javax.faces.context.FacesContext;

/**
 * Parameters of one request, set from the application options and then by the
 * RequestCustomizerFactory services.
 */
public class RequestParameters {

	/**
	 * Rewrites the URLs generated in the page.
	 */
	public interface UrlProcessor {
		String processActionUrl(String url);
		String processResourceUrl(String url);
		String processGlobalUrl(String url);
	}

	/**
	 * Adds resources to the page.
	 */
	public interface ResourceProvider {
		List<Resource> getResources(FacesContext context) throws IOException;
	}

	private final FacesContextEx _context;
	private String _compressMode;
	private DojoLibrary _dojoLibrary;
	private boolean _redirect;
	private UrlProcessor _urlProcessor;
	private ResourceProvider _resourcesProvider;

	public RequestParameters(FacesContextEx context) {
		this._context = context;
		// Options are read once here. Later changes to them are not seen by this request.
		this._compressMode = context.getProperty("xsp.compress.mode"); //$NON-NLS-1$
		// Redirect stays on unless the option is exactly "false". A missing option keeps it on.
		this._redirect = !StringUtil.equals(context.getProperty("xsp.redirect"), "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getCompressMode() {
		return _compressMode;
	}

	/**
	 * The Dojo library named by xsp.client.script.dojo.version, else the default one.
	 */
	public DojoLibrary getDojoLibrary() {
		if(_dojoLibrary==null) {
			String version = _context.getProperty("xsp.client.script.dojo.version"); //$NON-NLS-1$
			// A found library is cached. A null result (unknown version, or no libraries) is not
			// cached, so each call looks it up again. An unknown version gives null, not the
			// default.
			_dojoLibrary = DojoLibraryFactory.getDojoLibrary(StringUtil.isNotEmpty(version) ? version : null);
		}
		return _dojoLibrary;
	}

	/** Base script library: Dojo. */
	public static final int JSLIBRARY_DOJO = 1;
	/** Base script library: the light library. */
	public static final int JSLIBRARY_LITE = 2;
	/** No base script library. */
	public static final int JSLIBRARY_NONE = 0;

	/**
	 * Base script library of the page, from xsp.client.script.libraries ("dojo" by default,
	 * "lite" or "none").
	 */
	public int getJsLibrary() {
		// Read on every call. Any value other than "lite" or "none", including a missing one,
		// gives Dojo.
		String lib = _context.getProperty("xsp.client.script.libraries"); //$NON-NLS-1$
		if(StringUtil.equals(lib, "lite")) { //$NON-NLS-1$
			return JSLIBRARY_LITE;
		}
		if(StringUtil.equals(lib, "none")) { //$NON-NLS-1$
			return JSLIBRARY_NONE;
		}
		return JSLIBRARY_DOJO;
	}

	public boolean isRedirect() {
		return _redirect;
	}
	public void setRedirect(boolean redirect) {
		this._redirect = redirect;
	}

	public UrlProcessor getUrlProcessor() {
		return _urlProcessor;
	}
	public void setUrlProcessor(UrlProcessor urlProcessor) {
		this._urlProcessor = urlProcessor;
	}

	public ResourceProvider getResourcesProvider() {
		return _resourcesProvider;
	}
	public void setResourcesProvider(ResourceProvider resourcesProvider) {
		this._resourcesProvider = resourcesProvider;
	}
}
