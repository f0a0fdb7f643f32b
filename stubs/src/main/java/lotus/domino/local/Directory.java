// Stand-in for the document database API: the user directory: Person documents of names.nsf in the data directory.
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

public class Directory implements lotus.domino.Directory {
	private static final String[] MAIL_ITEMS = { "MailServer", "MailDomain", "MailSystem", "MailFile", "ShortName",
			"FullName", "MailAddress", "InternetAddress" };

	private final Session session;

	Directory(Session session) {
		this.session = session;
	}

	/**
	 * Mail data of a person: mail server, domain, system, file, short name, full name, forwarding
	 * address, internet address; one empty string when the person is not found.
	 */
	public Vector getMailInfo(String userName) throws NotesException {
		Vector<String> v = new Vector<String>();
		DbStore names = DbStore.open("names.nsf");
		Name user = new Name(userName);
		if (names != null) {
			for (NoteData n : names.notes()) {
				if (!n.text("Form").equalsIgnoreCase("Person")) {
					continue;
				}
				NoteData.ItemData full = n.get("FullName");
				boolean hit = false;
				for (int i = 0; full != null && i < full.values.size() && !hit; i++) {
					hit = user.matches(String.valueOf(full.values.get(i)));
				}
				if (hit) {
					for (String item : MAIL_ITEMS) {
						v.add(n.text(item));
					}
					return v;
				}
			}
		}
		v.add("");
		return v;
	}

	public void recycle() {
		// nothing held
	}
}
