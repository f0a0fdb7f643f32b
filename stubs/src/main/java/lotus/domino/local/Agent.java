// Stand-in for the document database API: an agent: a Java class stored in its design note, run on request.
package lotus.domino.local;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import lotus.domino.AgentLoader;
import lotus.domino.NotesException;

/**
 * The agent note (class 512, $TITLE its name) names its class in $JavaClass and holds class files in
 * items "$Class:<binary name>". The class is a Runnable; a constructor (Session, Document) receives
 * the session and the context document.
 */
public class Agent implements lotus.domino.Agent {
	private final Database db;
	private final NoteData note;

	Agent(Database db, NoteData note) {
		this.db = db;
		this.note = note;
	}

	public void run() throws NotesException {
		runWithDocumentContext(null);
	}

	public void run(String noteId) throws NotesException {
		runWithDocumentContext(null, noteId);
	}

	/** The server is this process: runs the agent here; 0 on success. */
	public int runOnServer() throws NotesException {
		run();
		return 0;
	}

	public int runOnServer(String noteId) throws NotesException {
		run(noteId);
		return 0;
	}

	public void runWithDocumentContext(lotus.domino.Document doc, String noteId) throws NotesException {
		runWithDocumentContext(noteId == null || noteId.length() == 0 ? doc : db.getDocumentByID(noteId));
	}

	public void runWithDocumentContext(lotus.domino.Document doc) throws NotesException {
		String className = note.text("$JavaClass");
		if (className.length() == 0) {
			throw new NotesException(4000, "Agent " + note.text("$TITLE") + " names no Java class ($JavaClass)");
		}
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		for (NoteData.ItemData i : note.items) {
			if (i.name.startsWith("$Class:") && i.data != null) {
				classes.put(i.name.substring(7), i.data);
			}
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		AgentLoader loader = new AgentLoader(parent != null ? parent : getClass().getClassLoader(), classes);
		try {
			Class<?> c = loader.loadClass(className);
			Runnable r;
			try {
				Constructor<?> k = c.getConstructor(lotus.domino.Session.class, lotus.domino.Document.class);
				r = (Runnable) k.newInstance(db.getSession(), doc);
			} catch (NoSuchMethodException e) {
				r = (Runnable) c.newInstance();
			}
			// Runs the loaded class as a Runnable on this thread, unlike Domino, whose Java agents
			// extend AgentBase and are entered through NotesMain.
			r.run();
		} catch (Exception e) {
			throw new NotesException(4000, "Agent " + note.text("$TITLE") + " failed: " + e, e);
		}
	}

	public void recycle() {
		// nothing held
	}
}
