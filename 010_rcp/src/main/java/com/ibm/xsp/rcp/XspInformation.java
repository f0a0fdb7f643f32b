/*
 * Holds a name, title and URL, and adapts to a launcher URI provider built from the title and URL.
 */
package com.ibm.xsp.rcp;

import com.ibm.rcp.ui.launcher.IURIProvider;
import com.ibm.rcp.ui.launcher.URIProvider;

import java.net.URI;

import org.eclipse.core.runtime.IAdaptable;

/**
 * RCP path reference getter
 */
public class XspInformation implements IAdaptable {

	private String _url;
	private String _title;
	private String _name;
	
	
	/**
	 * Only IURIProvider is supported. A missing URL, one that does not parse as a URI, or any
	 * other requested class yields null.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class clazz) {
			
		try {
			if (clazz == IURIProvider.class) {
				
				URI uri = null;
				if (_url != null) {
					uri = new URI(_url);
				}
				if (uri == null) return null;
				
				URIProvider uriProvider = new URIProvider(_title, uri, null);
				return uriProvider;
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	

	public void setName(String name) {
		_name = name;
	}
	public String getName() {
		return _name;
	}
	public void setTitle(String title) {
		_title = title;
	}
	public String getTitle() {
		return _title;
	}
	public void setUrl(String url) {
		_url = url;
	}
	public String getUrl() {
		return _url;
	}
	
	
}
