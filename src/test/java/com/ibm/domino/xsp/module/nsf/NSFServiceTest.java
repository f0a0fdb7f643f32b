/*
 * Copies the example data folder into a fresh temporary folder, starts a server over it and checks
 * a compiled page, a static file with its 304 answer, and a 404 for an unknown page.
 */
package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The example database (a compiled page Page.xsp and a file index.html) served by the launcher
 * through NSFService and NSFComponentModule.
 */
public class NSFServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesPagesAndFilesOfTheDatabase() throws Exception {
		Path from = new File("example/data").toPath();
		for (Iterator<Path> it = Files.walk(from).iterator(); it.hasNext();) {
			Path p = it.next();
			Path to = tmp.getRoot().toPath().resolve(from.relativize(p).toString());
			// The walk visits a folder before its files; copying a folder creates it empty, and
			// the root, which already exists, is skipped.
			if (!Files.isDirectory(to)) {
				Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		LauncherProcess server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
		// The finally stops the child JVM even when an assertion fails.
		try {
			String[] r = server.get("/app.nsf/Page.xsp");
			assertEquals(r[1], "200", r[0]);
			assertTrue(r[1], r[1].contains("<span id=\"view:text1\">Hello from an XPage</span><span id=\"view:text2\">Database: Example, 6 * 7 = 42</span>"));

			r = server.get("/app.nsf/index.html");
			assertEquals("200", r[0]);
			assertTrue(r[1], r[1].contains("<h1>Example database</h1>"));
			// An If-Modified-Since date far in the future is later than any file time, so the
			// server answers 304 Not Modified.
			assertEquals("304", server.get("/app.nsf/index.html", "If-Modified-Since", "Fri, 31 Dec 2100 00:00:00 GMT")[0]);

			r = server.get("/app.nsf/None.xsp");
			assertEquals("404", r[0]);
			assertTrue(r[1], r[1].contains("None"));
		} finally {
			server.stop();
		}
	}
}
