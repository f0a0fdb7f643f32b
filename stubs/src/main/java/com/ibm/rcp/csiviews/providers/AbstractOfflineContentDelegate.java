// Stand-in for the desktop client platform's CSI views: base of writers copying an outside source's documents into a local database for offline use.
package com.ibm.rcp.csiviews.providers;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.ibm.csi.types.BaseDocumentListingProfile;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Session;

public abstract class AbstractOfflineContentDelegate {
	private Session session;
	private String serverName;
	private String dbFileName;
	private IExternalRuntimeDocumentStore dataSource;
	private Database database;

	public abstract List getDocuments(Object session, String serverName, String dbFileName,
			BaseDocumentListingProfile profile, IExternalRuntimeDocumentStore dataSource,
			IExternalContentDelegate delegate);

	protected void setParam(Object session, String serverName, String dbFileName,
			BaseDocumentListingProfile profile, IExternalRuntimeDocumentStore dataSource) {
		this.session = (Session)session;
		this.serverName = serverName;
		this.dbFileName = dbFileName;
		this.dataSource = dataSource;
	}

	protected IExternalRuntimeDocumentStore getDataSource() {
		return dataSource;
	}

	protected boolean openDatabase() {
		try {
			database = session.getDatabase(serverName, dbFileName);
			return database != null && (database.isOpen() || database.open());
		} catch (NotesException e) {
			return false;
		}
	}

	protected Database getDatabase() {
		return database;
	}

	/* The local time zone, written in the event's time zone items. */
	protected String createTimezone() {
		return TimeZone.getDefault().getID();
	}

	protected DateTime createDateTime(Date date) throws NotesException {
		return session.createDateTime(date);
	}

	protected DateTime createDateOnly(Date date) throws NotesException {
		DateTime dt = session.createDateTime(date);
		dt.setAnyTime();
		return dt;
	}

	protected DateTime createTimeOnly(Date date) throws NotesException {
		DateTime dt = session.createDateTime(date);
		dt.setAnyDate();
		return dt;
	}
}
