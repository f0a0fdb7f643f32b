/*
 * Tests whether AddCalendarSubscriptionFromEmbeddedBrowser enables itself for an embedded
 * browser's selection. page builds that selection from java.lang.reflect proxies: an adaptable
 * that yields the page URI and an HTML document whose a elements return the given hrefs.
 * enabledFor gives it to a new action's selectionChanged and reads isEnabled.
 */
package com.ibm.common.services.icalendar.toolbar;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.junit.Test;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLDocument;

import com.ibm.rcp.ui.launcher.IURIProvider;
import com.ibm.rcp.ui.launcher.URIProvider;

public class AddCalendarSubscriptionFromEmbeddedBrowserTest {

	/**
	 * Each proxy implements just the one interface and uses this class's loader; every call on it
	 * returns whatever h returns.
	 */
	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(AddCalendarSubscriptionFromEmbeddedBrowserTest.class.getClassLoader(), new Class[] { type }, h);
	}

	/* The embedded browser's selection: the page address and its DOM with the given links. */
	private static ISelection page(String url, final String... hrefs) {
		final IURIProvider uri = new URIProvider("page", URI.create(url), null);
		final NodeList anchors = new NodeList() {
			public int getLength() { return hrefs.length; }
			public org.w3c.dom.Node item(final int i) {
				return (HTMLAnchorElement)proxy(HTMLAnchorElement.class, new InvocationHandler() {
					// Only getHref answers, with the i-th href; every other method of the anchor
					// returns null.
					public Object invoke(Object p, Method m, Object[] a) { return "getHref".equals(m.getName()) ? hrefs[i] : null; }
				});
			}
		};
		final HTMLDocument doc = (HTMLDocument)proxy(HTMLDocument.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) { return "getElementsByTagName".equals(m.getName()) && "a".equals(a[0]) ? anchors : null; }
		});
		class Sel implements ISelection, IAdaptable {
			public boolean isEmpty() { return false; }
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public Object getAdapter(Class c) { return c == HTMLDocument.class ? doc : c == IURIProvider.class ? uri : null; }
		}
		return new Sel();
	}

	/**
	 * A fresh action per call, so no selection from an earlier assertion carries over.
	 */
	private static boolean enabledFor(ISelection page) {
		AddCalendarSubscriptionFromEmbeddedBrowser action = new AddCalendarSubscriptionFromEmbeddedBrowser();
		action.selectionChanged(action, page);
		return action.isEnabled();
	}

	@Test
	public void enabledOnPagesWithCalendarLinks() {
		// Enabled when any link ends in .ics, even after a plain .html link, or uses the webcal
		// scheme; a page with only an HTML link leaves it disabled.
		assertEquals(true, enabledFor(page("http://example.org/events", "http://example.org/a.html", "http://example.org/team.ics")));
		assertEquals(true, enabledFor(page("http://example.org/events", "webcal://example.org/team")));
		assertEquals(false, enabledFor(page("http://example.org/events", "http://example.org/a.html")));
		// a calendar site's page derives its feed from the page address
		assertEquals(true, enabledFor(page("http://www.google.com/calendar/embed?src=x")));
	}
}
