/*
 * Checks that XSPUrl splits an absolute URL into scheme, host, port, path, decoded parameters and
 * fragment, that a cloneUrl copy keeps its parameters when the original changes, how changed
 * parameters are written, the site-relative forms against a request's context, and the star-hex
 * encoding of _encodeString.
 */
package com.ibm.xsp.designer.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.xsp.context.LocalFacesContextRule;
import com.ibm.xsp.webapp.FakeHttp;

public class XSPUrlTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	@Test
	public void parsesChangesAndWritesUrl() throws Exception {
		XSPUrl url = new XSPUrl("http://localhost:8080/app/db.nsf/page.xsp?id=a%20b&x=1#top");
		assertEquals("http", url.getScheme());
		assertEquals("localhost", url.getHost());
		assertEquals(8080, url.getPort());
		assertEquals("/app/db.nsf/page.xsp", url.getPath());
		assertEquals("a b", url.getParameter("id"));
		assertEquals("#top", url.getFragment());

		XSPUrl copy = url.cloneUrl();
		url.setParameter("id", "c&d");
		url.removeParameter("x");
		// The & in the new value is written as %26, x is gone and the fragment stays last.
		assertEquals("http://localhost:8080/app/db.nsf/page.xsp?id=c%26d#top", url.toString());
		assertEquals("a b", copy.getParameter("id"));

		// site relative: the context path of the request is removed from an absolute URL only
		XSPContext xspContext = new ServletXSPContext(faces.create(new File("."), FakeHttp.request(new HashMap<String,Object>(), null), new FakeHttp.Response().proxy));
		// The expected results show /app is removed from the absolute URL's path but kept on the
		// relative one.
		assertEquals("/db.nsf/page.xsp?id=c%26d#top", url.toSiteRelativeString(xspContext));
		assertEquals("/app/other.xsp", new XSPUrl("/app/other.xsp").getSiteRelativeAddress(xspContext));
	}

	@Test
	public void encodesEveryCharThatIsNotPlain() {
		String s = "a/b \u00e9\u20ac-_.Z9";
		String encoded = XSPUrl._encodeString(s);
		// Each character that is not plain becomes * and four hex digits of its code, with / as
		// *002f, and the space becomes +; the case of the hex digits is not checked.
		assertTrue(encoded, encoded.equalsIgnoreCase("a*002fb+*00e9*20ac-_.Z9"));
		assertEquals(s, XSPUrl._decodeString(encoded));
		assertEquals("\u00e9", XSPUrl._decodeString("*00e9"));
	}
}
