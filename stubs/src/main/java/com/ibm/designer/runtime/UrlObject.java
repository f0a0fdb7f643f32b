// Stand-in for the application runtime's URL object (com.ibm.designer.runtime): a URL split into parts with editable query parameters.
package com.ibm.designer.runtime;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * scheme://host:port/path?query#fragment. getQueryString() returns "?a=1&b=2" (or "") and
 * getFragment() "#x" (or ""), so the parts can be joined as they come.
 */
public class UrlObject implements Cloneable {

	protected String scheme;
	protected String host;
	protected int port;
	protected String path;
	protected String fragment;
	protected List<String[]> parameters = new ArrayList<String[]>();

	public UrlObject() {
	}

	public UrlObject(String address) {
		setAddress(address);
	}

	protected Object clone() throws CloneNotSupportedException {
		UrlObject o = (UrlObject)super.clone();
		o.parameters = new ArrayList<String[]>();
		for(String[] p: parameters) {
			o.parameters.add(new String[]{p[0],p[1]});
		}
		return o;
	}

	public void setAddress(String address) {
		scheme = null;
		host = null;
		port = 0;
		path = null;
		fragment = null;
		parameters.clear();
		if(address==null) {
			return;
		}
		String s = address;
		int pos = s.indexOf('#');
		if(pos>=0) {
			fragment = s.substring(pos+1);
			s = s.substring(0,pos);
		}
		pos = s.indexOf('?');
		if(pos>=0) {
			String q = s.substring(pos+1);
			s = s.substring(0,pos);
			String[] pairs = q.split("&");
			for(int i=0; i<pairs.length; i++) {
				if(pairs[i].length()==0) {
					continue;
				}
				int eq = pairs[i].indexOf('=');
				String n = eq>=0 ? pairs[i].substring(0,eq) : pairs[i];
				String v = eq>=0 ? pairs[i].substring(eq+1) : "";
				parameters.add(new String[]{doDecodeParameter(n), doDecodeParameter(v)});
			}
		}
		pos = s.indexOf("://");
		int slash = s.indexOf('/');
		if(pos>0 && (slash<0 || slash>pos)) {
			scheme = s.substring(0,pos);
			s = s.substring(pos+3);
			int end = s.indexOf('/');
			String hp = end>=0 ? s.substring(0,end) : s;
			s = end>=0 ? s.substring(end) : "";
			int colon = hp.lastIndexOf(':');
			if(colon>=0) {
				try {
					port = Integer.parseInt(hp.substring(colon+1));
					hp = hp.substring(0,colon);
				} catch(NumberFormatException ex) {
					port = 0;
				}
			}
			host = hp;
		}
		path = s;
	}

	public String getAddress() {
		StringBuilder b = new StringBuilder();
		if(scheme!=null && scheme.length()>0) {
			b.append(scheme).append("://");
		}
		if(host!=null) {
			b.append(host);
			if(port>0) {
				b.append(':').append(port);
			}
		}
		if(path!=null) {
			b.append(path);
		}
		return b.toString();
	}

	public String toString() {
		return getAddress()+getQueryString()+getFragment();
	}

	public String getQueryString() {
		if(parameters.isEmpty()) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for(String[] p: parameters) {
			b.append(b.length()==0 ? '?' : '&');
			b.append(doEncodeParameter(p[0])).append('=').append(doEncodeParameter(p[1]));
		}
		return b.toString();
	}

	public String getScheme() {
		return scheme;
	}
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFragment() {
		return (fragment!=null && fragment.length()>0) ? "#"+fragment : "";
	}
	public void setFragment(String fragment) {
		this.fragment = (fragment!=null && fragment.startsWith("#")) ? fragment.substring(1) : fragment;
	}

	public int getParametersCount() {
		return parameters.size();
	}
	public String getParameterName(int i) {
		return parameters.get(i)[0];
	}
	public boolean hasParameter(String name) {
		return indexOf(name)>=0;
	}
	public String getParameter(String name) {
		int i = indexOf(name);
		return i>=0 ? parameters.get(i)[1] : null;
	}
	/** Replaces the value; a null value removes the parameter. */
	public void setParameter(String name, String value) {
		if(value==null) {
			removeParameter(name);
			return;
		}
		int i = indexOf(name);
		if(i>=0) {
			parameters.get(i)[1] = value;
		} else {
			parameters.add(new String[]{name,value});
		}
	}
	public void removeParameter(String name) {
		for(int i=parameters.size()-1; i>=0; i--) {
			if(parameters.get(i)[0].equals(name)) {
				parameters.remove(i);
			}
		}
	}
	public void removeAllParameters() {
		parameters.clear();
	}
	private int indexOf(String name) {
		for(int i=0; i<parameters.size(); i++) {
			if(parameters.get(i)[0].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	protected static String doEncodeParameter(String p) {
		return doEncodeParameter(p, "UTF-8");
	}
	protected static String doEncodeParameter(String p, String charset) {
		try {
			return URLEncoder.encode(p, charset);
		} catch(UnsupportedEncodingException ex) {
			return p;
		}
	}
	protected static String doDecodeParameter(String p) {
		return doDecodeParameter(p, "UTF-8");
	}
	protected static String doDecodeParameter(String p, String charset) {
		try {
			return URLDecoder.decode(p, charset);
		} catch(UnsupportedEncodingException ex) {
			return p;
		} catch(IllegalArgumentException ex) {
			return p;
		}
	}
}
