/*
 * Checks the resource providers for class-path files and Dojo library files. assertServed writes
 * one resource three times: plain, gzipped, and with If-Modified-Since. It checks body, length,
 * type, the Expires header and the not-modified outcome.
 */
package com.ibm.xsp.webapp.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.context.DojoLibraryFactory;
import com.ibm.xsp.domino.context.DominoDojo;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.page.PageNotModifiedException;
import com.ibm.xsp.webapp.FakeHttp;

public class ResourceProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null argument is stored as a null map value, and the request reports it as an absent
	 * header.
	 */
	private static HttpServletRequest request(String acceptEncoding, Long ifModifiedSince) {
		Map<String,Object> headers = new HashMap<String,Object>();
		headers.put("Accept-Encoding", acceptEncoding);
		// A Long here is read through getDateHeader.
		headers.put("If-Modified-Since", ifModifiedSince);
		return FakeHttp.request(headers, null);
	}

	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StreamUtil.copyStream(is, b);
		is.close();
		return b.toByteArray();
	}

	/**
	 * Serves the resource plain, then gzipped, checks the cache headers, then asks again with
	 * If-Modified-Since.
	 */
	private static void assertServed(Resource r, byte[] content, String mimeType) throws Exception {
		// The time is taken before the writes, so both the Expires bound and the If-Modified-Since
		// value refer to it.
		long now = System.currentTimeMillis();
		FakeHttp.Response plain = new FakeHttp.Response();
		r.write(request(null, null), plain.proxy);
		assertArrayEquals(content, plain.body.toByteArray());
		assertEquals(content.length, plain.contentLength);
		assertEquals(mimeType, plain.contentType);
		assertNull(plain.headers.get("Content-Encoding"));
		long expires = (Long)plain.headers.get("Expires");
		// 300 days is 300 × 86,400,000 ms, a lower bound that a one-year expiry clears.
		assertTrue(expires > now + 300*86400000L); // one year by default

		FakeHttp.Response gzip = new FakeHttp.Response();
		r.write(request("gzip", null), gzip.proxy);
		assertEquals("gzip", gzip.headers.get("Content-Encoding"));
		// For gzip, the content length is the compressed size.
		assertEquals(gzip.body.size(), gzip.contentLength);
		assertArrayEquals(content, read(new GZIPInputStream(new ByteArrayInputStream(gzip.body.toByteArray()))));

		try {
			// An If-Modified-Since of now is not older than the resource, so write throws
			// PageNotModifiedException instead of sending content.
			r.write(request(null, now), new FakeHttp.Response().proxy);
			fail("not-modified expected");
		} catch(PageNotModifiedException ex) {
		}
	}

	@Test
	public void javaResourceIsServedFromClassPath() throws Exception {
		// The provider answers paths under its "xsp" prefix. The subclass resolves them under
		// META-INF on the class path.
		JavaResourceProvider p = new JavaResourceProvider("xsp") {
			@Override
			protected String getResourcePath(HttpServletRequest req, String path) {
				return "META-INF/" + path;
			}
		};
		Resource r = p.getResource(request(null, null), "/xsp/core-faces-config.xml");
		// A second lookup of the same path returns the same Resource instance.
		assertSame(r, p.getResource(request(null, null), "/xsp/core-faces-config.xml"));
		// A path under another prefix is not this provider's and gives null.
		assertNull(p.getResource(request(null, null), "/other/core-faces-config.xml"));
		assertServed(r, read(getClass().getClassLoader().getResourceAsStream("META-INF/core-faces-config.xml")), "text/xml; charset=UTF-8");
		try {
			// A missing file still yields a Resource. The failure shows only on write, as
			// PageNotFoundException.
			p.getResource(request(null, null), "/xsp/missing.js").write(request(null, null), new FakeHttp.Response().proxy);
			fail("missing resource served");
		} catch(PageNotFoundException ex) {
		}
	}

	@Test
	public void dojoFileIsServedFromTheLibraryOfItsVersion() throws Exception {
		File js = tmp.newFolder();
		// The library of version 1.5.2 is a folder named dojo-1.5.2 under the installed root.
		File dojo = new File(js, "dojo-1.5.2/dojo");
		dojo.mkdirs();
		StringBuilder b = new StringBuilder();
		for(int i=0; i<100; i++) {
			b.append("define('m").append(i).append("',[],function(){});\n");
		}
		byte[] content = b.toString().getBytes("UTF-8");
		FileOutputStream os = new FileOutputStream(new File(dojo, "dojo.js"));
		os.write(content);
		os.close();
		// The factory has to be installed with the folder before the libraries are initialized, so
		// that they are found there.
		DominoDojo.installDominoFactory(js);
		DojoLibraryFactory.initializeLibraries();

		DojoLibResourceProvider p = new DojoLibResourceProvider();
		// The prefix /dojoroot-1.5.2 selects the library of that version, and the rest of the path
		// is a file inside it.
		assertServed(p.getResource(request(null, null), "/dojoroot-1.5.2/dojo/dojo.js"), content, "text/javascript; charset=UTF-8");
		// A version that is not installed gives null.
		assertNull(p.getResource(request(null, null), "/dojoroot-0.9/dojo/dojo.js"));
		// A path with no file after the version gives null.
		assertNull(p.getResource(request(null, null), "/dojoroot-1.5.2/"));
		try {
			p.getResource(request(null, null), "/dojoroot-1.5.2/dojo/missing.js").write(request(null, null), new FakeHttp.Response().proxy);
			fail("missing file served");
		} catch(PageNotFoundException ex) {
		}
	}
}
