// Stand-in for the document database API: a form (a design note named by $TITLE).
package lotus.domino.local;

public class Form implements lotus.domino.Form {
	private final NoteData note;

	Form(NoteData note) {
		this.note = note;
	}

	public String getName() {
		return note.text("$TITLE").split("\\|")[0].trim();
	}

	public void recycle() {
		// nothing held
	}
}
