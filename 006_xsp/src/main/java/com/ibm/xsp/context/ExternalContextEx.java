/*
 * Wraps a JSF external context, passing most calls straight to the delegate while overriding URL
 * encoding and request parameters. Once changeParameters runs, the parameter maps, the parameter
 * names and the servlet request from getRequest all answer from the parsed query string instead of
 * the delegate's request. Before that, they fall through to the delegate. setDonotEncodeUrl turns
 * off the delegate's encoding of action and resource URLs, while the request's URL processor still
 * rewrites action URLs either way. The two parameter fields are set together and never cleared, so
 * a replacement lasts for the life of this object.
 */
package com.ibm.xsp.context;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * External context wrapping the standard one; URL encoding can skip the session id and the
 * request parameters can be replaced by a new query string.
 */
public class ExternalContextEx extends ExternalContext {

	private final ExternalContext _delegate;
	/**
	 * When true, encodeResourceURL returns its argument untouched and encodeActionURL skips only
	 * the delegate step.
	 */
	private boolean _donotEncodeUrl;
	/**
	 * Null until changeParameters runs; after that, it holds the first value of each name in an
	 * unmodifiable map.
	 */
	private Map<String,String> _parameters;
	/**
	 * Holds every value of each name in query order; it is null or non-null together with
	 * _parameters.
	 */
	private Map<String,String[]> _parameterValues;

	public ExternalContextEx(ExternalContext delegate) {
		this._delegate = delegate;
	}

	public ExternalContext getDelegate() {
		return _delegate;
	}

	public boolean isDonotEncodeUrl() {
		return _donotEncodeUrl;
	}
	public void setDonotEncodeUrl(boolean donotEncodeUrl) {
		this._donotEncodeUrl = donotEncodeUrl;
	}

