// Stand-in for the document database API: creates the session of the local user.
package lotus.domino;

public class NotesFactory {
	private NotesFactory() {
	}

	/** A session for the local user: notes.ini "UserName" in the data directory, else the system user. */
	public static Session createSession() throws NotesException {
		String user = lotus.domino.local.Session.environment("UserName");
		return new lotus.domino.local.Session(user.length() > 0 ? user : System.getProperty("user.name"), false);
	}
}
