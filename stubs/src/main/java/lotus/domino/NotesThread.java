// Stand-in for the document database API: per-thread setup, which the in-memory database does not need.
package lotus.domino;

public class NotesThread {
	private NotesThread() {
	}

	public static void sinitThread() {
		// no native thread state to set up
	}

	public static void stermThread() {
		// no native thread state to release
	}
}
