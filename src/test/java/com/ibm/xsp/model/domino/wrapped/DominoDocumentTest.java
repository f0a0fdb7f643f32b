/*
 * Checks that a JSON item edited through the wrapped document is saved. A document whose item data
 * holds {"n":1} is stored in a database folder. The thread then gets a Notes context for a module
 * at that folder, and a faces context. Finally, the field read as a script object has n set to 2,
 * and the wrapper saves.
 */
package com.ibm.xsp.model.domino.wrapped;

import static org.junit.Assert.assertEquals;

import java.io.File;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.std.ObjectObject;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * A document of a database module, wrapped as a page's document data source wraps it, saving the
 * edits of its fields read as script objects.
 */
public class DominoDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jsonFieldEditedAloneIsSaved() throws Exception {
		File nsf = tmp.newFolder("app.nsf");
		Database db = NotesFactory.createSession().getDatabase("", nsf.getPath());
		Document doc = db.createDocument();
		doc.replaceItemValue("data", "{\"n\":1}");
		doc.save();
		NotesContext.initThread(new NotesContext(new NSFComponentModule(null, null, "/app.nsf", nsf.getPath())));
		new FacesTestContext();
		DominoDocument document = DominoDocument.wrap("", doc, null, null, false, null);
		((ObjectObject)document.getFieldAsJson("data")).put("n", FBSNumber.get(2));
		document.save();
		// The document is looked up again by its universal id, so the assertion reads the stored
		// item rather than the in-memory one.
		assertEquals("{\"n\":2}", db.getDocumentByUNID(doc.getUniversalID()).getItemValueString("data"));
	}
}
