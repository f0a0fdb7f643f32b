/*
 * Drives the faces servlet through multipart uploads, the upload size limit and $$axtarget partial
 * requests. The servlet() helper initializes the servlet against the shared test servlet context.
 * When asked to capture, its serviceView override records the uploaded file's client name and
 * content in seen instead of running the page lifecycle. Requests and responses are built by the
 * test support helpers.
 */
package com.ibm.xsp.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.controller.FacesController;
import com.ibm.xsp.http.UploadedFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.After;
import org.junit.Test;

public class FacesServletExTest {

	private static final String BOUNDARY = "----b1";

	/** What the lifecycle saw of the uploaded file: client name and content. */
	private final String[] seen = new String[2];

	@After
	public void tearDown() {
		// The upload limit is a system property, so it is cleared after each test to keep it from
		// reaching later tests.
		System.clearProperty("xsp.upload.maximumsize");
	}

	private FacesServletEx servlet(final boolean captureUpload) throws Exception {
		final javax.servlet.ServletContext sc = FacesTestSupport.getServletContext();
		// The config proxy answers only getServletContext. Every other method returns null.
		ServletConfig config = (ServletConfig)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(p, m, a) -> m.getName().equals("getServletContext") ? sc : null);
		FacesServletEx s = new FacesServletEx() {
			@Override
			protected void serviceView(FacesContext context, FacesController controller) {
				// Without capture, the normal lifecycle runs and renders the view.
				if(!captureUpload) {
					super.serviceView(context, controller);
					return;
				}
				// The multipart part named "file" shows up in the request's parameter map as an
				// UploadedFile object, not as a string.
				Object f = ((ServletRequest)context.getExternalContext().getRequest()).getParameterMap().get("file");
				try {
					UploadedFile u = (UploadedFile)f;
					seen[0] = u.getClientFileName();
					// The content is read back from the server-side file that holds the upload,
					// and decoded as UTF-8.
					seen[1] = new String(java.nio.file.Files.readAllBytes(new File(u.getServerFileName()).toPath()), "UTF-8");
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		s.init(config);
		return s;
	}

	/**
	 * Builds a body with a plain "title" field and a "file" part. The file's client name carries a
	 * Windows path, C:\docs\a.txt, and the test expects just "a.txt" back.
	 */
	private static byte[] multipart(String content) throws Exception {
		String body = "--"+BOUNDARY+"\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nnotes\r\n"
				+ "--"+BOUNDARY+"\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"+content+"\r\n--"+BOUNDARY+"--\r\n";
		return body.getBytes("UTF-8");
	}

	private void post(FacesServletEx s, byte[] body) throws Exception {
		s.service(FacesTestSupport.request("POST", "/upload.xsp", new HashMap<String,String>(), "multipart/form-data; boundary="+BOUNDARY, body),
				FacesTestSupport.response(new ByteArrayOutputStream()));
	}

	@Test
	public void multipartPostGivesUploadedFile() throws Exception {
		// The CRLF inside the content checks that only the CRLF before the closing boundary is
		// taken as the delimiter.
		post(servlet(true), multipart("hello\r\nworld"));
		assertEquals("a.txt", seen[0]);
		assertEquals("hello\r\nworld", seen[1]);
	}

	@Test
	public void uploadOverTheLimitIsRefused() throws Exception {
		// The limit is in kilobytes, so 1 allows 1024 bytes.
		System.setProperty("xsp.upload.maximumsize", "1"); // KB
		FacesServletEx s = servlet(true);
		StringBuilder big = new StringBuilder();
		// 1100 bytes of content exceeds the 1024-byte limit.
		for(int i=0; i<1100; i++) {
			big.append('x');
		}
		try {
			post(s, multipart(big.toString()));
			fail();
		} catch(ServletException ex) {
			// The refusal comes as a ServletException whose cause names the limit in bytes (1024).
			assertTrue(String.valueOf(ex.getCause()), ex.getCause().getMessage().contains("1024"));
		}
		// The lifecycle never ran, so nothing was recorded.
		assertEquals(null, seen[0]);
	}

	@Test
	public void axtargetRunsThePartialLifecycleOfThatComponent() throws Exception {
		FacesServletEx s = servlet(false);
		// The URL the page gives its type-ahead
		FacesContext context = FacesTestSupport.createContext("/typeahead.xsp", new ByteArrayOutputStream());
		String url;
		try {
			UIViewRoot root = context.getApplication().getViewHandler().createView(context, "/typeahead.xsp");
			context.setViewRoot(root);
			UIComponent ta = root.findComponent("form1:ta");
			// The URL is taken from the page's own component tree, built with a separate context
			// that is released before the servlet is called.
			url = AjaxUtil.getAjaxUrl(context, ta, null, ta.getClientId(context));
		} finally {
			context.release();
		}
		// The target is the component's client id, prefixed with the view root id "view:".
		assertTrue(url, url.startsWith("/app.nsf/typeahead.xsp?$$axtarget=view:form1:ta"));
		Map<String,String> params = new HashMap<String,String>();
		// Splits the query string into name/value pairs, taking the text before the first '=' as
		// the name.
		for(String p: url.substring(url.indexOf('?')+1).split("&")) {
			params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=')+1));
		}
		// $$value carries the typed text. The response lists the entries that start with "P".
		params.put("$$value", "P");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.service(FacesTestSupport.request("GET", "/typeahead.xsp", params, null, null), FacesTestSupport.response(out));
		assertEquals("<ul><li><pre>Paris</pre></li><li><pre>Prague</pre></li></ul>", out.toString("UTF-8").trim());
	}

	@Test
	public void axtargetOfNoComponentIsAnError() throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("$$axtarget", "nothing");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		servlet(false).service(FacesTestSupport.request("GET", "/typeahead.xsp", params, null, null), FacesTestSupport.response(out));
		String html = out.toString("UTF-8");
		// An unknown target produces an HTML error page naming it, not an exception thrown out of
		// service.
		assertTrue(html, html.contains("<h1>Error</h1>") && html.contains("nothing"));
	}
}
