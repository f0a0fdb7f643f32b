package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * Access control of served pages: the database ACL read for the request's user (Anonymous).
 */
public class AccessPagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LauncherProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// Default access level 0 leaves the anonymous request with no access to the database.
		LauncherProcess.database(tmp.getRoot(), "n.nsf", new String[] { "title=N", "acl.-Default-.level=0" }, "Kit.xsp");
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void noAccessAsksForAuthentication() throws Exception {
		// the page's NoAccessSignal reaches the host, which asks the user to sign in
		assertEquals("401", server.get("/n.nsf/Kit.xsp")[0]);
		// The POST is turned away too, before the posted view id is used.
		assertEquals("401", server.post("/n.nsf/Kit.xsp", "$$viewid", "!1", "view:_id1", "view:_id1")[0]);
	}
}
