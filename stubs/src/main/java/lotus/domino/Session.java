// Stand-in for the document database API: a user's session: opens databases and creates date-times, names, streams; evaluates formulas.
package lotus.domino;

import java.util.Date;
import java.util.Vector;

/**
 * Unlike the real Session interface, createDateTime takes only a Date here, and getDbDirectory is
 * absent.
 */
public interface Session extends Base {
	Database getDatabase(String server, String path) throws NotesException;
	Database getCurrentDatabase() throws NotesException;
	DateTime createDateTime(Date date) throws NotesException;
	DateRange createDateRange() throws NotesException;
	DateRange createDateRange(Date start, Date end) throws NotesException;
	Name createName(String name) throws NotesException;
	Stream createStream() throws NotesException;
	Vector evaluate(String formula) throws NotesException;
	Vector evaluate(String formula, Document doc) throws NotesException;
	Directory getDirectory() throws NotesException;
	String getUserName() throws NotesException;
	String getEffectiveUserName() throws NotesException;
	String getServerName() throws NotesException;
	String getEnvironmentString(String name, boolean system) throws NotesException;
	International getInternational() throws NotesException;
	boolean isConvertMime() throws NotesException;
	void setConvertMIME(boolean convert) throws NotesException;
	boolean isRestricted() throws NotesException;
}
