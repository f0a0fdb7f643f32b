/*
 * Gives generic types to the raw collections returned by JSF component and external context calls,
 * so callers need no casts of their own; each method returns the object the call gives, not a
 * copy.
 */
package com.ibm.xsp.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.servlet.http.Cookie;

/**
 * Typed views of the raw collections of JSF 1.1.
 */
@SuppressWarnings("unchecked")
public class TypedUtil {

	public static List<UIComponent> getChildren(UIComponent component) {
		return component.getChildren();
	}

	public static Map<String,UIComponent> getFacets(UIComponent component) {
		return component.getFacets();
	}

	public static Iterator<UIComponent> getFacetsAndChildren(UIComponent component) {
		return component.getFacetsAndChildren();
	}

	public static Map<String,Object> getAttributes(UIComponent component) {
		return component.getAttributes();
	}

	public static Map<String,String> getRequestParameterMap(ExternalContext context) {
		return context.getRequestParameterMap();
	}

	public static Map<String,Object> getRequestMap(ExternalContext context) {
		return context.getRequestMap();
	}

	public static Map<String,Object> getSessionMap(ExternalContext context) {
		return context.getSessionMap();
	}

	public static Map<String,Cookie> getRequestCookieMap(ExternalContext context) {
		return context.getRequestCookieMap();
	}

	/**
	 * The cast is unchecked: a map holding other types than the caller asks for fails only where
	 * an element is used, with a ClassCastException.
	 */
	public static <K,V> Map<K,V> toAnyMap(Map<?,?> map) {
		return (Map<K,V>)map;
	}
}
