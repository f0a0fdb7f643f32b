/*
 * Turns an iCalendar feed, read from an HTTP(S) or file URL, into calendar document summaries for
 * a requested date range. getExternalDocuments turns the source id into a URL and either reuses
 * the cached calendar or fetches a new one through buildCalendar. With auto refresh, that fetch is
 * a conditional request whose partial answers are merged into the cache by updateCalendarCache and
 * findInCache. It then keeps the VEVENTs that fall in a window one day wider than the request.
 * mapToDocumentSummaries expands each event's occurrences over that window, cuts each occurrence
 * into one summary per local day and keeps the slices inside the exact request, attaching
 * iCalendar text for the occurrence built by getContentAsString. The fields _url, _calendar,
 * _period and _lastPeriod carry state from getExternalDocuments into the mapping step, so the two
 * must run in that order on the same instance.
 */
package com.ibm.common.services.icalendar;

import com.ibm.csi.keys.IDocumentKey;
import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.CollectionPosition;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FindByKeyProfile;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;
import com.ibm.rcp.csiviews.providers.AbstractExternalContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.ibm.rcp.csiviews.util.UtilHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.util.CompatibilityHints;

/*
 * All parsing of the iCalendar feed is done with the ical4j library.
 */
public class InternetCalendarExternalContentDelegate extends AbstractExternalContentDelegate {

	private static final Logger _logger = Logger.getLogger(InternetCalendarExternalContentDelegate.class.getName());
	/**
	 * Time factors; MILLISECONDS_PER_MINUTE turns an occurrence's millisecond span into the
	 * DURATION$ minutes, so 5,400,000 ms becomes 90.
	 */
	private static final long MINUTES_PER_DAY = 60 * 24;
	private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;
	private static final long MILLISECONDS_PER_DAY = MINUTES_PER_DAY * MILLISECONDS_PER_MINUTE;
	/**
	 * METHOD values that updateCalendarCache acts on in a partial feed; components carrying any
	 * other METHOD value are ignored.
	 */
	private static final String CANCEL = "CANCEL";
	private static final String REFRESH = "REFRESH";
	private static final String ADD = "ADD";
	/**
	 * Marker line from which the recovery path in buildCalendar starts copying after a failed
	 * parse, so text before it (such as an HTML wrapper) is dropped.
	 */
	private static final String ICAL_FIRST_LINE = "BEGIN:VCALENDAR";
	/**
	 * Static format shared by every instance; it renders the STARTDATE$ column with a literal
	 * ",00" before the zone offset.
	 */
	private static final SimpleDateFormat _DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss',00'Z");
	/**
	 * HTTP date pattern for If-Modified-Since; buildCalendar sets its zone to GMT before each use,
	 * so the literal GMT suffix is correct.
	 */
	private static final SimpleDateFormat MODIFIED_SINCE_DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
	/**
	 * Sent on plain HTTP requests; the auto refresh path in buildCalendar overwrites it with its
	 * own User-Agent.
	 */
	private static final String USER_AGENT = "RCP/2.0";

	/**
	 * Normalised source string of the last fetch; compared against the new one to decide whether
	 * the cached calendar can be reused, and inserted into error messages.
	 */
	private String _url;
	/**
	 * Exact requested window; mapToDocumentSummaries keeps only day slices whose start and end lie
	 * inside it.
	 */
	private Period _lastPeriod;
	/**
	 * Requested window widened by one day on each side; used for the VEVENT filter and for every
	 * recurrence expansion, including the lookup in getContentAsString.
	 */
	private Period _period;
	/**
	 * Parsed feed cache shared by all methods; getExternalDocuments replaces or merges it, and the
	 * mapping and content methods read it.
	 */
	private Calendar _calendar;

	/**
	 * The hints are set through static ical4j calls, so they apply to every CalendarBuilder in the
	 * process, not only to this delegate's.
	 */
	public InternetCalendarExternalContentDelegate() {
		//set the ical4j parser to 'relaxed' parsing, unfolding and validation
		CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
		CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
		CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
	}

