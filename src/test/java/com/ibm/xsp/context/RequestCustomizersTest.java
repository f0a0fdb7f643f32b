package com.ibm.xsp.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * A page requested the way a widget container's frame and the desktop client's browser request it,
 * served by the launcher: the request fields and the render kit cookie customise the page.
 */
public class RequestCustomizersTest {

	/**
	 * One folder and one server serve every test of the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static LauncherProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// The database has only a title and the page Kit.xsp.
		LauncherProcess.database(tmp.getRoot(), "t.nsf", new String[] { "title=T" }, "Kit.xsp");
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void widgetFramePageIsProxied() throws Exception {
		// This is the page without any customising field, for comparison.
		String plain = server.get("/t.nsf/Kit.xsp")[1];
		assertTrue(plain, plain.contains("src=\"/.ibmxspres/dojoroot/dojo/dojo.js\""));
		assertFalse(plain, plain.contains("xspClientMashup"));
		// the fields of the widget servlet's hidden form
		String[] r = server.post("/t.nsf/Kit.xsp", "xspComponentId", "_IWID_", "xspMode", "view", "xspProxyMode", "proxy",
				"xspProxyUrl", "/proxy/", "xspRunningContext", "iWidget", "xspTimeZone", "", "_xspUrl", "", "xspParameters", "");
		assertEquals(r[1], "200", r[0]);
		String host = server.base.substring("http://".length());
		// In proxy mode the Dojo URL is prefixed by the proxy URL, the scheme and the host.
		assertTrue(r[1], r[1].contains("src=\"/proxy/http/" + host + "/.ibmxspres/dojoroot/dojo/dojo.js\""));
		assertTrue(r[1], r[1].contains("dojo.require(\"ibm.xsp.widget.layout.xspClientMashup\")"));
		// the component is one request's: the next plain request of the session is not proxied
		assertEquals(plain, server.get("/t.nsf/Kit.xsp")[1]);
	}

	@Test
	public void renderKitCookieChoosesDesktopKit() throws Exception {
		// The page prints the chosen render kit's id in view:kit.
		String rcp = server.get("/t.nsf/Kit.xsp", "Cookie", "com.ibm.xsp.renderkit-id=HTML_RCP")[1];
		assertTrue(rcp, rcp.contains("<span id=\"view:kit\">HTML_RCP</span>"));
		// a kit that is not registered leaves the default one
		String other = server.get("/t.nsf/Kit.xsp", "Cookie", "com.ibm.xsp.renderkit-id=HTML_NONE")[1];
		assertTrue(other, other.contains("<span id=\"view:kit\">HTML_BASIC</span>"));
	}
}
