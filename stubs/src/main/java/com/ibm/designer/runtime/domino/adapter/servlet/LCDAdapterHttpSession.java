// Stand-in for the application runtime's HTTP session of a module (com.ibm.designer.runtime.domino.adapter.servlet).
package com.ibm.designer.runtime.domino.adapter.servlet;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Session data of one browser session in one module. Listeners of the module are told when it
 * is created and ended; bound values implementing HttpSessionBindingListener are told too.
 */
public class LCDAdapterHttpSession implements HttpSession {

	private ComponentModule module;
	private String id;
	private Map<String,Object> attributes = Collections.synchronizedMap(new HashMap<String,Object>());
	private long creationTime = System.currentTimeMillis();
	private long lastAccessedTime = creationTime;
	private int maxInactiveInterval;
	private boolean valid = true;
	private boolean isNew = true;

	public LCDAdapterHttpSession(ComponentModule module, String id, int maxInactiveInterval) {
		this.module = module;
		this.id = id;
		this.maxInactiveInterval = maxInactiveInterval;
	}

	public Map<String,Object> getAttributes() {
		return attributes;
	}

	public boolean isValid() {
		return valid;
	}

	/** Called when a request of the session starts. */
	public void access() {
		if(lastAccessedTime!=creationTime) {
			isNew = false;
		}
		lastAccessedTime = System.currentTimeMillis();
	}

	public boolean isExpired(long now) {
		return maxInactiveInterval>0 && lastAccessedTime+maxInactiveInterval*1000L < now;
	}

	public void fireCreated() {
		HttpSessionListener[] l = module.getSessionListeners();
		if(l!=null) {
			HttpSessionEvent ev = new HttpSessionEvent(this);
			for(int i=0; i<l.length; i++) {
				l[i].sessionCreated(ev);
			}
		}
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public ServletContext getServletContext() {
		return module.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	/** @deprecated */
	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		// No validity check here, unlike the HttpSession contract, under which getAttribute throws
		// IllegalStateException once the session has been invalidated; the other attribute methods
		// of this stub skip that check as well.
		return attributes.get(name);
	}

	/** @deprecated */
	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		synchronized(attributes) {
			return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
		}
	}

	/** @deprecated */
	public String[] getValueNames() {
		synchronized(attributes) {
			return attributes.keySet().toArray(new String[attributes.size()]);
		}
	}

	public void setAttribute(String name, Object value) {
		if(value==null) {
			removeAttribute(name);
			return;
		}
		Object old = attributes.put(name, value);
		if(old!=value) {
			if(old instanceof HttpSessionBindingListener) {
				((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
			}
			if(value instanceof HttpSessionBindingListener) {
				((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name, value));
			}
		}
	}

	/** @deprecated */
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		Object old = attributes.remove(name);
		if(old instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
		}
	}

	/** @deprecated */
	public void removeValue(String name) {
		removeAttribute(name);
	}

	/** Ends the session: listeners are told, then the attributes are unbound. */
	public void invalidate() {
		if(!valid) {
			return;
		}
		HttpSessionListener[] l = module.getSessionListeners();
		if(l!=null) {
			HttpSessionEvent ev = new HttpSessionEvent(this);
			for(int i=l.length-1; i>=0; i--) {
				l[i].sessionDestroyed(ev);
			}
		}
		valid = false;
		List<String> names;
		synchronized(attributes) {
			names = new ArrayList<String>(attributes.keySet());
		}
		for(String n: names) {
			removeAttribute(n);
		}
		if(module.getSession(id)==this) {
			module.getSessions().remove(id);
		}
	}

	public boolean isNew() {
		return isNew;
	}
}
