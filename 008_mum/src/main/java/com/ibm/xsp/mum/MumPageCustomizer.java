/*
 * Rewrites URLs for pages served in the iWidget context and supplies the client mashup Dojo module
 * as an extra page resource. The constructor reads the proxy mode from the component data and
 * builds the host name, with port, from the current request. All three URL hooks share one
 * rewrite: absolute paths are sent through the proxy URL when proxy mode is on. Relative URLs and
 * non-proxy mode leave the URL unchanged.
 */
package com.ibm.xsp.mum;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.application.ComponentData;
import com.ibm.xsp.context.RequestParameters;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.resource.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

public class MumPageCustomizer implements RequestParameters.UrlProcessor, RequestParameters.ResourceProvider {
	private FacesContext context;
	private ComponentData data;
	private String serverName;
	private boolean useProxy;

	
	public MumPageCustomizer(FacesContext context, ComponentData data) {
		this.context = context;
		this.data = data;
		// Proxy rewriting is on only when the proxy mode is exactly "proxy".
		useProxy = StringUtil.equals(data.getProxyMode(), "proxy");
		serverName = MumConstants.normalizeServerName(((HttpServletRequest) context.getExternalContext().getRequest()).getServerName());
		int port = ((HttpServletRequest) context.getExternalContext().getRequest()).getServerPort();
		// Port 80 is left out; for example, port 8080 on host "srv" gives "srv:8080".
		if (port != 80) {
			serverName += ":" + port;
		}
	}
	
	public FacesContext getFacesContext() {
		return context;
	}
	
	public boolean isProxiedUrls() {
		return true;
	}
	
	public String processResourceUrl(String url) {
		return prependProxy(url);
	}

	public String processGlobalUrl(String url) {
		return prependProxy(url);
	}

	public String processActionUrl(String url) {
		return prependProxy(url);
	}
	
	private String prependProxy(String url) {
		// Only URLs that start with "/" are treated as absolute and can be rewritten.
		boolean relative = !url.startsWith("/");
		if (!relative && useProxy) {
			String proxyUrl = data.getProxyUrl();
			// For example, with proxy URL "P/", host "srv:8080" and "/db.nsf/a.xsp", this gives
			// "P/http/srv:8080/db.nsf/a.xsp".
			url = proxyUrl + "http/" + serverName + url;
		}
		return url;
	}
	
	
	/**
	 * The list is static, so it is built by the first call and shared by every instance and
	 * request after that.
	 */
	private static List<Resource> resources = null;
	public List<Resource> getResources(FacesContext context) throws IOException {
		if (resources==null) {
			resources = new ArrayList<Resource>();
			resources.add(new DojoModuleResource(MumConstants.XSP_CLIENT_MASHUP));
		}
		return resources;
	}
}
