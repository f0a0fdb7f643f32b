package com.ibm.xsp.rcp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RcpUtilTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the fake data
	 * directory does not carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapsBrowserUrlToNotesUrl() {
		// The expected value turns the "Srv!!apps" prefix into the lower-cased host "srv", drops
		// SessionID and xspRunningContext, and keeps id=7 after OpenXPage.
		String http = "http://localhost:8080/xsp/Srv!!apps/db.nsf/main.xsp?OpenXPage&SessionID=ID-1_2&xspRunningContext=Notes&id=7";
		assertEquals("notes://srv/apps/db.nsf/main.xsp?OpenXPage&id=7", RcpUtil.getNotesUrl(http));
		assertEquals("notes:///db.nsf/main.xsp?OpenXPage", RcpUtil.getNotesUrl("http://localhost:8080/xsp/db.nsf/main.xsp"));
		// Http paths outside /xsp/ and URLs already in notes: form both give null.
		assertNull(RcpUtil.getNotesUrl("http://localhost:8080/other/main.xsp"));
		assertNull(RcpUtil.getNotesUrl("notes:///db.nsf/main.xsp"));

		// These count as the same although scheme and host differ in case, %5C stands where a
		// slash was, and only one side has OpenXPage; a differing id value makes the next pair
		// unequal.
		assertTrue(RcpUtil.isSameNotesUrl("notes://SRV/apps/db.nsf/main.xsp?OpenXPage&id=7", "Notes://srv/apps%5Cdb.nsf/main.xsp?id=7"));
		assertFalse(RcpUtil.isSameNotesUrl("notes://srv/apps/db.nsf/main.xsp?id=7", "notes://srv/apps/db.nsf/main.xsp?id=8"));
		// Identical URLs are still not the same when they are not notes URLs.
		assertFalse(RcpUtil.isSameNotesUrl("http://srv/apps/db.nsf/main.xsp", "http://srv/apps/db.nsf/main.xsp"));
	}

	@Test
	public void findsDatabaseAndPageInLaunchUrls() throws Exception {
		assertEquals("apps/db.nsf", RcpUtil.extractNSFNameFromUrl("notes:///apps/db.nsf/main.xsp"));
		// %20 is decoded to a space, and the server keeps its case here as "Srv!!", while
		// getServerName below lower-cases it.
		assertEquals("Srv!!apps/my db.nsf", RcpUtil.extractNSFNameFromUrl("notes://Srv/apps/my%20db.nsf/main.xsp"));
		assertEquals("srv!!db.nsf", RcpUtil.extractNSFNameFromUrl("http://localhost:8080/xsp/srv!!db.nsf/main.xsp"));
		assertEquals("map.component", RcpUtil.getComponentName("notes:///db.nsf/map.component"));
		// Only the part of the encoded server name before the first %2F survives.
		assertEquals("notes://srv/db.nsf/main.xsp", RcpUtil.validateLaunchURL("notes://srv%2Fsome%2Fpath/db.nsf/main.xsp"));
		assertEquals("srv", RcpUtil.getServerName("notes://Srv/db.nsf"));

		// a replica id in place of the file name is looked up in the data directory
		File db = tmp.newFolder("apps", "db.nsf");
		// The folder apps/db.nsf under the temporary root gets a database.properties file whose
		// replicaid line matches the id used in the URL below.
		FileWriter w = new FileWriter(new File(db, "database.properties"));
		w.write("replicaid=8525ABCD00112233\n");
		w.close();
		// setProperty returns the earlier value, which the finally block uses to restore the
		// property or clear it if there was none.
		String old = System.setProperty("lotus.domino.data", tmp.getRoot().getAbsolutePath());
		try {
			assertEquals("apps/db.nsf", RcpUtil.extractNSFNameFromUrl("notes:///8525ABCD00112233/main.xsp"));
		} finally {
			if (old == null) {
				System.clearProperty("lotus.domino.data");
			} else {
				System.setProperty("lotus.domino.data", old);
			}
		}
	}

	@Test
	public void carriesSessionAndConversationInUrl() {
		// The ids are joined as "S1_3", and the parameter goes after the existing query but before
		// the #top fragment.
		String url = RcpUtil.appendSessionId("http://h/xsp/db.nsf/p.xsp?a=1#top", RcpUtil.encodeSessionConversationIDs("S1", "3"));
		assertEquals("http://h/xsp/db.nsf/p.xsp?a=1&SessionID=S1_3#top", url);
		// Only the part after the underscore changes, and the other parameters stay in the URL.
		String next = RcpUtil.updateConversationId("http://h/xsp/db.nsf/p.xsp?a=1&SessionID=S1_3", "4");
		assertEquals("4", RcpUtil.extractConversationId(next));
		assertTrue(next, next.contains("a=1") && next.contains("SessionID=S1_4"));
	}

	@Test
	public void togglesExpandLevelItAdded() {
		// A URL without a query gains ?expandLevel=1; passing that result back with the other code
		// replaces the value with 0 rather than adding a second parameter.
		String expanded = RcpUtil.expandCollapseView(16777261, "http://h/xsp/db.nsf/view.xsp");
		assertEquals("http://h/xsp/db.nsf/view.xsp?expandLevel=1", expanded);
		assertEquals("http://h/xsp/db.nsf/view.xsp?expandLevel=0", RcpUtil.expandCollapseView(16777259, expanded));
	}
}
