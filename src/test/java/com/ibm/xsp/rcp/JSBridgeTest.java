/*
 * Runs the JS bridge against a page made of proxies: two elements keep attributes in maps, and
 * listeners added to either are collected in one list. After init, a change event on the out
 * element reaches the handler as a request, carrying the element's name and its JSON value parsed
 * into parameters. Input that is not JSON is dropped, and a return value is written as JSON into
 * the in element's value attribute.
 */
package com.ibm.xsp.rcp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

public class JSBridgeTest {

	/**
	 * Unchecked cast to whatever type the caller assigns; the proxy implements all of types.
	 */
	private static <T> T proxy(Class<?>[] types, InvocationHandler h) {
		return (T)Proxy.newProxyInstance(JSBridgeTest.class.getClassLoader(), types, h);
	}

	/* The page in the browser: elements by id, with attributes and "change" listeners. */
	private final Map<String,Map<String,String>> attrs = new HashMap<String,Map<String,String>>();
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	private Element element(final String id) {
		attrs.put(id, new HashMap<String,String>());
		return proxy(new Class[] { Element.class, EventTarget.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				Map<String,String> at = attrs.get(id);
				String n = m.getName();
				// An absent attribute reads as an empty string. setAttribute stores the value,
				// listener calls add to or remove from the shared list, and every call returns
				// null.
				if ("getAttribute".equals(n)) return at.containsKey(a[0]) ? at.get(a[0]) : "";
				if ("setAttribute".equals(n)) at.put((String)a[0], (String)a[1]);
				if ("addEventListener".equals(n)) listeners.add((EventListener)a[1]);
				if ("removeEventListener".equals(n)) listeners.remove(a[1]);
				return null;
			}
		});
	}

	@Test
	public void passesPageRequestsToHandlerAndAnswers() throws Exception {
		final Element out = element("XspBridgeOut"), in = element("XspBridgeIn");
		HTMLDocument page = proxy(new Class[] { HTMLDocument.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// XspBridgeIn gets the in element; any other id gets the out element.
				return "getElementById".equals(m.getName()) ? ("XspBridgeIn".equals(a[0]) ? in : out) : null;
			}
		});
		final List<String> requests = new ArrayList<String>();
		JSBridge bridge = new JSBridge(new JSBridgeHandler() {
			public void handleJSbridgeRequest(Document d, String name, Map<String,Object> parameters) {
				requests.add(name + " " + parameters.get("dirty"));
			}
		});
		bridge.init(page);
		bridge.init(page); // the same page is listened to once
		assertEquals(1, listeners.size());

		// the page writes a request into the bridge element and fires its change event
		Event change = proxy(new Class[] { Event.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) { return "getTarget".equals(m.getName()) ? out : null; }
		});
		attrs.get("XspBridgeOut").put("name", "setDirty");
		attrs.get("XspBridgeOut").put("value", "{\"dirty\":true}");
		listeners.get(0).handleEvent(change);
		attrs.get("XspBridgeOut").put("value", "{not json");
		// The malformed value adds no request, so only the first appears.
		listeners.get(0).handleEvent(change);
		assertEquals("[setDirty true]", requests.toString());

		bridge.setJSbridgeReturnValue(page, Boolean.TRUE);
		// Whitespace is stripped so the check does not depend on how the JSON is spaced.
		assertEquals("{\"returnvalue\":true}", attrs.get("XspBridgeIn").get("value").replaceAll("\\s", ""));
	}
}