	/**
	 * Replaces the request parameters by the ones of the query string ("a=1&b=2").
	 */
	public void changeParameters(String queryString) {
		Map<String,String[]> values = new HashMap<String,String[]>();
		Map<String,String> single = new HashMap<String,String>();
		// A null or empty query string leaves both maps empty, so the request then appears to have
		// no parameters at all rather than its original ones.
		if(StringUtil.isNotEmpty(queryString)) {
			if(queryString.startsWith("?")) {
				queryString = queryString.substring(1);
			}
			// Example: "?a=1&a=2&b" gives values a=[1,2], b=[""] and single a=1, b=""; the empty
			// pieces that "&&" produces are skipped.
			for(String pair: queryString.split("&")) {
				if(pair.length()==0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq>=0 ? pair.substring(0,eq) : pair);
				// A name with no '=' maps to the empty string, not null.
				String value = eq>=0 ? decode(pair.substring(eq+1)) : "";
				String[] prev = values.get(name);
				if(prev==null) {
					values.put(name, new String[]{value});
					// Only the first occurrence goes into the single-value map, so later
					// duplicates extend the array but never override it.
					single.put(name, value);
				} else {
					String[] n = new String[prev.length+1];
					System.arraycopy(prev, 0, n, 0, prev.length);
					n[prev.length] = value;
					values.put(name, n);
				}
			}
		}
		this._parameters = Collections.unmodifiableMap(single);
		this._parameterValues = Collections.unmodifiableMap(values);
	}
	private static String decode(String s) {
		try {
			// URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters; on a
			// malformed escape, the raw text is kept instead of failing the whole parse.
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch(Exception e) {
			return s;
		}
	}

	/**
	 * The request's URL processor (e.g. a widget frame's proxy) rewrites the encoded action URL.
	 */
	@Override
	public String encodeActionURL(String url) {
		if(!_donotEncodeUrl) {
			url = _delegate.encodeActionURL(url);
		}
		// This runs even when delegate encoding is off, so a registered processor still sees every
		// action URL.
		RequestParameters.UrlProcessor p = FacesUtil.getRequestParameters(FacesContext.getCurrentInstance()).getUrlProcessor();
		return p!=null ? p.processActionUrl(url) : url;
	}
	@Override
	public String encodeResourceURL(String url) {
		if(_donotEncodeUrl) {
			return url;
		}
		return _delegate.encodeResourceURL(url);
	}
	@Override
	public Map getRequestParameterMap() {
		return _parameters!=null ? _parameters : _delegate.getRequestParameterMap();
	}
	@Override
	public Iterator getRequestParameterNames() {
		return _parameters!=null ? _parameters.keySet().iterator() : _delegate.getRequestParameterNames();
	}
	@Override
	public Map getRequestParameterValuesMap() {
		return _parameterValues!=null ? _parameterValues : _delegate.getRequestParameterValuesMap();
	}
	@Override
	public Object getRequest() {
		Object req = _delegate.getRequest();
		// The wrapper is made only after changeParameters and only for servlet requests, and a new
		// wrapper is returned on each call. Its four parameter methods read the same unmodifiable
		// map as getRequestParameterValuesMap.
		if(_parameterValues!=null && req instanceof HttpServletRequest) {
			final Map<String,String[]> values = _parameterValues;
			return new HttpServletRequestWrapper((HttpServletRequest)req) {
				@Override
				public String getParameter(String name) {
					String[] v = values.get(name);
					// Mirrors ServletRequest.getParameter: it returns the first value, or null
					// when the name is absent.
					return v!=null && v.length>0 ? v[0] : null;
				}
				@Override
				public Map getParameterMap() {
					return values;
				}
				@Override
				public java.util.Enumeration getParameterNames() {
					return Collections.enumeration(values.keySet());
				}
				@Override
				public String[] getParameterValues(String name) {
					return values.get(name);
				}
			};
		}
		return req;
	}

	// Plain delegation
	@Override
	public void dispatch(String path) throws IOException {
		_delegate.dispatch(path);
	}
	@Override
	public String encodeNamespace(String name) {
		return _delegate.encodeNamespace(name);
	}
	@Override
	public Map getApplicationMap() {
		return _delegate.getApplicationMap();
	}
	@Override
	public String getAuthType() {
		return _delegate.getAuthType();
	}
	@Override
	public Object getContext() {
		return _delegate.getContext();
	}
	@Override
	public String getInitParameter(String name) {
		return _delegate.getInitParameter(name);
	}
	@Override
	public Map getInitParameterMap() {
		return _delegate.getInitParameterMap();
	}
	@Override
	public String getRemoteUser() {
		return _delegate.getRemoteUser();
	}
	@Override
	public String getRequestContextPath() {
		return _delegate.getRequestContextPath();
	}
	@Override
	public Map getRequestCookieMap() {
		return _delegate.getRequestCookieMap();
	}
	@Override
	public Map getRequestHeaderMap() {
		return _delegate.getRequestHeaderMap();
	}
	@Override
	public Map getRequestHeaderValuesMap() {
		return _delegate.getRequestHeaderValuesMap();
	}
	@Override
	public Locale getRequestLocale() {
		return _delegate.getRequestLocale();
	}
	@Override
	public Iterator getRequestLocales() {
		return _delegate.getRequestLocales();
	}
	@Override
	public Map getRequestMap() {
		return _delegate.getRequestMap();
	}
	@Override
	public String getRequestPathInfo() {
		return _delegate.getRequestPathInfo();
	}
	@Override
	public String getRequestServletPath() {
		return _delegate.getRequestServletPath();
	}
	@Override
	public URL getResource(String path) throws MalformedURLException {
		return _delegate.getResource(path);
	}
	@Override
	public InputStream getResourceAsStream(String path) {
		return _delegate.getResourceAsStream(path);
	}
	@Override
	public Set getResourcePaths(String path) {
		return _delegate.getResourcePaths(path);
	}
	@Override
	public Object getResponse() {
		return _delegate.getResponse();
	}
	@Override
	public Object getSession(boolean create) {
		return _delegate.getSession(create);
	}
	@Override
	public Map getSessionMap() {
		return _delegate.getSessionMap();
	}
	@Override
	public Principal getUserPrincipal() {
		return _delegate.getUserPrincipal();
	}
	@Override
	public boolean isUserInRole(String role) {
		return _delegate.isUserInRole(role);
	}
	@Override
	public void log(String message) {
		_delegate.log(message);
	}
	@Override
	public void log(String message, Throwable t) {
		_delegate.log(message, t);
	}
	@Override
	public void redirect(String url) throws IOException {
		_delegate.redirect(url);
	}
}
