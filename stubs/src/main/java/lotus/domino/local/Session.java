// Stand-in for the document database API: a session of one user over the databases in the data directory.
package lotus.domino.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import lotus.domino.NotesException;

public class Session implements lotus.domino.Session {
	private final String userName;
	private boolean restricted;
	private boolean convertMime = true;
	private Database current;

	public Session(String userName, boolean restricted) {
		this.userName = userName == null || userName.length() == 0 ? "Anonymous" : userName;
		this.restricted = restricted;
	}

	/** A notes.ini variable: read from notes.ini in the data directory; "Directory" is the data directory. */
	public static String environment(String name) {
		if ("Directory".equalsIgnoreCase(name)) {
			return DbStore.dataDir().getAbsolutePath();
		}
		File ini = new File(DbStore.dataDir(), "notes.ini");
		if (!ini.isFile()) {
			return "";
		}
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(ini);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
		for (String k : p.stringPropertyNames()) {
			if (k.equalsIgnoreCase(name)) {
				return p.getProperty(k).trim();
			}
		}
		return "";
	}

	public void setCurrentDatabase(Database db) {
		this.current = db;
	}

	public lotus.domino.Database getDatabase(String server, String path) throws NotesException {
		return new Database(this, server, path);
	}

	public lotus.domino.Database getCurrentDatabase() {
		return current;
	}

	public lotus.domino.DateTime createDateTime(Date date) {
		return new DateTime(date);
	}

	public lotus.domino.DateRange createDateRange() {
		return new DateRange(null, null);
	}

	public lotus.domino.DateRange createDateRange(Date start, Date end) {
		return new DateRange(new DateTime(start), new DateTime(end));
	}

	public lotus.domino.Name createName(String name) {
		return new Name(name);
	}

	public lotus.domino.Stream createStream() {
		return new Stream();
	}

	public Vector evaluate(String formula) throws NotesException {
		return new Formula(this, null).evaluate(formula);
	}

	public Vector evaluate(String formula, lotus.domino.Document doc) throws NotesException {
		return new Formula(this, (Document) doc).evaluate(formula);
	}

	public lotus.domino.Directory getDirectory() {
		return new Directory(this);
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Always the session's own user name here, while Domino can report another effective name, as
	 * for an agent that runs on behalf of someone else.
	 */
	public String getEffectiveUserName() {
		return userName;
	}

	public String getServerName() {
		return environment("ServerName");
	}

	public String getEnvironmentString(String name, boolean system) {
		return environment(system ? name : "$" + name);
	}

	public lotus.domino.International getInternational() {
		return new lotus.domino.International() {
			// Taken from the JVM's default locale here, not from the Notes international settings
			// that Domino uses.
			public String getDecimalSep() {
				return String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());
			}
			public void recycle() {
				// nothing held
			}
		};
	}

	public boolean isConvertMime() {
		return convertMime;
	}

	public void setConvertMIME(boolean convert) {
		this.convertMime = convert;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void recycle() {
		// nothing held
	}
}
