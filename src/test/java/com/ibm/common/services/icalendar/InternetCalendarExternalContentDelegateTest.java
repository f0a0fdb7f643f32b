/*
 * Tests the internet calendar delegate end to end. Each test writes iCalendar text to a temporary
 * file, or serves it from a loopback HTTP server, and asks the delegate for document summaries
 * over a date range. It then checks the column values and the iCalendar content of each row. The
 * static helpers build feeds, local-time dates and sorted column lists; the offline test reuses
 * them. The auto-refresh tests call the same delegate instance several times, so what it kept from
 * one fetch carries into the next request and merge.
 */
package com.ibm.common.services.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FindByKeyProfile;
import com.ibm.csi.types.ServiceException;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class InternetCalendarExternalContentDelegateTest {

	/**
	 * Gives each test a fresh folder, removed afterwards; file() creates its feed files there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* A feed store as the calendar view passes it: its address, and the auto-refresh state. */
	static class Store implements IExternalRuntimeDocumentStore {
		/**
		 * getUniqueId and getKey both return this URL, so the feed address is the store's only
		 * identity.
		 */
		String url;
		/**
		 * offline, initial and modified are plain fields that the delegate can set and read back;
		 * the offline test checks offline after a save.
		 */
		boolean autoRefresh, offline, initial, modified;
		Date modifiedSince;
		Store(String url, boolean autoRefresh) { this.url = url; this.autoRefresh = autoRefresh; }
		public String getUniqueId() { return url; }
		public String getKey() { return url; }
		public boolean isAutoRefresh() { return autoRefresh; }
		public boolean isOfflineRequest() { return offline; }
		public void setOfflineRequest(boolean b) { offline = b; }
		public boolean isInitialFetch() { return initial; }
		public void setInitialFetch(boolean b) { initial = b; }
		public boolean isModified() { return modified; }
		public void setModified(boolean b) { modified = b; }
		public Date getModifiedSince() { return modifiedSince; }
		public void setModifiedSince(Date d) { modifiedSince = d; }
	}

	/**
	 * Ends every line with CRLF and adds the VCALENDAR envelope with VERSION and PRODID, so tests
	 * pass only component lines.
	 */
	static String ics(String... lines) {
		StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n");
		for (String l : lines) {
			b.append(l).append("\r\n");
		}
		return b.append("END:VCALENDAR\r\n").toString();
	}

	/**
	 * Month 0 is January in GregorianCalendar, and the time is in the JVM's default zone; day(8,
	 * 10, 0) is 10:00 local on the 8th.
	 */
	static Date day(int d, int h, int m) {
		return new GregorianCalendar(2024, 0, d, h, m).getTime();
	}

	String file(String text) throws IOException {
		return file(tmp, text);
	}

	/**
	 * Writes the text as UTF-8 and returns the file's URI string, which a Store hands to the
	 * delegate as the feed address.
	 */
	static String file(TemporaryFolder tmp, String text) throws IOException {
		File f = tmp.newFile();
		OutputStream os = new FileOutputStream(f);
		os.write(text.getBytes("UTF-8"));
		os.close();
		return f.toURI().toString();
	}

	/**
	 * The third argument is always null here; the last flag asks the delegate to refresh the feed
	 * before listing.
	 */
	static List<DocumentSummary> list(InternetCalendarExternalContentDelegate d, Store s, Date from, Date to, boolean refresh) throws ServiceException {
		return d.findDocumentSummaries(s, new FindByKeyProfile(from, to), null, refresh);
	}

	/**
	 * String.valueOf turns a missing column into "null"; sorting makes results independent of row
	 * order.
	 */
	static List<String> col(List<DocumentSummary> rows, String column) {
		List<String> l = new ArrayList<String>();
		for (DocumentSummary r : rows) {
			l.add(String.valueOf(r.getColumnValues().get(column)));
		}
		Collections.sort(l);
		return l;
	}

	/**
	 * Takes the i-th smallest start, not row i; the first 15 characters are yyyyMMdd'T'HHmmss, so
	 * this string order is also time order.
	 */
	static String start(List<DocumentSummary> rows, int i) {
		return col(rows, "STARTDATE$").get(i).substring(0, 15);
	}

	@Test
	public void readsFeedIntoCalendarRows() throws Exception {
		String url = file(ics("BEGIN:VEVENT", "UID:e1", "DTSTAMP:20240101T000000Z", "DTSTART:20240110T090000",
				"DTEND:20240110T100000", "SUMMARY:Review", "LOCATION:Room 1", "ORGANIZER:mailto:a@b.c", "END:VEVENT"));
		// The range covers the whole month, so the single event falls inside it and yields exactly
		// one row.
		List<DocumentSummary> rows = list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(1, 0, 0), day(31, 0, 0), false);
		assertEquals(1, rows.size());
		DocumentSummary r = rows.get(0);
		assertEquals("20240110T090000", start(rows, 0));
		// The event runs 09:00 to 10:00, so DURATION$ holds 60 minutes and the content below
		// carries DURATION:PT1H.
		assertEquals("60", r.getColumnValues().get("DURATION$"));
		assertEquals("9", r.getColumnValues().get("EVENTTYPE$"));
		// The aggregated subject joins summary, location and organizer with newlines, in that
		// order.
		assertEquals("Review\nRoom 1\nmailto:a@b.c", r.getColumnValues().get("AGGREGATEDSUBJECT$"));
		assertEquals("e1", r.getProperty("UID"));
		String content = ((InternetCalendarDocumentSummary)r).getContentAsString();
		assertTrue(content, content.contains("SUMMARY:Review") && content.contains("DURATION:PT1H") && content.contains("X-LOTUS-CHARSET:UTF-8"));
	}

	@Test
	public void expandsRecurrenceSkipsOverriddenAndTrimsToRange() throws Exception {
		// weekly on Jan 8, 15, 22; the 15th is moved to 11:00 by its own instance
		String url = file(ics("BEGIN:VEVENT", "UID:w", "DTSTART:20240108T090000", "DTEND:20240108T093000",
				"RRULE:FREQ=WEEKLY;COUNT=3", "SUMMARY:Weekly", "END:VEVENT",
				"BEGIN:VEVENT", "UID:w", "RECURRENCE-ID:20240115T090000", "DTSTART:20240115T110000",
				"DTEND:20240115T113000", "SUMMARY:Moved", "END:VEVENT"));
		// the 8th at 09:00 lies in the day of widening before 10:00, but not in the asked range
		List<DocumentSummary> rows = list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(8, 10, 0), day(31, 0, 0), false);
		// Of three occurrences, the 8th precedes the 10:00 start and is dropped, and the 15th is
		// replaced by its override; a generated 09:00 copy of the 15th would make three rows.
		assertEquals(2, rows.size());
		assertEquals("20240115T110000", start(rows, 0));
		assertEquals("20240122T090000", start(rows, 1));
		// Each row's content describes one instance, with no recurrence rule or recurrence id left
		// in it.
		for (DocumentSummary r : rows) {
			String content = ((InternetCalendarDocumentSummary)r).getContentAsString();
			assertFalse(content, content.contains("RRULE") || content.contains("RECURRENCE-ID"));
		}
	}

	@Test
	public void expandsRecurrenceInNamedZoneWithoutTimezoneComponent() throws Exception {
		// weekly at 09:00 Berlin time; the feed holds no VTIMEZONE for it
		String url = file(ics("BEGIN:VEVENT", "UID:z", "DTSTART;TZID=Europe/Berlin:20240108T090000", "DTEND;TZID=Europe/Berlin:20240108T093000",
				"RRULE:FREQ=WEEKLY;COUNT=3", "SUMMARY:Zoned", "END:VEVENT"));
		List<DocumentSummary> rows = list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(1, 0, 0), day(31, 0, 0), false);
		// Expected starts are the Berlin times formatted in the default zone, so the test holds
		// whatever zone the JVM runs in.
		DateFormat berlin = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		DateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		assertEquals(3, rows.size());
		assertEquals(local.format(berlin.parse("20240108T090000")), start(rows, 0));
		assertEquals(local.format(berlin.parse("20240115T090000")), start(rows, 1));
		assertEquals(local.format(berlin.parse("20240122T090000")), start(rows, 2));
		for (DocumentSummary r : rows) {
			String content = ((InternetCalendarDocumentSummary)r).getContentAsString();
			String start = String.valueOf(r.getColumnValues().get("STARTDATE$")).substring(0, 15);
			// The row's content carries DTSTART in the same local form as STARTDATE$, with no zone
			// parameter.
			assertTrue(content, content.contains("DTSTART:" + start));
		}
	}

	@Test
	public void splitsEventsOverDays() throws Exception {
		// all-day Jan 10-11 (end date exclusive); timed Jan 20 23:00 to Jan 21 01:00
		String url = file(ics("BEGIN:VEVENT", "UID:a", "DTSTART;VALUE=DATE:20240110", "DTEND;VALUE=DATE:20240112", "SUMMARY:Off", "END:VEVENT",
				"BEGIN:VEVENT", "UID:n", "DTSTART:20240120T230000", "DTEND:20240121T010000", "SUMMARY:Night", "END:VEVENT"));
		List<DocumentSummary> rows = list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(1, 0, 0), day(31, 0, 0), false);
		// The all-day event spans two days because its end date is exclusive, and the night event
		// crosses midnight, so each gives two rows: four in all.
		assertEquals(4, rows.size());
		assertEquals("20240110T040000", start(rows, 0));
		assertEquals("20240111T040000", start(rows, 1));
		assertEquals("20240120T230000", start(rows, 2));
		assertEquals("20240121T000200", start(rows, 3));
		// As asserted, the two all-day rows carry type 1 and the two timed rows type 9.
		assertEquals("[1, 1, 9, 9]", col(rows, "EVENTTYPE$").toString());
	}

	@Test
	public void reportsBadFeeds() throws Exception {
		// text before BEGIN:VCALENDAR is skipped on the second try
		String url = file("garbage\r\n" + ics("BEGIN:VEVENT", "UID:g", "DTSTART:20240110T090000", "DTEND:20240110T100000", "END:VEVENT"));
		// Despite the leading junk line, the event is still read.
		assertEquals(1, list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(1, 0, 0), day(31, 0, 0), false).size());
		// An HTML page maps to the invalidurlexception2 message, and a VCALENDAR header followed
		// by non-iCalendar text maps to invalidcontentexception.
		assertFails(file("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\r\n<html></html>\r\n"), "str.fedcal.invalidurlexception2");
		assertFails(file("BEGIN:VCALENDAR\r\nnot ical\r\n"), "str.fedcal.invalidcontentexception");
		// A URI to a file that does not exist yields the file-not-found message, formatted with
		// that URI.
		String missing = new File(tmp.getRoot(), "none.ics").toURI().toString();
		try {
			list(new InternetCalendarExternalContentDelegate(), new Store(missing, false), day(1, 0, 0), day(31, 0, 0), false);
			fail();
		} catch (ServiceException e) {
			assertEquals(Activator.getResourceString("str.fedcal.filenotfoundexception", new Object[] { missing }), e.getMessage());
		}
	}

	/**
	 * fail() throws an AssertionError, which escapes the ServiceException catch, so a feed that
	 * lists without error fails the test under the given key.
	 */
	private void assertFails(String url, String key) {
		try {
			list(new InternetCalendarExternalContentDelegate(), new Store(url, false), day(1, 0, 0), day(31, 0, 0), false);
			fail(key);
		} catch (ServiceException e) {
			assertEquals(Activator.getResourceString(key), e.getMessage());
		}
	}

	/* A feed on loopback: it answers answer[0], or 304 while that is null, and keeps each If-Modified-Since. */
	static HttpServer serve(final String[] answer, final List<String> since) throws IOException {
		// Port 0 lets the system pick a free port; store() reads it back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/cal.ics", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Records the header on every request, including null when the client sent none.
				since.add(ex.getRequestHeaders().getFirst("If-Modified-Since"));
				if (answer[0] == null) {
					// A length of -1 sends the 304 with no body.
					ex.sendResponseHeaders(304, -1);
				} else {
					byte[] b = answer[0].getBytes("UTF-8");
					ex.sendResponseHeaders(200, b.length);
					ex.getResponseBody().write(b);
				}
				ex.close();
			}
		});
		server.start();
		return server;
	}

	static Store store(HttpServer server) {
		// Uses the webcal scheme with auto-refresh on, so these tests go through the delegate's
		// refresh path.
		return new Store("webcal://localhost:" + server.getAddress().getPort() + "/cal.ics", true);
	}

	/**
	 * Both fixtures start at SEQUENCE:0; the merge test later sends SEQUENCE:1 for the same UIDs.
	 */
	static final String[] A = { "BEGIN:VEVENT", "UID:a", "SEQUENCE:0", "DTSTART:20240110T090000", "DTEND:20240110T100000", "SUMMARY:A", "END:VEVENT" };
	static final String[] B = { "BEGIN:VEVENT", "UID:b", "SEQUENCE:0", "DTSTART:20240111T090000", "DTEND:20240111T100000", "SUMMARY:B", "END:VEVENT" };

	/**
	 * Joins the two event arrays into one feed.
	 */
	static String ics(String[] a, String[] b) {
		List<String> l = new ArrayList<String>(Arrays.asList(a));
		l.addAll(Arrays.asList(b));
		return ics(l.toArray(new String[l.size()]));
	}

	/**
	 * Lists the whole month with refresh on and returns the sorted subjects, e.g. "[A, B]".
	 */
	static String subjects(InternetCalendarExternalContentDelegate d, Store store) throws ServiceException {
		return col(list(d, store, day(1, 0, 0), day(31, 0, 0), true), "AGGREGATEDSUBJECT$").toString();
	}

	@Test
	public void autoRefreshOfUnavailableFeedListsNothing() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/cal.ics", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(503, -1);
				ex.close();
			}
		});
		server.start();
		try {
			// A 503 from the feed gives an empty list rather than a ServiceException.
			assertEquals("[]", subjects(new InternetCalendarExternalContentDelegate(), store(server)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void autoRefreshMergesChangesIntoCache() throws Exception {
		// A one-element array lets the test change what the running handler returns between calls.
		final String[] answer = new String[1];
		final List<String> since = new ArrayList<String>();
		HttpServer server = serve(answer, since);
		try {
			Store store = store(server);
			InternetCalendarExternalContentDelegate d = new InternetCalendarExternalContentDelegate();
			answer[0] = ics(A, B);
			assertEquals("[A, B]", subjects(d, store));
			// On the first fetch there is nothing cached, so the delegate sends the epoch as
			// If-Modified-Since.
			assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", since.get(0));

			answer[0] = null; // 304: the cache stays
			assertEquals("[A, B]", subjects(d, store));
			// The second request carries a later time, showing that the delegate kept the time of
			// the first fetch.
			assertFalse(since.get(1).startsWith("Thu, 01 Jan 1970"));

			answer[0] = ics("BEGIN:VEVENT", "UID:c", "SEQUENCE:0", "METHOD:ADD", "DTSTART:20240112T090000", "DTEND:20240112T100000", "SUMMARY:C", "END:VEVENT",
					"BEGIN:VEVENT", "UID:a", "SEQUENCE:1", "METHOD:REFRESH", "DTSTART:20240110T090000", "DTEND:20240110T100000", "SUMMARY:A2", "END:VEVENT",
					"BEGIN:VEVENT", "UID:b", "SEQUENCE:1", "METHOD:CANCEL", "DTSTART:20240111T090000", "DTEND:20240111T100000", "END:VEVENT");
			// C is added, A is refreshed to A2 and B is cancelled, so the merged cache lists A2
			// and C.
			assertEquals("[A2, C]", subjects(d, store));

			// an ordinary feed that changed (no METHOD) replaces the cache
			answer[0] = ics(B);
			// A and C disappear and B returns, so the cache is replaced rather than merged.
			assertEquals("[B]", subjects(d, store));
		} finally {
			server.stop(0);
		}
	}
}
