/*
 * Checks that InternetCalendarDaemon, given the command flag and an .ics file path, hands an
 * invitation to the action registered for ICALENDAR_IMPORT and hands nothing else to it. A
 * capturing OpenAction is registered with COR first. Each execute call then uses a fresh daemon,
 * and the test counts the paths the action collected.
 */
package com.ibm.common.services.icalendar.daemon;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.COR;

public class InternetCalendarDaemonTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String FLAG = "-com.ibm.common.services.icalendar#com.ibm.common.services.icalendar.command";

	/**
	 * Writes a one-event calendar named after method into the temporary folder and returns its
	 * absolute path. An empty method leaves out the METHOD line, so ics("") writes ".ics".
	 */
	private String ics(String method) throws IOException {
		File f = tmp.newFile(method + ".ics");
		FileOutputStream os = new FileOutputStream(f);
		os.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\n" + (method.length() > 0 ? "METHOD:" + method + "\r\n" : "")
				+ "BEGIN:VEVENT\r\nUID:1\r\nDTSTART:20240110T090000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8"));
		os.close();
		return f.getAbsolutePath();
	}

	@Test
	public void importsInvitationFromCommandLine() throws Exception {
		final List<String> imported = new ArrayList<String>();
		COR.register(new URI("NOTES://ICALENDAR_IMPORT"), "commoninbox.open", new OpenAction<URI, String>() {
			public void openWithContext(URI content, String path) {
				imported.add(path);
			}
		});
		String request = ics("REQUEST");
		new InternetCalendarDaemon().execute(new String[] { "-nosplash", FLAG, "file://" + request }, 0, null);
		assertEquals(1, imported.size());
		assertEquals(request, imported.get(0));

		// a published calendar asks import-or-subscribe first; a broken file only warns
		new InternetCalendarDaemon().execute(new String[] { FLAG, ics("PUBLISH") }, 0, null);
		new InternetCalendarDaemon().execute(new String[] { FLAG, ics("") }, 0, null);
		// newFile creates an empty file, so bad.ics holds no calendar at all.
		File bad = tmp.newFile("bad.ics");
		new InternetCalendarDaemon().execute(new String[] { FLAG, bad.getAbsolutePath() }, 0, null);
		// Still one: neither the published calendar, the one without METHOD, nor the empty bad.ics
		// reached the import action.
		assertEquals(1, imported.size());
	}
}
