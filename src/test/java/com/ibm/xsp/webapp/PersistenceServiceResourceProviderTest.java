/*
 * Checks that content saved through the persistence service for one session is served back to that
 * session only. The service writes under a temporary directory, and the provider maps
 * /persistence/<folder>/<name> to it using the request's session.
 */
package com.ibm.xsp.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.context.LocalFacesContextRule;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.persistence.PersistenceService;

public class PersistenceServiceResourceProviderTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesContentPersistedForTheSession() throws Exception {
		// Points the persistence directory at the temporary folder.
		System.setProperty("xsp.persistence.dir", tmp.getRoot().getAbsolutePath());
		HttpServletRequest request = FakeHttp.request(new HashMap<String,Object>(), FakeHttp.session("s1"));
		FacesContextExImpl context = faces.create(tmp.getRoot(), request, new FakeHttp.Response().proxy);
		PersistenceService ps = context.getApplicationEx().getPersistenceService();
		// The content is stored under session id "s1", folder "upload" and a name that contains a
		// space.
		OutputStream os = ps.createPersistedContent("s1", "upload", "my notes.txt").getOutputStream();
		os.write("stored text".getBytes("UTF-8"));
		os.close();

		PersistenceServiceResourceProvider p = new PersistenceServiceResourceProvider();
		FakeHttp.Response response = new FakeHttp.Response();
		// The request's session id "s1" selects the stored content.
		p.getResource(request, "/persistence/upload/my notes.txt").write(request, response.proxy);
		assertEquals("stored text", response.body.toString("UTF-8"));
		assertEquals("text/plain", response.contentType);
		// The space in the name is percent-encoded as %20 in the filename* parameter.
		assertEquals("attachment; filename*=\"utf8''my%20notes.txt\"", response.headers.get("Content-Disposition"));

		// A path with no folder segment resolves to no resource.
		assertNull(p.getResource(request, "/persistence/my notes.txt"));
		// another session does not reach it
		HttpServletRequest other = FakeHttp.request(new HashMap<String,Object>(), FakeHttp.session("s2"));
		try {
			// For another session the provider still returns a resource, but writing it throws
			// PageNotFoundException.
			p.getResource(other, "/persistence/upload/my notes.txt").write(other, new FakeHttp.Response().proxy);
			fail("content of another session served");
		} catch(PageNotFoundException ex) {
		}
		System.clearProperty("xsp.persistence.dir");
	}
}
