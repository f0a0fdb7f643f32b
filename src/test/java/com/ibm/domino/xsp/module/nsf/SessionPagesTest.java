package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * Sessions of a served database ended by the launcher's timeout check.
 */
public class SessionPagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timedOutSessionDropsItsFileState() throws Exception {
		File db = LauncherProcess.database(tmp.getRoot(), "s.nsf", new String[] { "title=S" }, "Kit.xsp");
		// The session times out after one minute, and file mode keeps the state under
		// temp/xsp/xspstate/_s.nsf.
		ResourcesServedTest.note(db, 0x810, 32, "$TITLE", "WEB-INF/xsp.properties", "$Flags", "g~", "$FileData", "xsp.persistence.mode=file\nxsp.session.timeout=1\n");
		File temp = new File(tmp.getRoot(), "temp");
		LauncherProcess server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
		try {
			assertEquals("200", server.get("/s.nsf/Kit.xsp")[0]);
			File state = new File(temp, "xsp/xspstate/_s.nsf");
			// One page request makes exactly one entry in the folder.
			assertEquals(1, state.list().length);
			// the session ends after a minute unused (checked every 30 seconds): the file state
			// manager, a session listener of the application, removes its state
			for (int i = 0; i < 120 && state.list().length > 0; i++) {
				// There are up to 120 one-second waits, more than the minute of timeout plus a
				// 30-second check, and the loop stops once the folder is empty.
				Thread.sleep(1000);
			}
			assertEquals(0, state.list().length);
		} finally {
			// The launcher is stopped even when an assertion fails.
			server.stop();
		}
	}
}
