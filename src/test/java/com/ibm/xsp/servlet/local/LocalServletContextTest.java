/*
 * Checks how a local servlet context resolves paths. Paths under /.ibmxspres/ are read from the
 * class path, other paths come from the application folder, and absolute URLs are returned as
 * given.
 */
package com.ibm.xsp.servlet.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.commons.util.io.StreamUtil;

public class LocalServletContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StreamUtil.copyStream(is, b);
		is.close();
		return b.toByteArray();
	}

	@Test
	public void readsClassPathAndApplicationResources() throws Exception {
		File root = tmp.getRoot();
		new File(root, "WEB-INF").mkdir();
		FileOutputStream os = new FileOutputStream(new File(root, "WEB-INF/xsp.properties"));
		os.write("xsp.theme=webstandard\n".getBytes("UTF-8"));
		os.close();
		// The temporary folder is the application root, so /WEB-INF/xsp.properties resolves to the
		// file written just above.
		LocalServletContext sc = new LocalServletContext(root, new Hashtable<Object,Object>());

		// runtime resources come from the class path
		byte[] config = read(getClass().getClassLoader().getResourceAsStream("META-INF/core-faces-config.xml"));
		assertArrayEquals(config, read(sc.getResourceAsStream("/.ibmxspres/META-INF/core-faces-config.xml")));
		// A class-path path that does not exist gives a null stream, not an exception.
		assertNull(sc.getResourceAsStream("/.ibmxspres/META-INF/missing.xml"));
		// application files from its folder
		assertEquals("xsp.theme=webstandard\n", new String(read(sc.getResourceAsStream("/WEB-INF/xsp.properties")), "UTF-8"));
		// A file missing from the application folder gives a null URL.
		assertNull(sc.getResource("/WEB-INF/faces-config.xml"));
		// else an absolute URL
		String url = new File(root, "WEB-INF/xsp.properties").toURI().toURL().toExternalForm();
		// An absolute file URL comes back with the same external form.
		assertEquals(url, sc.getResource(url).toExternalForm());
	}
}
