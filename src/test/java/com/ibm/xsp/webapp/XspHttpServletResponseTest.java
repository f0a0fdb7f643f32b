/*
 * Checks that the buffering response holds what a page writes until commitResponse. At commit it
 * sends the header part before the body part, sets the status and content length, and gzips the
 * output when the client accepts it. render() writes the body, then the header, then commits, and
 * asserts what the delegate received before and after the commit.
 */
package com.ibm.xsp.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.faces.context.ResponseWriter;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.context.LocalFacesContextRule;
import com.sun.faces.renderkit.html_basic.HtmlResponseWriter;

public class XspHttpServletResponseTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	/**
	 * 3000 repeats of four chars give 12000 chars. In UTF-8, é takes 2 bytes and € takes 3, so
	 * each group is 7 bytes and the total is 21000 bytes.
	 */
	private static final String BODY;
	static {
		// longer than a block, with multi-byte chars across the block boundaries
		StringBuilder b = new StringBuilder();
		for(int i=0; i<3000; i++) {
			b.append("ca\u00e9\u20ac");
		}
		BODY = b.toString();
	}

	/** Renders a page writing its body, then its header, and commits it. */
	private FakeHttp.Response render(String acceptEncoding) throws Exception {
		Map<String,Object> headers = new HashMap<String,Object>();
		headers.put("Accept-Encoding", acceptEncoding);
		FakeHttp.Response delegate = new FakeHttp.Response();
		XspHttpServletResponse response = new XspHttpServletResponse(delegate.proxy);
		FacesContextExImpl context = faces.create(new File("."), FakeHttp.request(headers, FakeHttp.session("s1")), response);
		// Initialization takes a second request carrying the same Accept-Encoding, with a session
		// created by the helper.
		response.initialize(FakeHttp.request(headers, null), context);
		PrintWriter pw = response.getWriter();
		ResponseWriter writer = new HtmlResponseWriter(pw, "text/html", "UTF-8");
		response.switchToBody(writer);
		// BODY's length is a multiple of 4, so substring(i, i+4) never goes past the end.
		for(int i=0; i<BODY.length(); i+=4) {
			writer.write(BODY.substring(i, i+4)); // short writes
		}
		writer.write(BODY + "</body>"); // one long write
		// The header part is written last, yet the expected output puts it first.
		response.switchToHeader(writer);
		writer.write("<head></head><body>");
		response.switchToBody(writer);
		response.setHeader("X-Page", "home");
		assertFalse(response.isCommitted());
		// Nothing reaches the delegate before commit, not even the status.
		assertEquals(-1, delegate.status); // nothing sent before the commit
		response.commitResponse();
		assertTrue(response.isCommitted());
		response.setHeader("X-After", "commit");
		response.commitResponse();
		// Headers set after the commit are not forwarded, even when commitResponse is called a
		// second time.
		assertNull(delegate.headers.get("X-After"));
		assertEquals("home", delegate.headers.get("X-Page"));
		assertEquals(200, delegate.status);
		// The content length matches the bytes actually sent, which is the compressed size when
		// gzip is used.
		assertEquals(delegate.body.size(), delegate.contentLength);
		try {
			response.getOutputStream();
			fail("stream and writer of one response");
		} catch(IllegalStateException ex) {
			// The writer has been used, so asking for the stream fails with a message that names
			// the Writer.
			assertTrue(ex.getMessage(), ex.getMessage().contains("Writer"));
		}
		return delegate;
	}

	@Test
	public void commitsHeaderThenBody() throws Exception {
		FakeHttp.Response delegate = render("deflate");
		// With "deflate" alone the output is sent uncompressed. Only gzip is applied.
		assertNull(delegate.headers.get("Content-Encoding"));
		assertEquals("<head></head><body>" + BODY + BODY + "</body>", new String(delegate.body.toByteArray(), "UTF-8"));
	}

	@Test
	public void commitsGzippedWhenAccepted() throws Exception {
		FakeHttp.Response delegate = render("gzip, deflate");
		assertEquals("gzip", delegate.headers.get("Content-Encoding"));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		StreamUtil.copyStream(new GZIPInputStream(new ByteArrayInputStream(delegate.body.toByteArray())), plain);
		assertEquals("<head></head><body>" + BODY + BODY + "</body>", plain.toString("UTF-8"));
	}

	@Test
	public void charsOutsideTheBasicPlaneAreWrittenAsUtf8() throws Exception {
		FakeHttp.Response delegate = new FakeHttp.Response();
		XspHttpServletResponse response = new XspHttpServletResponse(delegate.proxy);
		FacesContextExImpl context = faces.create(new File("."), FakeHttp.request(new HashMap<String,Object>(), FakeHttp.session("s1")), response);
		response.initialize(FakeHttp.request(new HashMap<String,Object>(), null), context);
		ResponseWriter writer = new HtmlResponseWriter(response.getWriter(), "text/html", "UTF-8");
		response.switchToBody(writer);
		String text = "<p>Nice \ud83d\ude00 day</p>";
		writer.write(text);
		// "<p>Nice " is 8 chars, so the first 9 chars end with the high surrogate and the low
		// surrogate starts the second write.
		writer.write(text.substring(0, 9)); // the pair split over two writes
		writer.write(text.substring(9));
		response.commitResponse();
		assertEquals(text + text, new String(delegate.body.toByteArray(), "UTF-8"));
	}
}
