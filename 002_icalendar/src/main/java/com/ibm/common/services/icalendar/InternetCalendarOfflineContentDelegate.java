/*
 * Turns iCalendar events into Notes calendar documents for offline display. getDocuments fetches
 * the events through an InternetCalendarExternalContentDelegate and keeps that delegate and its
 * parsed calendar in fields. mapToDocuments then opens the database, and createDocuments writes
 * one document per calendar day touched by each occurrence. createDocuments reads both fields, so
 * it only works after getDocuments has set them. A managed setting read by saveOffline chooses the
 * form name and whether a calendarDateTime item is added.
 */
package com.ibm.common.services.icalendar;

import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.ServiceException;
import com.ibm.rcp.csiviews.providers.AbstractOfflineContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class InternetCalendarOfflineContentDelegate extends AbstractOfflineContentDelegate {

	private static final Logger _logger = Logger.getLogger(InternetCalendarOfflineContentDelegate.class.getName());
	
	/**
	 * Parsed calendar captured from the delegate in getDocuments; createDocuments reads its
	 * VTIMEZONE components and would fail if it were still null.
	 */
	private Calendar _calendar = null;
	
	private static final long MILLISECONDS_PER_MINUTE = 60000;

	private static final String OFFLINEAPPOINTMENTFORMNAME = "OfflineAppointment";
	private static final String APPOINTMENTFORMNAME = "Appointment"; //$NON-NLS-1$
	
	/**
	 * Returns the Appointment form when the offline-save setting is 0 and OfflineAppointment for
	 * any other value, so every document follows the same managed setting.
	 */
	private String getFormName() {		
		if(this.saveOffline() == 0){
			return (APPOINTMENTFORMNAME);
		}
		else{
			return OFFLINEAPPOINTMENTFORMNAME;	
		}
	}
	
	/**
	 * Delegate supplying the events, the recurrence window, the last-period filter and the time
	 * zone helpers; set in getDocuments and used throughout createDocuments.
	 */
	private InternetCalendarExternalContentDelegate _delegate = null;
	
	/**
	 * Returns null when any argument other than the server and file names is null, when the
	 * delegate is of another type, or when fetching fails or yields nothing; otherwise it returns
	 * the mapped documents.
	 */
	@Override
	public List getDocuments(Object session, String serverName, String dbFileName, 
			BaseDocumentListingProfile profile, IExternalRuntimeDocumentStore dataSource,
			IExternalContentDelegate delegate) {
		
		if(delegate == null || profile == null || dataSource == null || session == null){
			return null;
		}
		this.setParam(session, serverName, dbFileName, profile, dataSource);
		
		List list = null;
		if(delegate instanceof InternetCalendarExternalContentDelegate ){

			_delegate= (InternetCalendarExternalContentDelegate) delegate;
			
			try {
				//Request from offline get external content
				_logger.log(Level.FINEST, "Auto Refresh ICAL - Sending request to get offline content");
				
				// The data source is flagged as an offline request before fetching, and the
				// calendar is read only after the fetch has produced it.
				dataSource.setOfflineRequest(true);
				list = _delegate.getExternalDocuments(dataSource, profile, true);
				_calendar=_delegate.getCalendar();
				
			} catch (SecurityException e) {
				// Failures are printed and leave list null, which makes the method return null
				// below.
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		if(list == null || list.isEmpty()){
			return null;
		}
		else{
			return this.mapToDocuments(profile, list);
		}
	}
	
	
	/**
	 * Maps external calendar events to Notes documents.
	 */
	private List mapToDocuments(BaseDocumentListingProfile profile, List externalDocumentList) {
		
		// Returns null on missing input or when the database cannot be opened, so callers see null
		// rather than an empty list in those cases.
		if(profile == null || externalDocumentList == null || externalDocumentList.isEmpty()){
			return null;
		}
		
		if(!openDatabase()){
			return null;
		}

		return createDocuments(externalDocumentList);
	}
	
	/**
	 * Creates one Notes document per day of every occurrence of the given events.
	 */
	private List createDocuments(List externalDocumentList){
		
		List<Document> documents = new ArrayList<Document>();
		
		// Only the first element's type is checked; a list whose first entry is not a VEvent
		// yields an empty list instead of null.
		if(!externalDocumentList.isEmpty() && !(externalDocumentList.get(0) instanceof VEvent)){
			
			_logger.log(Level.SEVERE, "Attempted to call mapToDocumentSummaries using an externalDocumentList that does not contain CalendarEventEntries.");
			return documents;
		}
		
		java.util.List<VEvent> events = externalDocumentList;	
		// Maps each UID to the start times, in milliseconds, of instances that carry a
		// RECURRENCE-ID, that is, overrides of single occurrences of a recurring series.
		Map<String, Set<Long>> recurrences = new HashMap<String, Set<Long>>();

		for (VEvent event : events) {;
			if (event.getRecurrenceId() != null) {
					if (!recurrences.containsKey(event.getUid().getValue())) {
						recurrences.put(event.getUid().getValue(), new HashSet<Long>());
					}
					Set<Long> recurrenceSet = recurrences.get(event.getUid().getValue());
					recurrenceSet.add(event.getRecurrenceId().getDate().getTime());
			}
		}
		
		//Handle Timezones
		ComponentList timezoneComponents = _calendar.getComponents(Component.VTIMEZONE);
		// One time zone value from createTimezone is written to both the start and end time zone
		// items of every document.
		String timezoneX = createTimezone();
		
		Document document = null;

		for (VEvent event : events) {
			String title;
			if (event.getSummary() != null) {
				title = event.getSummary().getValue();
			} else {
				//Summary is optional but all entries need to have a subject so it is set to be empty
				title = ""; //$NON-NLS-1$
			}
			String location;
			if (event.getLocation() != null) {
				location = event.getLocation().getValue();
			} else {
				location = null;
			}
			String author;
			if (event.getOrganizer() != null) {
				author = event.getOrganizer().getValue();
			} else {
				author = " "; //$NON-NLS-1$
			}
			// Expands the event, including its recurrence rules, into the concrete periods that
			// fall inside the delegate's period.
			PeriodList periods = event.calculateRecurrenceSet(_delegate.getPeriod());
			for (Object periodObj : periods) {
				Period period = (Period)periodObj;
				
				//For timezone purposes keep dates as type Date
				Date updateDate = null;
				// The Updated item uses LAST-MODIFIED, falling back to DTSTAMP, then to the
				// current time when neither is present.
				if (event.getLastModified() != null) {
					updateDate = event.getLastModified().getDateTime();
				} else if (event.getDateStamp() != null) {
					updateDate = event.getDateStamp().getDateTime();
				} else {
					updateDate = new DateTime(System.currentTimeMillis());
				}
				
				//Without VTIMEZONE components, convert start and end to the local time zone
				Date startDate = period.getStart();
				// When the calendar has no VTIMEZONE components, start and end are converted to
				// local time using the zone the delegate finds on DTSTART and DTEND; with such
				// components the period values are used as given.
				if((timezoneComponents == null) || timezoneComponents.isEmpty() || timezoneComponents.size() == 0){
					if(event.getStartDate() != null && _delegate.getTimeZone(event, "DTSTART") != null){
						startDate = _delegate.convertToLocalTimeZone(period.getStart().toString(), _delegate.getTimeZone(event, "DTSTART"));
					}
				}
				
				Date endDate = period.getEnd();
				if((timezoneComponents == null) || timezoneComponents.isEmpty() || timezoneComponents.size() == 0){
					if(event.getEndDate() != null && _delegate.getTimeZone(event, "DTEND") != null){
						endDate = _delegate.convertToLocalTimeZone(period.getEnd().toString(), _delegate.getTimeZone(event, "DTEND"));
					}
				}
				
				// A DTSTART value without a T has no time part, so the event is treated as
				// all-day.
				boolean isDateOnly = !event.getStartDate().getValue().contains("T");

				// Skip occurrences of a recurring event that are overridden by a separate
				// instance with a matching RECURRENCE-ID, so they don't show up twice.
				if (event.getUid() != null && event.getRecurrenceId() == null) {
					// Compares against the possibly converted startDate, so an override suppresses
					// only the master occurrence whose computed start equals its RECURRENCE-ID
					// time exactly.
					if((recurrences.get(event.getUid().getValue()) != null) && recurrences.get(event.getUid().getValue()).contains(startDate.getTime()) ) {
						continue;
					}
				}

	            GregorianCalendar calendar_temp = new GregorianCalendar();
	            
	            calendar_temp.setTime(startDate);
	            GregorianCalendar calendar_s = (GregorianCalendar ) calendar_temp.clone();
	            long startDays = calendar_s.get(java.util.Calendar.DAY_OF_YEAR);
	            
	            calendar_temp.setTime(endDate);
				GregorianCalendar calendar_e = (GregorianCalendar ) calendar_temp.clone();
				int  endDays = calendar_e.get(java.util.Calendar.DAY_OF_YEAR);
				// DAY_OF_YEAR restarts in January, so an end in the next year gets the start
				// year's length added: a start on 31 Dec (day 365 in a common year) and an end on
				// 1 Jan (day 1) become 365 and 366, two days.
				if (endDays < startDays) {
					if (calendar_s.isLeapYear(calendar_s.get(java.util.Calendar.YEAR)))
						endDays = endDays + 366;
					else
						endDays = endDays + 365;
				}
				
				// All-day ends are exclusive: a one-day event running from day 10 to day 11
				// becomes endDays 10 and gives one document, while a same-day span keeps its
				// single day.
				if(isDateOnly && startDays != endDays){
					//Date Only Events are non-inclusive of the end date
					endDays--;
				}
				

				String days = String.valueOf((calendar_e.getTimeInMillis()- calendar_s.getTimeInMillis())/MILLISECONDS_PER_MINUTE);
	            			
					
				Date start_date = null;
				Date end_date = null;
				GregorianCalendar calendar_temp1 = (GregorianCalendar)calendar_temp.clone();
					
				// One document per calendar day from startDays to endDays inclusive;
				// calendar_temp1 holds each day's start and calendar_temp its end.
				for (long i=startDays; i<=endDays ; i++){

					if (isDateOnly)	
					{
						// All-day slices run from 04:00 to 20:00 on each day, stepping
						// calendar_temp1 forward one day after the first.
						if(i == startDays){
							calendar_temp1.setTimeInMillis(calendar_s.getTimeInMillis());
						}
						else{
							calendar_temp1.add(java.util.Calendar.DAY_OF_MONTH, 1);
						}
						
						calendar_temp1.set(java.util.Calendar.HOUR_OF_DAY, 4); //Calendar 4am start	
						calendar_temp1.set(java.util.Calendar.MINUTE, 0);
						calendar_temp1.set(java.util.Calendar.SECOND, 0);
						
						calendar_temp.setTimeInMillis(calendar_temp1.getTimeInMillis());
						calendar_temp.set(java.util.Calendar.HOUR_OF_DAY, 20); //Calendar 8pm end	
						calendar_temp.set(java.util.Calendar.MINUTE, 0);
						calendar_temp.set(java.util.Calendar.SECOND, 0);
					}
					else
					{
		
						// In timed slices the first starts at the real start and later ones at
						// 00:02 of their day; the last ends at the real end and earlier ones at
						// 00:01 of the next day. For example, 22:00 on day 10 to 03:00 on day 11
						// gives 22:00 to 00:01 and 00:02 to 03:00.
						if(i == startDays){
							calendar_temp1.setTimeInMillis(calendar_s.getTimeInMillis());
						}
						else{
							calendar_temp1.add(java.util.Calendar.DAY_OF_MONTH, 1);
							calendar_temp1.set(java.util.Calendar.HOUR_OF_DAY, 0);	
							calendar_temp1.set(java.util.Calendar.MINUTE, 2);
							calendar_temp1.set(java.util.Calendar.SECOND, 0);	//Set seconds to zero

						}
						if(i == endDays){
							calendar_temp.setTimeInMillis(calendar_e.getTimeInMillis());
						}
						else{
							calendar_temp.setTimeInMillis(calendar_temp1.getTimeInMillis());
							calendar_temp.add(java.util.Calendar.DAY_OF_MONTH, 1);
							calendar_temp.set(java.util.Calendar.HOUR_OF_DAY, 0);	
							calendar_temp.set(java.util.Calendar.MINUTE, 1);
							calendar_temp.set(java.util.Calendar.SECOND, 0);
		
						}
					}
					start_date = calendar_temp1.getTime();
					end_date = calendar_temp.getTime();
					
					InternetCalendarExternalContentDelegate.getDateFormat().format(start_date);
					InternetCalendarExternalContentDelegate.getDateFormat().format(end_date);

					// Moving the end back two minutes gives slack, so a slice ending at 00:01
					// tests as 23:59 and still fits a filter period that ends at midnight.
					calendar_temp.add(java.util.Calendar.MINUTE, -2);
					Date test_end_date = calendar_temp.getTime();

					// With a last period present, the slice is skipped when it starts before that
					// period's start or its shifted end passes that period's end; with none, every
					// slice is kept.
					if(_delegate.getLastPeriod() != null && (_delegate.getLastPeriod().getStart() != null && _delegate.getLastPeriod().getStart().after(start_date) ||
							(_delegate.getLastPeriod().getEnd() != null && _delegate.getLastPeriod().getEnd().before(test_end_date))))
					{
					}else
					{					
						try {							
							// Each slice becomes a new document in the database opened by
							// mapToDocuments; the date and time items are created empty, given
							// their value, and marked as summary items.
							document =  getDatabase().createDocument();							
							
							//startDate and endDate are only date or date/time
							Item startDateItem = document.replaceItemValue("StartDate", null);  //$NON-NLS-1$
							startDateItem.setDateTimeValue(createDateOnly(start_date));   //$NON-NLS-1$
							startDateItem.setSummary(true);
							
							//startTime and endTime are only time
							Item startTimeItem = document.replaceItemValue("StartTime", null); 			 //$NON-NLS-1$
							startTimeItem.setDateTimeValue(createTimeOnly(start_date));   //$NON-NLS-1$
							startTimeItem.setSummary(true);
							
							Item startTimeZoneItem = document.replaceItemValue("StartTimeZone", null); 			 //$NON-NLS-1$
							startTimeZoneItem.setValueString(timezoneX);
							startTimeZoneItem.setSummary(true);
							
							Item endDateItem = document.replaceItemValue("EndDate", null); 			 //$NON-NLS-1$
							endDateItem.setDateTimeValue(createDateOnly(end_date));   //$NON-NLS-1$
							endDateItem.setSummary(true);
							
							Item endTimeItem = document.replaceItemValue("EndTime", null); 			 //$NON-NLS-1$
							endTimeItem.setDateTimeValue(createTimeOnly(end_date));   //$NON-NLS-1$
							endTimeItem.setSummary(true);
							

							Item endTimeZoneItem = document.replaceItemValue("EndTimeZone", null); 			 //$NON-NLS-1$
							endTimeZoneItem.setValueString(timezoneX);
							endTimeZoneItem.setSummary(true);		
							
							document.replaceItemValue("Notes", "");

							document.replaceItemValue("Subject", title); 		 //$NON-NLS-1$
							document.replaceItemValue("From", author); 		 //$NON-NLS-1$
							document.replaceItemValue("Chair", author); 		 //$NON-NLS-1$

							document.replaceItemValue("Location", location); 			 //$NON-NLS-1$
							
							//If all day event mark it as such
							if(isDateOnly){
								// AppointmentType 1 with orgTable A0 marks an all-day entry; timed
								// entries get 0 and C0.
								document.replaceItemValue("AppointmentType", String.valueOf(1)); 		 //$NON-NLS-1$
								document.replaceItemValue("orgTable", "A0");
							}
							else{
								document.replaceItemValue("AppointmentType", String.valueOf(0)); 		 //$NON-NLS-1$
								document.replaceItemValue("orgTable", "C0");
								
							}
							
								
							if(event.getDescription() != null){
								document.replaceItemValue("Body", event.getDescription().getValue());
							}
							document.replaceItemValue("Form", getFormName()); 			 //$NON-NLS-1$

							document.replaceItemValue("SourceName", getDataSource().getKey());
							document.replaceItemValue("$UserData", getDataSource().getKey()); 		 //$NON-NLS-1$

							Item updatedItem = document.replaceItemValue("Updated", null); //$NON-NLS-1$
							updatedItem.setDateTimeValue(createDateTime(updateDate)); 
							updatedItem.setSummary(true);

							// ApptUNID joins, with &, the UID, the RECURRENCE-ID and SEQUENCE (or
							// the text null when absent) and the occurrence start in milliseconds,
							// so each occurrence gets its own id while all day slices of one
							// occurrence share it.
							StringBuilder id = new StringBuilder();
							id.append("Notes://ICALENDAR_"); //$NON-NLS-1$
							id.append('&');
							id.append(event.getUid().getValue());
							id.append('&');
							id.append(event.getRecurrenceId() == null ? "null" : event.getRecurrenceId().getValue()); //$NON-NLS-1$
							id.append('&');
							id.append(event.getSequence() == null ? "null": event.getSequence().getValue()); //$NON-NLS-1$
							id.append('&');
							id.append(startDate.getTime());
							document.replaceItemValue("ApptUNID", id.toString());//Uses the UID and time to distinguish all occurrences of a recurring event //$NON-NLS-1$
							
							Item startDateTimeItem = document.replaceItemValue("StartDateTime", null);
							startDateTimeItem.setDateTimeValue(createDateTime(start_date)); //Accomodates events that span days
							startDateTimeItem.setSummary(true);
							
							Item endDateTimeItem = document.replaceItemValue("EndDateTime", null);
							endDateTimeItem.setDateTimeValue(createDateTime(end_date)); //Accomodates events that span days
							endDateTimeItem.setSummary(true);
							
							// calendarDateTime is written only when the offline-save setting is 0,
							// matching the Appointment form choice.
							if(saveOffline() == 0){
								Item calendarDateTimeItem = document.replaceItemValue("calendarDateTime", null); //$NON-NLS-1$
								calendarDateTimeItem.setDateTimeValue(createDateTime(start_date)); 
								calendarDateTimeItem.setSummary(true);
							}
							
							document.replaceItemValue("IsBroadcast", "0"); 						
							document.replaceItemValue("$PublicAccess", "1");   // $NON-NLS-1$
							document.replaceItemValue("Principal", author);
										
							Vector v = new Vector();
							v.add("D");
							v.add("S"); //$NON-NLS-1$
							v.add("A"); 		
							document.replaceItemValue("ExcludeFromView", v); //$NON-NLS-1$
							
							documents.add(document);
						} catch (NotesException e) {
							// A Notes failure drops just this slice; a document is added to the
							// result only after all its items are set.
							e.printStackTrace();
						}
					}
				}//for loop
			}//for loop
		}
		
		return documents;
		
	}
	
	
	
	/**
	 * Reads the integer SaveOfflineToCalendarView from the managed com.ibm.notes.desktopsets node;
	 * a missing node or key gives 0, so the initial 1 is always replaced.
	 */
	private int saveOffline(){
		final String SAVE_OFFLINE_PREF = "SaveOfflineToCalendarView";

		IEclipsePreferences desktopPrefs = (new ManagedSettingsScope()).getNode("com.ibm.notes.desktopsets");
		int saveOffline = 1;
		if(desktopPrefs==null)
			saveOffline = 0;
		else
			saveOffline = desktopPrefs.getInt(SAVE_OFFLINE_PREF, 0);
		return saveOffline;
	}
}