	/**
	 * Method that obtains external documents
	 * 
	 * @param source the external run time store
	 * @param findByKeyProfile is a profile that has a value of type date
	 * @return List of all external documents that are between the range of date specified in the
	 *         parameter find key
	 */
	protected List getExternalDocuments(IExternalRuntimeDocumentStore source, BaseDocumentListingProfile findByKeyProfile,
			boolean refreshHint) throws ServiceException, SecurityException {

		//empty list to store the events found in the feed for the period
		List<VEvent> events = new ArrayList<VEvent>();
		// Missing input yields an empty list rather than null or an exception.
		if (source == null || findByKeyProfile == null || source.getUniqueId() == null) {
			_logger.log(Level.FINE, "Attempted to call findDocumentSummaries but source or profile is null");
			return events;
		}
		// Only a FindByKeyProfile carries the start and until dates read below.
		if (!((Object) findByKeyProfile instanceof FindByKeyProfile)) {
			_logger.log(Level.FINE,
					"Attempted to call findDocumentSummaries using a profile that is not of type FindByKeyProfile.");
			return events;

		}

		// Declared outside the try so the ParserException handler can probe it with
		// isPasswordProtected; it stays null when URL construction fails.
		URL url = null;

		try {
			String urlString = source.getUniqueId();

			if (urlString.contains("file:") && (urlString.contains("http:")))
				urlString = urlString.substring(7);

			// support URLs of type
			// www.corp.foo.com/calendar.ics or /corp/foo/calendar.ics
			// calendar.foo.bar but not
			// foo@bar.com
			if (!urlString.contains("//") && !urlString.startsWith("file:")) {
				urlString = "http://" + urlString;
			}

			//webcal(s) is not a protocol URL knows, so replace it by http(s)
			else if (urlString.toLowerCase().startsWith("webcals")) {
				// "webcals" is tested before "webcal" because the shorter prefix would also match
				// it; replaceFirst ignores case, so "WebCal" is handled too.
				urlString = urlString.replaceFirst("(?i)webcals", "https");
			} else if (urlString.toLowerCase().startsWith("webcal")) {
				urlString = urlString.replaceFirst("(?i)webcal", "http");
			}

			// A malformed result goes to the MalformedURLException handler and becomes a
			// ServiceException.
			url = new URL(urlString);

			if (_logger.isLoggable(Level.FINE)) {
				_logger.log(Level.FINE, "Parsing iCalendar at {0}", url);
			}

			// Starts from the cache; it is replaced below only when a refetch happens.
			Calendar calendar = _calendar;

			// A refetch happens when the caller asks for one, nothing is cached, or the URL
			// changed; otherwise no network access happens at all.
			if (refreshHint || _calendar == null || _url == null || !_url.equals(urlString)) {

				//dumps the feed to the log for debugging
				printInputStream(Level.FINE, url);

				// printInputStream above opens its own separate stream, and only at FINE level.
				// The URL is recorded before the fetch so error messages name it even when the
				// fetch fails.
				_url = urlString;

				//automatic refresh for Internet Calendar; not enabled for an offline request
				if (source.isAutoRefresh() && !source.isOfflineRequest()) {
					// It is an initial fetch when nothing is cached yet or no modification time is
					// known. buildCalendar then sends an If-Modified-Since of the epoch, and the
					// result replaces the cache below.
					if ((_calendar != null) && (source.getModifiedSince() != null)) {
						source.setInitialFetch(false);
					} else {
						source.setInitialFetch(true);
					}
					_logger.log(Level.FINE,
							"Auto Refresh ICAL - isInitialFetch: " + source.isInitialFetch());
				}

				// logFed markers 0 and 1 bracket the named step.
				UtilHelper.logFed(getSource(), "buildICALCalendars", 0);
				calendar = buildCalendar(source, url);
				UtilHelper.logFed(getSource(), "buildICALCalendars", 1);

				if (source.isAutoRefresh() && !source.isOfflineRequest()) {
					if (source.isInitialFetch()) {
						// On an initial fetch the result replaces the cache, even when it is null.
						_calendar = calendar;
						_logger.log(Level.FINE, "Auto Refresh ICAL - setting initial content. Size : "
								+ ((_calendar != null) ? _calendar.getComponents().size() : 0));
					} else if (source.isModified() && (calendar != null) && (_calendar != null)) {
						// A later fetch is merged only after a 200 answer, which sets isModified.
						// After a 304, calendar is null and the cache is kept as it is.
						_logger.log(Level.FINE, "Auto Refresh ICAL - updating calendar cache. Size : "
								+ calendar.getComponents().size());
						updateCalendarCache(calendar);
					}
				} else {
					// Without auto refresh, every fetch replaces the cache.
					_calendar = calendar;
				}
				//An offline request ends here, once the test above has kept its calendar
				if (source.isOfflineRequest()) {
					_logger.log(Level.FINE, "Auto Refresh ICAL - This was a offline request");
					// Clearing the flag lets the next call take the auto refresh path again.
					source.setOfflineRequest(false);
				}

				// Null is returned only without auto refresh. With auto refresh, a null calendar
				// (for example after a 304) falls through to the cached one.
				if (!source.isAutoRefresh() && (calendar == null))
					return null;

			} else {
				_logger.log(Level.FINE, "Using cached iCalendar feed");
			}

			FindByKeyProfile profile = ((FindByKeyProfile) (Object) findByKeyProfile);
			// Both profile values are cast to Date; any other type throws ClassCastException.
			Date start = (Date) profile.getFindValue();
			Date end = (Date) profile.getFindUntilValue();
			_logger.log(Level.FINE, "Auto Refresh ICAL - Filter events. Start - " + start + " End - " + end);

			// The exact window is kept for the slice check in mapToDocumentSummaries.
			_lastPeriod = new Period(new DateTime(start), new DateTime(end));

			// The window is widened by one day on each side: a request from day 10 to day 17 is
			// filtered and expanded over day 9 to day 18.
			GregorianCalendar gc_s = new GregorianCalendar();
			gc_s.setTime(start);
			gc_s.add(java.util.Calendar.DATE, -1);
			GregorianCalendar gc_e = new GregorianCalendar();
			gc_e.setTime(end);
			gc_e.add(java.util.Calendar.DATE, 1);
			UtilHelper.logFed(getSource(), "extractICALVEVENTForThePeriod", 0);
			_period = new Period(new DateTime(gc_s.getTime()), new DateTime(gc_e.getTime()));
			Filter filter = new Filter(new PeriodRule(_period));
			// With auto refresh the merged cache is the source; otherwise the calendar just built
			// or reused. A null list here gives an empty result.
			ComponentList componentList = (source.isAutoRefresh() && _calendar != null)
					? _calendar.getComponents(Component.VEVENT)
					: (calendar != null)
							? calendar.getComponents(Component.VEVENT)
							: null;

			if (componentList != null) {
				// The PeriodRule filter keeps the VEVENTs that have an occurrence in _period.
				events.addAll(filter.filter(componentList));
			}
			UtilHelper.logFed(getSource(), "extractICALVEVENTForThePeriod", 1);

		} catch (MalformedURLException e) {
			// Every handler below turns the failure into a ServiceException, most of them with a
			// localised message.
			_logger.log(Level.INFO, e.getMessage());
			throw new ServiceException(e.getMessage());
		} catch (IOException e) {
			//Provide meaningful error messages based on the exceptions to user
			if (e instanceof UnknownHostException) {
				// The unknown-host message carries no URL; the messages below insert _url.
				_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.unknownhostexception"), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.unknownhostexception"));
			} else if (e instanceof FileNotFoundException) {
				String[] msgs = { _url };
				_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.filenotfoundexception", msgs), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.filenotfoundexception", msgs));
			} else if (e instanceof SocketTimeoutException) {
				String[] msgs = { _url };
				_logger.log(Level.WARNING, Activator
						.getResourceString("str.fedcal.sockettimeoutexception", msgs), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.sockettimeoutexception", msgs));
			} else if (e instanceof ProtocolException) {
				String[] msgs = { _url };
				_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.protocolexception", msgs), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.protocolexception", msgs));
			} else if (e instanceof IOException) {
				// A message containing "connection" in any case, or both "HTTP response code:" and
				// "400", gets its own message. Every other IOException is wrapped unchanged at the
				// end.
				if (e.getMessage() != null && (e.getMessage().toUpperCase().indexOf("CONNECTION") > -1)) {
					String[] msgs = { _url };
					_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.ioconnectionexception", msgs),
							e);
					throw new ServiceException(Activator.getResourceString("str.fedcal.ioconnectionexception", msgs));
				} else if (e.getMessage() != null &&
						((e.getMessage().toUpperCase().indexOf("HTTP RESPONSE CODE:") > -1) && (e.getMessage()
								.toUpperCase()
								.indexOf("400") > -1))) {
					String[] msgs = { _url };
					_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.ioconnectionexception1", msgs),
							e);
					throw new ServiceException(Activator.getResourceString("str.fedcal.ioconnectionexception1", msgs));
				}
			}

			throw new ServiceException(e);
		} catch (ParserException e) {
			// The feed returned an HTML page instead of a calendar, which shows up as a doctype
			// marker in the parser message.
			if (e.getMessage() != null && (e.getMessage().toUpperCase().indexOf("DOCTYPE HTML PUBLIC") > -1)) {
				_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.invalidurlexception2"), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.invalidurlexception2"));
			} else if ((e.getMessage() != null && (e.getMessage().toLowerCase().indexOf("valid login id and password") > -1)) ||
					isPasswordProtected(url))
				throw new ServiceException(Activator.getResourceString("str.fedcal.passwordprotectedexception"));
			else {
				_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.invalidcontentexception"), e);
				throw new ServiceException(Activator.getResourceString("str.fedcal.invalidcontentexception"));
			}
		}

		_logger.log(
				Level.FINE,
				"Auto Refresh ICAL - getExtrenalDocuments returning filtered events: " + events.size());

		return events;
	}

	/**
	 * Merges a partial feed into the non-null _calendar one component at a time, keyed on METHOD.
	 * ADD appends a component not already present, REFRESH replaces its predecessor found by
	 * findInCache at the same list position, and CANCEL removes that predecessor. Only the new
	 * calendar's list is iterated, so changing _calendar's list is allowed here.
	 */
	private void updateCalendarCache(Calendar calendar) {

		for (Iterator iterator = calendar.getComponents().iterator(); iterator.hasNext();) {
			Component event = (Component) iterator.next();
			// A component without METHOD makes the answer a whole feed, which replaces the cache
			// as on the initial fetch.
			if (event.getProperty("METHOD") == null) {
				// This check runs for every component. A component without METHOD seen after some
				// merges still replaces the whole cache, and those merges are lost along with the
				// old cache.
				_calendar = calendar;
				return;
			}
			if (ADD.equals(event.getProperty("METHOD").getValue())) {
				// contains uses component equality, so an identical component is not added twice.
				if (!_calendar.getComponents().contains(event)) {
					_calendar.getComponents().add(event);
					if (_logger.isLoggable(Level.FINE)) {
						_logger.log(Level.FINE, "Auto Refresh ICAL - Added feed: "
								+ event.getProperty("UID"));
					}
				}
			} else if (REFRESH.equals(event.getProperty("METHOD").getValue())) {
				Component eventInCache = findInCache(event);
				if (eventInCache != null) {
					_calendar.getComponents().set(_calendar.getComponents().indexOf(eventInCache), event);
					if (_logger.isLoggable(Level.FINE)) {
						_logger.log(Level.FINE, "Auto Refresh ICAL - Updated Feed: "
								+ eventInCache.getProperty("UID"));
					}
				}
			} else if (CANCEL.equals(event.getProperty("METHOD").getValue())) {
				Component eventInCache = findInCache(event);
				if (eventInCache != null) {
					_calendar.getComponents().remove(eventInCache);
					if (_logger.isLoggable(Level.FINE)) {
						_logger.log(Level.FINE, "Auto Refresh ICAL - Removed Feed: "
								+ eventInCache.getProperty("UID"));
					}
				}
			}
		}
	}

	/**
	 * Finds the cached component with the same UID whose SEQUENCE is exactly one below the
	 * incoming one; cached 2 matches incoming 3 only. Cached components without UID or SEQUENCE,
	 * such as VTIMEZONE, are skipped; a SEQUENCE that is not a number fails to parse.
	 */
	private Component findInCache(Component event) {
		for (Iterator i = _calendar.getComponents().iterator(); i.hasNext();) {
			Component component = (Component) i.next();
			if ((component.getProperty("UID") == null) || (component.getProperty("SEQUENCE") == null))
				continue;
			// The cached SEQUENCE plus one is built as text so it can be compared with the
			// incoming text: cached 4 gives "5", and an incoming "05" would not match.
			String seq = String.valueOf(Integer.parseInt(component.getProperty("SEQUENCE").getValue()) + 1);
			// UIDs are compared as whole properties rather than as their values; the first match
			// is returned.
			if (component.getProperty("UID").equals(event.getProperty("UID")) &&
					event.getProperty("SEQUENCE").getValue().equals(seq)) {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.log(Level.FINE, "Auto Refresh ICAL - findInCache. UID: "
							+ component.getProperty("UID") + " .Sequence: "
							+ component.getProperty("SEQUENCE"));
				}
				return component;
			}
		}

		if (_logger.isLoggable(Level.FINE)) {
			_logger.log(Level.FINE, "Auto Refresh ICAL - findInCache returning null");
		}
		return null;
	}

	/**
	 * Returns the parsed calendar, or null when url is null or an auto refresh request got
	 * anything but 200. An online auto refresh over HTTP sends a conditional request; every other
	 * case reads the stream directly. A parse failure triggers one retry on a trimmed copy.
	 * Streams are closed and the temp copy deleted in finally.
	 */
	private Calendar buildCalendar(IExternalRuntimeDocumentStore source, URL url) throws ParserException,
			IOException, MalformedURLException {
		Calendar calendar = null;

		if (url == null)
			return calendar;

		InputStream inputStream = null;
		File tempFile = null;

		try {
			//Parse the Calendar
			CalendarBuilder builder = new CalendarBuilder();
			URLConnection connection = url.openConnection();

			// Only HTTP connections take request headers here; file connections get none.
			if (connection instanceof HttpURLConnection) {
				connection.setRequestProperty("User-Agent", USER_AGENT);
			}

			/**
			 * Automatic refresh for Internet Calendar. Not enabled for an offline calendar request.
			 */
			if (source.isAutoRefresh() && !source.isOfflineRequest() && (connection instanceof HttpURLConnection)) {
				// The shared static format's zone is reset to GMT on each call before formatting.
				_logger.log(Level.FINE, "Auto Refresh ICAL - Auto refresh enabled");
				/**
				 * Conditional request, so that the server can answer with 304 when nothing changed.
				 */
				MODIFIED_SINCE_DF.setTimeZone(TimeZone.getTimeZone("GMT"));

				Date ifModifiedSince = null;
				// The epoch is sent on an initial fetch so that any resource counts as modified
				// since then.
				if (source.isInitialFetch()) {
					java.util.Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(0);
					ifModifiedSince = cal.getTime();
				} else {
					ifModifiedSince = source.getModifiedSince();
				}

				// This replaces the plain User-Agent set above.
				connection.setRequestProperty("User-Agent", "Lotus Notes Version=9.0;Client="
						+ System.getProperty("os.name") + ";");
				connection.setRequestProperty("If-Modified-Since", MODIFIED_SINCE_DF.format(ifModifiedSince));
				_logger.log(Level.FINE, "Auto Refresh ICAL - Http Req:"
						+ connection.getRequestProperties());

				// getResponseCode sends the request; the body is read only on 200.
				if (connection != null)
					switch (((HttpURLConnection) connection).getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						// On 200, the body is parsed, the client clock is recorded as the next
						// If-Modified-Since and isModified is set, which tells
						// getExternalDocuments to merge.
						inputStream = connection.getInputStream();
						calendar = builder.build(inputStream);
						source.setModifiedSince(new Date());
						source.setModified(true);
						_logger.log(Level.FINE, "Auto Refresh ICAL - HTTP RESPONSE(200). ModifiedSince? "
								+ source.getModifiedSince() + " isModified? "
								+ source.isModified());
						break;

					case HttpURLConnection.HTTP_NOT_MODIFIED:
						// On 304 no body is read and calendar stays null, but the timestamp still
						// advances.
						source.setModifiedSince(new Date());
						source.setModified(false);
						_logger.log(Level.FINE,
								"Auto Refresh ICAL - HTTP RESPONSE(304). ModifiedSince? "
										+ source.getModifiedSince() + " isModified? "
										+ source.isModified());
						break;

					case HttpURLConnection.HTTP_NOT_FOUND:
						source.setModified(false);
						_logger.log(Level.FINE, "Auto Refresh ICAL - HTTP RESPONSE? "
								+ ((HttpURLConnection) connection).getResponseCode()
								+ " isModified? " + source.isModified());
						// A 404 becomes FileNotFoundException, which getExternalDocuments maps to
						// its not-found message.
						throw new FileNotFoundException();

					default:
						// Any other code returns a null calendar without an exception.
						source.setModified(false);
						_logger.log(Level.FINE, "Auto Refresh ICAL - HTTP RESPONSE? "
								+ ((HttpURLConnection) connection).getResponseCode());
					}

			} else {
				//happens in case of a normal http request
				_logger.log(Level.FINE, "Auto Refresh ICAL - Sending Normal Http request.");
				// The direct stream works for file: URLs as well as HTTP.
				inputStream = url.openStream();
				calendar = builder.build(inputStream);
			}

		} catch (net.fortuna.ical4j.data.ParserException e) {
			// Recovery fetches the feed again and copies every line from the first one whose
			// trimmed text equals BEGIN:VCALENDAR (any case) to the end. With three HTML lines
			// before that marker, only those three are dropped; nothing after it is filtered.
			String[] msgs = { _url };
			_logger.log(Level.WARNING, Activator.getResourceString("str.fedcal.tryagain", msgs));
			if (inputStream != null)
				inputStream.close();

			inputStream = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			Date dt = new Date();
			String tempFileName = String.valueOf(dt.getTime());
			// The temp name is the current time in milliseconds, relative to the working
			// directory.
			tempFile = new File(tempFileName);
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
			String line = null;
			boolean hasValidContent = false;

			//Copy everything from the BEGIN:VCALENDAR line on
			while ((line = br.readLine()) != null) {
				if (hasValidContent
						|| (line.trim().equalsIgnoreCase(ICAL_FIRST_LINE))) {
					pw.println(line);
					pw.flush();
					hasValidContent = true;
				}
			}

			if (pw != null)
				pw.close();

			if (br != null)
				br.close();

			// Without the marker line the original parse exception is rethrown. A second parse
			// failure propagates from the new builder.
			if (hasValidContent) {
				BufferedReader br1 = new BufferedReader(new FileReader(tempFile));
				//parse the Calendar
				CalendarBuilder builder = new CalendarBuilder();
				try {
					calendar = builder.build(br1);
				} finally {
					br1.close();
				}
			} else
				throw e;

		} catch (IOException e) {
			// The IOException is rethrown unchanged; the finally block still runs.
			throw e;
		} finally {
			// Closes whichever stream was opened last and deletes the temp copy, on success or
			// failure.
			if (inputStream != null)
				inputStream.close();

			if (tempFile != null)
				tempFile.delete();
		}

		return calendar;

	}

	/**
	 * Opens a new connection and walks the headers by index until both name and value are null. An
	 * entry with a null name is the status line. It reports protection when that line contains
	 * UNAUTHORIZED but not OK, as in "HTTP/1.1 401 Unauthorized". Only protocols containing
	 * "http", which includes https, are probed, and any exception yields false.
	 */
	private boolean isPasswordProtected(URL url) {
		//Let's try to detect if the URL is password protected.
		boolean isPasswordProtected = false;

		if ((url != null) && (url.getProtocol() != null) && (url.getProtocol().indexOf("http") != -1)) {
			try {
				UtilHelper.logFed(getSource(), "checkIfICALPasswordProtected", 0);
				URLConnection conn = url.openConnection();
				if (conn != null) {
					int i = 0;
					do {
						String headerName = conn.getHeaderFieldKey(i);
						String headerValue = conn.getHeaderField(i);

						if (headerName == null && headerValue == null) {
							// No more headers
							break;
						} else {
							if ((headerName == null) && (headerValue != null)) {
								if (headerValue.toUpperCase().indexOf("OK") == -1
										&& headerValue.toUpperCase().indexOf("UNAUTHORIZED") != -1) {
									isPasswordProtected = true;
									break;
								}
							}
						}
						i++;
					} while (true);

				}
			} catch (Exception e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		UtilHelper.logFed(getSource(), "checkIfICALPasswordProtected", 1);

		return isPasswordProtected;
	}

	/**
	 * Debugging method to visually check how the input stream looks
	 * 
	 * @param level the log level to write the stream at
	 * @param url Is the url of the ical file
	 */
	private void printInputStream(Level level, URL url) {
		if (url == null)
			return;

		// Returns before any connection is opened unless the level is enabled, so the extra
		// request happens only when debugging.
		if (!_logger.isLoggable(level))
			return;

		InputStream inputStream1 = null;
		BufferedReader buffIn = null;
		try {
			// Each line is logged separately; errors are printed, not thrown, so the real fetch
			// still runs.
			inputStream1 = url.openStream();
			buffIn = new BufferedReader(new InputStreamReader(inputStream1));
			_logger.log(level, "======== ical input stream starts ===========");
			String s;
			while ((s = buffIn.readLine()) != null) {
				_logger.log(level, s);
			}
			_logger.log(level, "======== ical input stream ends ===========");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream1 != null)
					inputStream1.close();

				if (buffIn != null)
					buffIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets up the column values recorded in doc summary. Each external coded platform is
	 * responsible for knowing what columns it needs and populate them with values formatted in the
	 * DateFormat specified by getDateFormat method
	 * 
	 * @param externalDocumentList the events to map
	 * @param folderDesign the folder design
	 * @return List
	 */
	protected List mapToDocumentSummaries(List externalDocumentList, FolderDesign folderDesign) {
		List<DocumentSummary> documentSummaries = new ArrayList<DocumentSummary>();

		// A null list gives an empty result; only the first element's type is checked.
		if (externalDocumentList == null)
			return documentSummaries;

		if (!externalDocumentList.isEmpty() && !(externalDocumentList.get(0) instanceof VEvent)) {
			_logger.log(
					Level.SEVERE,
					"Attempted to call mapToDocumentSummaries using an externalDocumentList that does not contain CalendarEventEntries.");
			return documentSummaries;
		}

		List<VEvent> events = externalDocumentList;
		long startDays = 0;
		long endDays = 0;
		String duration = null;

		//exceptions in recurrence
		Map<String, Set<Long>> recurrences = new HashMap<String, Set<Long>>();
		//Mapping the UID & RECURRENCE-ID combination so that the map recurrences can return all
		//recurrenceIds for the particular UID
		for (VEvent event : events) {
			//It has to be an exceptional case
			if ((event.getRecurrenceId() != null) && (event.getUid() != null)) {
				// Collects the instants of overriding instances, keyed by UID; the master's
				// generated occurrence at the same start is skipped further down.
				if (!recurrences.containsKey(event.getUid().getValue())) {
					recurrences.put(event.getUid().getValue(), new HashSet<Long>());
				}
				Set<Long> recurrenceSet = recurrences.get(event.getUid().getValue());
				recurrenceSet.add(event.getRecurrenceId().getDate().getTime());
			}
		}

		// Reads the cached calendar, which an initial fetch that got no feed leaves null.
		ComponentList timezoneComponents = (_calendar != null) ? _calendar.getComponents(Component.VTIMEZONE) : null;
		// One position per emitted summary, counted across all events from 0, which keeps every
		// document key distinct.
		InternetCalendarDocumentSummary documentSummary = null;
		int collectionPosition = 0;
		//loop through all the events
		for (VEvent event : events) {
			//create the subject
			String title = (event.getSummary() != null) ? event.getSummary().getValue() : "";
			String location = (event.getLocation() != null) ? event.getLocation().getValue() : null;
			String author = (event.getOrganizer() != null) ? event.getOrganizer().getValue() : null;
			Date sDateFromFile = null;

			//expand the recurrence set of the event for the period
			PeriodList periods = event.calculateRecurrenceSet(_period);
			// Expansion uses the widened _period, so occurrences on the edge days are trimmed
			// later against _lastPeriod.
			for (Iterator iter = periods.iterator(); iter.hasNext();) {
				Period period = (Period) iter.next();
				// sDateFromFile keeps the unshifted start; it goes into the key and the DATE
				// property so getContentAsString can match the occurrence exactly.
				Date startDate = sDateFromFile = period.getStart();
				// When the feed has no VTIMEZONE, each occurrence moves by the gap between the
				// DTSTART text read in its TZID and ical4j's own DTSTART instant; a 60-minute gap
				// moves every occurrence by 60 minutes. DTEND is treated the same way below.
				if ((timezoneComponents == null) || (timezoneComponents.isEmpty())
						|| (timezoneComponents.size() == 0)) {

					if ((event.getStartDate() != null) && (getTimeZone(event, "DTSTART") != null)) {
						Date localStart = convertToLocalTimeZone(event.getStartDate().getValue(),
								getTimeZone(event, "DTSTART"));
						startDate = new Date(period.getStart().getTime() + localStart.getTime()
								- event.getStartDate().getDate().getTime());
					}
				}

				Date endDate = period.getEnd();

				if ((timezoneComponents == null) || (timezoneComponents.isEmpty())
						|| (timezoneComponents.size() == 0)) {
					if ((event.getEndDate() != null) && (getTimeZone(event, "DTEND") != null)) {
						Date localEnd = convertToLocalTimeZone(event.getEndDate().getValue(), getTimeZone(event, "DTEND"));
						endDate = new Date(period.getEnd().getTime() + localEnd.getTime()
								- event.getEndDate().getDate().getTime());
					}
				}
				// All-day when the DTSTART text has no 'T'; DTSTART is required here.
				boolean isDateOnly = !(event.getStartDate().getValue().contains("T"));

				//Added for duplicate checks
				if ((event.getUid() != null) && (event.getRecurrenceId() == null) && (recurrences.get(event.getUid()
						.getValue()) != null) &&
						recurrences.get(event.getUid().getValue()).contains(startDate.getTime())) {
					continue;
				}

				GregorianCalendar calendar_temp = new GregorianCalendar();
				calendar_temp.setTime(startDate);
				GregorianCalendar calendar_s = (GregorianCalendar) calendar_temp.clone();
				// Day numbers are taken in the default zone from the shifted start and end.
				startDays = calendar_s.get(java.util.Calendar.DAY_OF_YEAR);
				calendar_temp.setTime(endDate);

				GregorianCalendar calendar_e = (GregorianCalendar) calendar_temp.clone();
				endDays = calendar_e.get(java.util.Calendar.DAY_OF_YEAR);

				//the event runs over the end of the year
				if (endDays < startDays) {
					// Year wrap: start day 365 and end day 1 in a 365-day year gives end day 366,
					// so two slices; the start year's length decides.
					if (calendar_s.isLeapYear(calendar_s.get(java.util.Calendar.YEAR))) {
						endDays += 366;
					} else {
						endDays += 365;
					}
				}

				// An all-day DTEND names the day after the event, so an event on day 10 ending on
				// day 11 gives one slice.
				if (isDateOnly && (startDays != endDays)) {
					endDays--;
				}

				//store the duration of the event
				duration = String.valueOf(((calendar_e.getTimeInMillis() - calendar_s.getTimeInMillis()) /
						MILLISECONDS_PER_MINUTE));
				// duration is the occurrence length in minutes from shifted start to end: 09:00 to
				// 10:30 gives 5,400,000 / 60,000 = 90.
				String start = null;
				Date start_date = null;
				Date end_date = null;

				// loop over the range of dates adding **valid** dates
				GregorianCalendar calendar_temp1 = (GregorianCalendar) calendar_temp.clone();
				// One candidate slice per day from startDays to endDays.
				for (long i = startDays; i <= endDays; i++) {
					// All-day slices run from 04:00 to 20:00 local time each day. Timed slices
					// start at the real start on the first day and at 00:02 after that. They end
					// at 00:01 of the next day, except the last, which ends at the real end: 22:00
					// to 02:00 gives 22:00–00:01 and 00:02–02:00.
					if (isDateOnly) {
						if (i == startDays) {
							calendar_temp1.setTimeInMillis(calendar_s.getTimeInMillis());
						} else {
							calendar_temp1.add(GregorianCalendar.DATE, 1);
						}

						//All Day Event should start at 4:00 AM
						//and end at 8:00 PM. Irrespective of the time zone
						calendar_temp1.set(GregorianCalendar.HOUR_OF_DAY, 4);
						calendar_temp1.set(GregorianCalendar.MINUTE, 0);
						calendar_temp1.set(GregorianCalendar.SECOND, 0);

						//end day for all day event
						calendar_temp.setTimeInMillis(calendar_temp1.getTimeInMillis());
						calendar_temp.set(GregorianCalendar.HOUR_OF_DAY, 20);
						calendar_temp.set(GregorianCalendar.MINUTE, 0);
						calendar_temp.set(GregorianCalendar.SECOND, 0);

					} else {
						if (i == startDays) {
							calendar_temp1.setTimeInMillis(calendar_s.getTimeInMillis());
						} else {
							calendar_temp1.add(GregorianCalendar.DATE, 1);
							calendar_temp1.set(GregorianCalendar.HOUR_OF_DAY, 0);
							calendar_temp1.set(GregorianCalendar.MINUTE, 2);
							calendar_temp1.set(GregorianCalendar.SECOND, 0);
						}

						if (i == endDays) {
							calendar_temp.setTimeInMillis(calendar_e.getTimeInMillis());
						} else {
							calendar_temp.setTimeInMillis(calendar_temp1.getTimeInMillis());
							calendar_temp.add(GregorianCalendar.DATE, 1);
							calendar_temp.set(GregorianCalendar.HOUR_OF_DAY, 0);
							calendar_temp.set(GregorianCalendar.MINUTE, 1);
							calendar_temp.set(GregorianCalendar.SECOND, 0);
						}
					}

					start_date = calendar_temp1.getTime();
					end_date = calendar_temp.getTime();
					start = getDateFormat().format(start_date);
					getDateFormat().format(end_date);

					//Valid if the start date and end date are inside the period
					//valid if the end date - 2 mins is inside the period...

					calendar_temp.add(GregorianCalendar.MINUTE, -2);

					// The end minus two minutes must not pass _lastPeriod's end, and the start
					// must not precede its start; a slice ending at 00:01 is tested as 23:59, so a
					// window ending at midnight keeps it.
					Date test_end_date = calendar_temp.getTime();
					if (_lastPeriod == null ||
							((_lastPeriod.getStart() == null || !_lastPeriod.getStart().after(start_date)) &&
							(_lastPeriod.getEnd() == null || !_lastPeriod.getEnd().before(test_end_date)))) {

						documentSummary = new InternetCalendarDocumentSummary();
						//Set collection position
						String collectionPositionString = String.valueOf(collectionPosition);
						documentSummary.setPosition(new CollectionPosition(collectionPositionString));
						collectionPosition++;
						// The key joins position, UID, RECURRENCE-ID, SEQUENCE and unshifted start
						// millis under a fixed prefix, with the text "null" for missing parts.
						StringBuilder id = new StringBuilder("Notes://ICALENDAR_");
						id.append(collectionPositionString);
						id.append('&');
						id.append((event.getUid() == null) ? "null" : event.getUid().getValue());
						id.append('&');
						id.append((event.getRecurrenceId() == null) ? "null" : event.getRecurrenceId().getValue());
						id.append('&');
						id.append((event.getSequence() == null) ? "null" : event.getSequence().getValue());
						id.append('&');
						id.append(sDateFromFile.getTime());
						final String idString = id.toString();
						documentSummary.setDocumentKey(new IDocumentKey() {
							public String getUniqueId() {
								return idString;
							}
						});

						// The same values are stored as properties, which getContentAsString reads
						// back; "null" there means absent.
						documentSummary.setProperty("UID",
								(event.getUid() == null) ? "null" : event.getUid().getValue());
						documentSummary.setProperty("REC_ID",
								(event.getRecurrenceId() == null) ? "null" : event.getRecurrenceId().getValue());
						documentSummary
								.setProperty("SEQ_ID", (event.getSequence() == null) ? "null" : event.getSequence()
										.getValue());
						documentSummary.setProperty("DATE", String.valueOf(sDateFromFile.getTime()));
						documentSummary.setUrl("Notes://ICALENDAR");

						// add the column values
						initDocSummary(documentSummary);

						// STARTDATE$ uses the shared _DATE_FORMAT; a missing column only logs a
						// warning.
						if (!updateColumn(documentSummary, "STARTDATE$", start, null)) {
							_logger.log(Level.WARNING,
									Activator.getResourceString("str.fedcal.attributesnotfound"));
						}

						//Setup the display start date
						documentSummary.setDisplayStartDate(start_date);

						//Setup the display end date
						documentSummary.setDisplayEndDate(end_date);

						// All-day slices record a duration of 0.
						updateColumn(documentSummary, "DURATION$", (!isDateOnly) ? duration : "0",
								null);
						// if the event is a time based event then record the time column values
						if (!isDateOnly) {
							// Times come from the whole occurrence, not the slice, so every day of
							// a multi-day timed event shows the same start and end time.
							updateColumn(documentSummary, "STARTTIME$",
									getTimeString(calendar_s.getTime(), documentSummary, "STARTTIME$"),
									null);
							updateColumn(documentSummary, "ENDTIME$",
									getTimeString(calendar_e.getTime(), documentSummary, "ENDTIME$"),
									null);
						}

						updateColumn(documentSummary, "EVENTTYPE$", (isDateOnly) ? "1" : "9", null);
						// Title, then location, then the organizer for timed events only, each on
						// its own line.
						StringBuilder subject = new StringBuilder(title);
						if (location != null && !location.trim().equals("")) {
							subject.append('\n');
							subject.append(location);
						}
						if (!isDateOnly && author != null && !author.trim().equals("")) {
							subject.append('\n');
							subject.append(author);
							updateColumn(documentSummary, "CHAIR$", author, null);
						}

						updateColumn(documentSummary, "AGGREGATEDSUBJECT$", subject.toString(), null);
						updateColumn(documentSummary, "AGGREGATEDSUBJECT2$", subject.toString(), null);

						if (isDateOnly) {
							updateColumn(documentSummary, "APPOINTMENTTYPE$", "1", null);
						}

						updateColumn(documentSummary, "DASH$", (!isDateOnly) ? "-" : "", null);
						documentSummary.setUnread(false);
						documentSummary.setDBUrl(getSource().getUniqueId());

						// must generate all content before hand
						documentSummary.setContentAsString(getContentAsString(documentSummary));
						// The content is built for each slice at this point, and each build scans
						// the whole cached calendar again.
						documentSummaries.add(documentSummary);
					}
				}
			}
		}

		return documentSummaries;
	}

	/**
	 * Reads the TZID parameter only from a DTSTART or DTEND property; any other property name, or
	 * no TZID, yields null.
	 */
	public String getTimeZone(VEvent event, String property) {

		if (event == null || property == null)
			return null;

		Property p = event.getProperty(property);

		if (p == null)
			return null;

		Parameter parameter = null;

		if (p instanceof DtStart)
			parameter = ((DtStart) p).getParameter("TZID");
		else if (p instanceof DtEnd)
			parameter = ((DtEnd) p).getParameter("TZID");

		if (parameter == null)
			return null;

		return parameter.getValue();
	}

	/**
	 * Returns the instant at which the wall-clock text occurs in zone tzX, to whole seconds; the
	 * format-and-reparse in the default zone keeps that instant. An unknown TZID falls back to
	 * GMT, and parse errors are printed and give null.
	 */
	public Date convertToLocalTimeZone(String dtX, String tzX) {

		if (dtX == null || tzX == null)
			return null;
		//dt time in iCal time zone
		Date dt = null;
		try {
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			formatter.setTimeZone(TimeZone.getTimeZone(tzX));
			Date dt1 = formatter.parse(dtX);
			formatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
			dt = formatter.parse(formatter.format(dt1));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dt;
	}

	/**
	 * Returns true for any credentials without using them.
	 */
	public boolean doAuthentication(String username, String password) throws SecurityException {
		return true;
	}

	protected static DateFormat getDateFormat() {
		return _DATE_FORMAT;
	}

	protected Period getLastPeriod() {
		return _lastPeriod;
	}

	protected Period getPeriod() {
		return _period;
	}

	/**
	 * Finds the cached event whose UID, RECURRENCE-ID and SEQUENCE match the summary's properties
	 * (both absent counts as a match) and whose occurrence start equals DATE exactly. It then
	 * outputs a one-event calendar holding that occurrence and all VTIMEZONEs, and returns "" when
	 * nothing matches or output fails. It needs _calendar to be set.
	 */
	private String getContentAsString(InternetCalendarDocumentSummary documentSummary) {
		String uid = documentSummary.getProperty("UID");
		String recurrenceId = (documentSummary.getProperty("REC_ID").equals("null")) ? null : documentSummary
				.getProperty("REC_ID");
		String sequence = (documentSummary.getProperty("SEQ_ID").equals("null")) ? null : documentSummary
				.getProperty("SEQ_ID");
		long startDate = Long.parseLong(documentSummary.getProperty("DATE"));

		ComponentList timezoneComponents = _calendar.getComponents(Component.VTIMEZONE);
		VEvent foundEvent = null;
		Period foundPeriod = null;
		for (Object eventObject : _calendar.getComponents(Component.VEVENT)) {
			VEvent event = (VEvent) eventObject;
			if ((event.getUid() != null) && uid.equals(event.getUid().getValue()) &&
					((recurrenceId == null && event.getRecurrenceId() == null) || (event.getRecurrenceId() != null && event
							.getRecurrenceId()
							.getValue()
							.equals(recurrenceId))) &&
					((sequence == null && event.getSequence() == null) || (event.getSequence() != null && event
							.getSequence()
							.getValue()
							.equals(sequence)))) {
				PeriodList periods = event.calculateRecurrenceSet(_period);
				for (Object periodObject : periods) {
					Period period = (Period) periodObject;
					// Exact millisecond match with the unshifted start that mapToDocumentSummaries
					// stored; both come from the same expansion over _period.
					if (period.getStart().getTime() == startDate) {
						foundEvent = event;
						foundPeriod = period;
						break;
					}
				}
				if (foundEvent != null) {
					break;
				}
			}
		}

		if (foundEvent != null) {
			try {
				// The copy is edited so the cached event stays intact; the properties to remove
				// are looked up on the original, which removes recurrence data so the copy
				// describes one occurrence.
				VEvent eventCopy = (VEvent) foundEvent.copy();
				// The event is reduced to the data of the single occurrence
				eventCopy.getProperties().remove(foundEvent.getRecurrenceId());
				eventCopy.getProperties().remove(foundEvent.getProperty("RRULE"));
				eventCopy.getProperties().remove(foundEvent.getProperty("RDATE"));

				//If the Ical file has timezone then the timezone handling by Notes will be proper.
				DtStart dtsd = foundEvent.getStartDate();
				//No timezone is defined into the Ical file.
				if ((timezoneComponents == null) || (timezoneComponents.size() == 0) ||
						(timezoneComponents.isEmpty())) {
					//create Start date in the local timezone.
					DateTime iLocalDt = null;
					// Same shift as in mapToDocumentSummaries, used only when the feed has no
					// VTIMEZONE.
					if ((foundEvent.getStartDate() != null) && (getTimeZone(foundEvent, "DTSTART") != null)) {
						Date localDt = convertToLocalTimeZone(
								foundEvent.getStartDate().getValue(),
								getTimeZone(foundEvent, "DTSTART"));
						iLocalDt = new DateTime(foundPeriod.getStart().getTime() + localDt.getTime()
								- foundEvent.getStartDate().getDate().getTime());
					}
					if (iLocalDt != null) {
						dtsd = new DtStart(iLocalDt);
					}
				}
				boolean isEndDateExisted = false;
				boolean isDurationExisted = false;
				eventCopy.getProperties().remove(foundEvent.getStartDate());
				if (eventCopy.getProperty("DTEND") != null) {
					eventCopy.getProperties().remove(foundEvent.getEndDate());
					isEndDateExisted = true;
				}
				if (eventCopy.getProperty("DURATION") != null) {
					eventCopy.getProperties().remove(foundEvent.getDuration());
					isDurationExisted = true;
				}
				// All-day events get a VALUE=DATE DTSTART for the occurrence's local day, plus
				// either a DTEND for its end day or a DURATION. Timed events get the shifted
				// DTSTART plus the occurrence's DURATION, so a 90-minute occurrence gets PT1H30M
				// and never a DTEND.
				if (!(foundEvent.getStartDate().getValue().contains("T"))) {
					//Construct a DTSTART and DTEND with VALUE=DATE
					ParameterList valueParameterList = new ParameterList();
					valueParameterList.add(Value.DATE);
					GregorianCalendar c = new GregorianCalendar();
					c.setTime(foundPeriod.getStart());
					c.set(GregorianCalendar.HOUR_OF_DAY, 0);
					c.set(GregorianCalendar.MINUTE, 0);
					c.set(GregorianCalendar.SECOND, 0);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String dtX = sdf.format(c.getTime());
					eventCopy.getProperties().add(new DtStart(valueParameterList, dtX));

					if (isEndDateExisted) {
						GregorianCalendar ce = new GregorianCalendar();
						ce.setTime(foundPeriod.getEnd());
						ce.set(GregorianCalendar.HOUR_OF_DAY, 0);
						ce.set(GregorianCalendar.MINUTE, 0);
						ce.set(GregorianCalendar.SECOND, 0);
						dtX = sdf.format(ce.getTime());
						eventCopy.getProperties().add(new DtEnd(valueParameterList, dtX));
					} else if (isDurationExisted) {
						eventCopy.getProperties().add(new Duration(foundPeriod.getDuration()));
					}
				} else {
					eventCopy.getProperties().add(dtsd);
					eventCopy.getProperties().add(new Duration(foundPeriod.getDuration()));
				}
				// A missing DTSTAMP is added with the current time, and the stamp is then forced
				// to UTC.
				if (eventCopy.getDateStamp() == null)
					eventCopy.getProperties().add(new DtStamp(new DateTime(System.currentTimeMillis())));
				eventCopy.getDateStamp().setUtc(true);
				Calendar calendar = new Calendar();
				// Feed-level properties are copied; X-LOTUS-CHARSET is then replaced, not
				// duplicated, and a default PRODID is added only when absent.
				calendar.getProperties().addAll(_calendar.getProperties());
				// The x-header X-LOTUS-CHARSET must be UTF-8, as code produces 
				// unicode, in other case Notes do not render the content
				Property notesCharsetProperty = calendar.getProperty("X-LOTUS-CHARSET");
				if (notesCharsetProperty != null) {
					calendar.getProperties().remove(notesCharsetProperty);
				}
				Property notesUnicodeProperty = PropertyFactoryImpl.getInstance().createProperty(
						"X-LOTUS-CHARSET");
				notesUnicodeProperty.setValue("UTF-8");
				calendar.getProperties().add(notesUnicodeProperty);
				Property prodid = calendar.getProperty("PRODID");
				if (prodid == null) {
					calendar.getProperties().add(new ProdId());
				}
				if (timezoneComponents != null) {
					calendar.getComponents().addAll(timezoneComponents);
				}
				calendar.getComponents().add(eventCopy);
				CalendarOutputter outputter = new CalendarOutputter();
				Writer writer = new StringWriter();
				outputter.output(calendar, writer);
				return writer.toString();
			} catch (ParseException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			} catch (IOException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			} catch (URISyntaxException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			} catch (ValidationException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		return "";
	}

	/**
	 * Returns the live cache object itself, which later fetches may replace or change in place.
	 */
	public Calendar getCalendar() {
		return _calendar;
	}

}
