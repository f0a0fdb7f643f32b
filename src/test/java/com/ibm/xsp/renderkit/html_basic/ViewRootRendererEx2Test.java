/*
 * Adds two style sheets and two scripts to the view root and renders the whole page twice: once
 * plainly and once with the xsp.resources.aggregate system property set to true. The checks expect
 * separate links prefixed with the /db.nsf context path in the first case, and combined .css and
 * .js URLs in the second.
 */
package com.ibm.xsp.renderkit.html_basic;

import static org.junit.Assert.assertTrue;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.renderkit.FacesTestContext;
import com.ibm.xsp.resource.ScriptResource;
import com.ibm.xsp.resource.StyleSheetResource;

import org.junit.After;
import org.junit.Test;

public class ViewRootRendererEx2Test {

	private FacesTestContext page;

	@After
	public void tearDown() {
		// The property is JVM-wide, so it is cleared after each test to keep it from reaching the
		// unaggregated case.
		System.clearProperty("xsp.resources.aggregate");
		page.context.release();
	}

	private String render(boolean aggregate) throws Exception {
		FacesTestSupport.getDojoDirectory(); // the server's Dojo library and JSF configuration
		if(aggregate) {
			System.setProperty("xsp.resources.aggregate", "true");
		}
		page = new FacesTestContext();
		UIViewRootEx2 root = (UIViewRootEx2)page.root;
		root.addResource(new StyleSheetResource("/a.css"));
		root.addResource(new StyleSheetResource("/b.css"));
		root.addResource(new ScriptResource("/x.js", true));
		root.addResource(new ScriptResource("/y.js", true));
		page.build();
		return page.render(root);
	}

	@Test
	public void writesHeadLinks() throws Exception {
		String html = render(false);
		int head = html.indexOf("</head>");
		// a.css must be linked, and the last script, y.js, must appear before the closing head
		// tag.
		assertTrue(html, html.indexOf("href=\"/db.nsf/a.css\"")>0 && html.indexOf("src=\"/db.nsf/y.js\"")<head);
	}

	@Test
	public void aggregatesApplicationResourcesWhenAsked() throws Exception {
		String html = render(true);
		assertTrue(html, html.contains("/.css/a.css&amp;b.css\""));
		assertTrue(html, html.contains("/.js/x.js&amp;y.js\""));
	}
}
