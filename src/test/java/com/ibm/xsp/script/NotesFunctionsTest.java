package com.ibm.xsp.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.renderkit.FacesTestContext;

/*
 * The @functions and the database wrappers as a page's #{javascript:...} binding reaches them,
 * over a database in a temp folder published as "session" and "database".
 */
public class NotesFunctionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FacesTestContext page;

	@Before
	public void setUp() throws Exception {
		File nsf = tmp.newFolder("fn.nsf");
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		w.write("title=Functions\nview.0.name=byCat\nview.0.col.0.item=Cat\nview.0.col.0.sort=asc\nview.0.col.1.item=Subject\n");
		w.close();
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", nsf.getPath());
		String[][] docs = { { "veg", "leek" }, { "fruit", "pear" }, { "veg", "kale" } };
		for (String[] d : docs) {
			Document doc = db.createDocument();
			doc.replaceItemValue("Cat", d[0]);
			doc.replaceItemValue("Subject", d[1]);
			doc.save();
		}
		FacesTestSupport.getServletContext();
		page = new FacesTestContext();
		page.context.getExternalContext().getRequestMap().put("session", session);
		page.context.getExternalContext().getRequestMap().put("database", db);
		page.build();
	}

	@After
	public void tearDown() {
		page.context.release();
	}

	private Object eval(String script) {
		ValueBinding vb = page.context.getApplication().createValueBinding("#{javascript:" + script + "}");
		((ValueBindingEx)vb).setComponent(page.root);
		return vb.getValue(page.context);
	}

	@Test
	public void functionsReadTheDatabase() {
		assertEquals("Functions: fruit,veg,veg | leek,kale | pear | Joe Doe/Acme | Jo",
				eval("database.getTitle() + ': ' + @DbColumn(@DbName(), 'byCat', 1).join(',') + ' | ' + @DbLookup(@DbName(), 'byCat', 'veg', 2).join(',')"
						+ " + ' | ' + @DbLookup(@DbName(), 'byCat', 'fruit', 'Subject') + ' | ' + @Name('[ABBREVIATE]', 'CN=Joe Doe/O=Acme') + ' | ' + @Left('Joe', 2)"));
	}

	@Test
	public void conditionsAndCharactersGiveTheirValues() {
		assertEquals("y|z|A", eval("@If(false, 'x', true, 'y', 'z') + '|' + @If(false, 'x', 'z') + '|' + @Char(65)"));
	}

	@Test
	public void positionZeroIsAnError() {
		try {
			eval("@Element(['a','b'], 0)");
			fail();
		} catch (EvaluationException ex) {
			assertTrue(String.valueOf(ex.getCause()), String.valueOf(ex.getCause()).contains("zero"));
		}
	}
}
