/*
 * Document summary for an external calendar entry that also carries an event id string through a
 * plain setter and getter.
 */
package com.ibm.common.services.icalendar;

import com.ibm.rcp.csiviews.providers.ExternalDocumentSummary;

public class InternetCalendarDocumentSummary extends ExternalDocumentSummary {

	private String _eventId;
	
	public InternetCalendarDocumentSummary() {
		super();
	}
	
	public void setEventId(String eventId){
		_eventId=eventId;
	}
	
	public String getEventId(){
		return _eventId;
	}

}
