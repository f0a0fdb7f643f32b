package com.ibm.xsp.application;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Data of a page running as a component of a composite application or widget container, read
 * from the request fields the container sends and kept in the request map under REQUEST_KEY.
 */
public class ComponentData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REQUEST_KEY = "com.ibm.xsp.ComponentData"; //$NON-NLS-1$

	private final String id;
	/**
	 * Unordered; setting a name again replaces its value, and an unknown name gives null.
	 */
	private final Map<String,String> preferences = new HashMap<String,String>();
	private String proxyMode;
	private String proxyUrl;

	public ComponentData(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getPreference(String name) {
		return preferences.get(name);
	}
	public void setPreference(String name, String value) {
		preferences.put(name, value);
	}

	public String getProxyMode() {
		return proxyMode;
	}
	public void setProxyMode(String proxyMode) {
		this.proxyMode = proxyMode;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}
	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}
}
