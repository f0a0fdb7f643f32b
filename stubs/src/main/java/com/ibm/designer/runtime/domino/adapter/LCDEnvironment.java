// Stand-in for the application runtime's web adapter environment (com.ibm.designer.runtime.domino.adapter): the list of HTTP services a request is offered to.
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;

/**
 * The web adapter environment. The host creates it once, adds its services and hands each
 * request to doService.
 */
public class LCDEnvironment {

	private static LCDEnvironment instance;

	private List<HttpService> services = new CopyOnWriteArrayList<HttpService>();

	public LCDEnvironment() {
		instance = this;
	}

	public static LCDEnvironment getInstance() {
		return instance;
	}

	public List<HttpService> getServices() {
		return services;
	}

	/** Adds a service, kept in descending priority order. */
	public void addService(HttpService service) {
		int i = 0;
		while(i<services.size() && services.get(i).getPriority()>=service.getPriority()) {
			i++;
		}
		services.add(i, service);
	}

	/**
	 * Offers the request to the services in turn; false when none handled it.
	 */
	public boolean doService(String contextPath, String path, HttpSessionAdapter sessionAdapter, HttpServletRequestAdapter servletRequestAdapter, HttpServletResponseAdapter servletResponseAdapter) throws ServletException, IOException {
		for(HttpService s: services) {
			if(s.doService(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter)) {
				return true;
			}
		}
		return false;
	}

	public void checkTimeout(long now) {
		for(HttpService s: services) {
			s.checkTimeout(now);
		}
	}

	public void destroyServices() {
		List<HttpService> l = new ArrayList<HttpService>(services);
		for(HttpService s: l) {
			s.destroyService();
		}
		services.clear();
	}
}
