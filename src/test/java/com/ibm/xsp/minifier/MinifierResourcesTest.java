/*
 * Serves resources through AggregatedResourceProvider and MinifierResourceProvider over the shared
 * module of FacesTestSupport, writing each response into a buffer and reading it back as UTF-8.
 * setUp writes two stylesheets and one under WEB-INF in the module root, and two Dojo modules and
 * a theme stylesheet in its Dojo folder, once for the class.
 */
package com.ibm.xsp.minifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.webapp.resources.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class MinifierResourcesTest {

	private static File root;

	private static void write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		// Parent folders are made so nested paths such as WEB-INF/secret.css and
		// dijit/themes/t/t.css can be written.
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Files of the application, served from the root of the module
		root = new File(FacesTestSupport.getServletContext().getResource("/").toURI());
		write(root, "a.css", ".a{color:red}");
		write(root, "b.css", ".b{color:blue}");
		write(root, "WEB-INF/secret.css", ".secret{}");
		// A Dojo library with two modules, one requiring the other, and a theme
		File lib = FacesTestSupport.getDojoDirectory();
		// a requires b, so serving a must include b first.
		write(lib, "dijit/a.js", "dojo.provide(\"dijit.a\");\ndojo.require(\"dijit.b\");\nvar A=1;");
		write(lib, "dijit/b.js", "dojo.provide(\"dijit.b\");\nvar B=2;");
		write(lib, "dijit/themes/t/t.css", ".t{background:url(img/x.png)}");
	}

	private static String serve(com.ibm.xsp.webapp.resources.ResourceProvider provider, String uri) throws Exception {
		HttpServletRequest req = FacesTestSupport.request("GET", uri, new HashMap<String,String>(), null, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Errors of getResource reach the caller, so refusesSingleWebInfFile sees
		// PageNotFoundException here.
		Resource r = provider.getResource(req, uri);
		r.write(req, FacesTestSupport.response(out));
		return out.toString("UTF-8");
	}

	@Test
	public void aggregatesApplicationFilesWithoutWebInf() throws Exception {
		// Files are separated by &; the encoded and the plain WEB-INF entries are both left out
		// while a.css and b.css are joined in order after some leading text.
		String css = serve(new AggregatedResourceProvider(), "/.css/a.css&b.css&..%2FWEB-INF%2Fsecret.css&WEB-INF/secret.css");
		assertTrue(css, css.indexOf(".a{color:red}")>0 && css.indexOf(".b{color:blue}")>css.indexOf(".a{"));
		assertFalse(css, css.contains("secret"));
	}

	@Test
	public void refusesSingleWebInfFile() throws Exception {
		try {
			// A single WEB-INF file is refused with PageNotFoundException instead of an empty
			// answer.
			serve(new AggregatedResourceProvider(), "/.css/%2FWEB-INF/secret.css");
			fail();
		} catch(PageNotFoundException ex) {
			// not public
		}
	}

	@Test
	public void servesDojoModuleAfterItsDependency() throws Exception {
		// The module is named after -; b's code must come before a's.
		String js = serve(new MinifierResourceProvider(), "/.mini/dojo/-dijit.a.js");
		int b = js.indexOf("var B=2;");
		assertTrue(js, b>=0 && js.indexOf("var A=1;")>b);
	}

	@Test
	public void rebasesCssUrls() throws Exception {
		// $ stands for / in the path; the relative img/x.png is expected rebased onto the theme
		// folder under /xsp/.ibmxspres/dojoroot.
		String css = serve(new MinifierResourceProvider(), "/.mini/css/-$.ibmxspres$dojoroot$dijit$themes$t$t.css.css");
		assertTrue(css, css.contains("url(/xsp/.ibmxspres/dojoroot/dijit/themes/t/img/x.png)"));
	}
}
