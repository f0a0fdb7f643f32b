/*
 * Tests the offline delegate, which reads a feed through the external delegate passed to it and
 * writes each listed entry as a Domino document in a database under a temporary folder. The tests
 * reuse the feed, date and server helpers of the external delegate test and read items back from
 * the returned documents. They cover a file feed with an all-day and a timed event, a zoned weekly
 * event, and an auto-refresh feed that changed after being cached.
 */
package com.ibm.common.services.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.local.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.common.services.icalendar.InternetCalendarExternalContentDelegateTest.Store;
import com.ibm.csi.types.FindByKeyProfile;
import com.sun.net.httpserver.HttpServer;

public class InternetCalendarOfflineContentDelegateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesFeedEventsAsAppointments() throws Exception {
		String url = InternetCalendarExternalContentDelegateTest.file(tmp, InternetCalendarExternalContentDelegateTest.ics(
				"BEGIN:VEVENT", "UID:a", "DTSTART;VALUE=DATE:20240110", "DTEND;VALUE=DATE:20240112", "SUMMARY:Off", "END:VEVENT",
				"BEGIN:VEVENT", "UID:t", "DTSTART:20240115T090000", "DTEND:20240115T100000", "SUMMARY:Talk", "LOCATION:Hall", "END:VEVENT"));
		// A temporary folder named like a database supplies the path passed as the database
		// location.
		String db = tmp.newFolder("offline.nsf").getAbsolutePath();
		Store store = new Store(url, false);
		FindByKeyProfile profile = new FindByKeyProfile(InternetCalendarExternalContentDelegateTest.day(1, 0, 0), InternetCalendarExternalContentDelegateTest.day(31, 0, 0));

		// The second argument is null; the external delegate passed last reads the feed.
		List docs = new InternetCalendarOfflineContentDelegate().getDocuments(new Session("u", false), null, db, profile, store,
				new InternetCalendarExternalContentDelegate());
		List<String> rows = new ArrayList<String>();
		for (Object o : docs) {
			Document d = (Document)o;
			rows.add(d.getItemValueString("Subject") + "|" + d.getItemValueString("AppointmentType") + "|" + d.getItemValueString("orgTable")
					+ "|" + d.getItemValueString("Location") + "|" + d.getItemValueString("Form") + "|" + d.getItemValueString("SourceName"));
		}
		Collections.sort(rows);
		// The two-day all-day event gives two documents with type 1, orgTable A0 and no location;
		// the timed event gives one with type 0, C0 and Hall. Every document has Form Appointment
		// and the feed URL as SourceName.
		assertEquals("[Off|1|A0||Appointment|" + url + ", Off|1|A0||Appointment|" + url + ", Talk|0|C0|Hall|Appointment|" + url + "]", rows.toString());

		// a feed with nothing in the range gives no documents
		profile = new FindByKeyProfile(InternetCalendarExternalContentDelegateTest.day(20, 0, 0), InternetCalendarExternalContentDelegateTest.day(31, 0, 0));
		// With the range starting on the 20th no event falls inside, and the delegate returns null
		// rather than an empty list.
		assertNull(new InternetCalendarOfflineContentDelegate().getDocuments(new Session("u", false), null, db, profile, store,
				new InternetCalendarExternalContentDelegate()));
	}

	@Test
	public void writesEachOccurrenceOfZonedRecurringEvent() throws Exception {
		// weekly at 09:00 Berlin time; the feed holds no VTIMEZONE for it
		String url = InternetCalendarExternalContentDelegateTest.file(tmp, InternetCalendarExternalContentDelegateTest.ics(
				"BEGIN:VEVENT", "UID:z", "DTSTART;TZID=Europe/Berlin:20240108T090000", "DTEND;TZID=Europe/Berlin:20240108T093000",
				"RRULE:FREQ=WEEKLY;COUNT=3", "SUMMARY:Zoned", "END:VEVENT"));
		FindByKeyProfile profile = new FindByKeyProfile(InternetCalendarExternalContentDelegateTest.day(1, 0, 0), InternetCalendarExternalContentDelegateTest.day(31, 0, 0));
		List docs = new InternetCalendarOfflineContentDelegate().getDocuments(new Session("u", false), null, tmp.newFolder("zoned.nsf").getAbsolutePath(),
				profile, new Store(url, false), new InternetCalendarExternalContentDelegate());
		// Formatting in the Berlin zone makes the check independent of the JVM zone: each document
		// must hold its own occurrence's start and end.
		DateFormat berlin = new SimpleDateFormat("yyyyMMdd'T'HHmm");
		berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		List<String> rows = new ArrayList<String>();
		for (Object o : docs) {
			Document d = (Document)o;
			rows.add(berlin.format(((DateTime)d.getItemValue("StartDateTime").get(0)).toJavaDate()) + "-"
					+ berlin.format(((DateTime)d.getItemValue("EndDateTime").get(0)).toJavaDate()));
		}
		Collections.sort(rows);
		assertEquals("[20240108T0900-20240108T0930, 20240115T0900-20240115T0930, 20240122T0900-20240122T0930]", rows.toString());
	}

	@Test
	public void savesAutoRefreshSubscriptionOffline() throws Exception {
		String[] answer = { InternetCalendarExternalContentDelegateTest.ics(InternetCalendarExternalContentDelegateTest.A) };
		HttpServer server = InternetCalendarExternalContentDelegateTest.serve(answer, new ArrayList<String>());
		try {
			Store store = InternetCalendarExternalContentDelegateTest.store(server);
			InternetCalendarExternalContentDelegate online = new InternetCalendarExternalContentDelegate();
			assertEquals("[A]", InternetCalendarExternalContentDelegateTest.subjects(online, store));
			// The server now answers 304, and the online delegate keeps listing its cached A.
			answer[0] = null;
			assertEquals("[A]", InternetCalendarExternalContentDelegateTest.subjects(online, store));

			// the feed changed; saving offline reads it whole with a fresh delegate
			answer[0] = InternetCalendarExternalContentDelegateTest.ics(InternetCalendarExternalContentDelegateTest.B);
			FindByKeyProfile profile = new FindByKeyProfile(InternetCalendarExternalContentDelegateTest.day(1, 0, 0), InternetCalendarExternalContentDelegateTest.day(31, 0, 0));
			// A new external delegate has no cache, so it fetches the changed feed in full and
			// sees only B.
			List docs = new InternetCalendarOfflineContentDelegate().getDocuments(new Session("u", false), null, tmp.newFolder("auto.nsf").getAbsolutePath(),
					profile, store, new InternetCalendarExternalContentDelegate());
			assertEquals(1, docs.size());
			assertEquals("B", ((Document)docs.get(0)).getItemValueString("Subject"));
			// After the save, the store's offline-request flag is false.
			assertFalse(store.isOfflineRequest());
		} finally {
			server.stop(0);
		}
	}
}
