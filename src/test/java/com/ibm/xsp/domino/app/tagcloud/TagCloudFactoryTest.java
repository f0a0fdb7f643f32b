/*
 * Creates a folder database whose byTag view is categorised by Tag, saves seven documents, makes a
 * NotesContext over a module serving it current on the thread, and asks TagCloudFactory for the
 * cloud of byTag with limits, cache and link settings given as nested maps. The test then checks
 * each entry's name, count, weight and link; @After ends the thread's context so later tests start
 * without one.
 */
package com.ibm.xsp.domino.app.tagcloud;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

/*
 * The tag cloud of the application's categorised view, computed in the request's context of the
 * module serving the database.
 */
public class TagCloudFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void release() {
		NotesContext.termThread();
	}

	@Test
	public void cloudWeighsTheCategories() throws Exception {
		File nsf = tmp.newFolder("tags.nsf");
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		// One view, its first column sorted ascending and categorised on Tag, its second showing
		// Subject.
		w.write("view.0.name=byTag\nview.0.col.0.item=Tag\nview.0.col.0.sort=asc\nview.0.col.0.category=true\nview.0.col.1.item=Subject\n");
		w.close();
		Database db = NotesFactory.createSession().getDatabase("", nsf.getPath());
		// Counts per tag: java 4, web 2, notes 1.
		String[] tags = { "java", "web", "java", "java", "notes", "web", "java" };
		for (int i = 0; i < tags.length; i++) {
			Document doc = db.createDocument();
			doc.replaceItemValue("Tag", tags[i]);
			doc.replaceItemValue("Subject", "s" + i);
			doc.save();
		}
		NotesContext ctx = new NotesContext(new NSFComponentModule(new LCDEnvironment(), null, "/tags.nsf", db.getFilePath()));
		// The context is made current before getNotesDatabase and getTagCloud, which run in it.
		NotesContext.initThread(ctx);
		ctx.getNotesDatabase(); // opened as the module opens it
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("viewName", "byTag");
		p.put("sortTags", "alphabet");
		// With a limit of 2, the expected result keeps java and web and drops notes, the least
		// frequent.
		p.put("maxTagLimit", Integer.valueOf(2));
		p.put("minEntryCount", Integer.valueOf(0));
		p.put("minViewCount", Integer.valueOf(0));
		Map<String, Object> cache = new HashMap<String, Object>();
		cache.put("mode", "auto");
		cache.put("refreshInterval", Integer.valueOf(120));
		p.put("cache", cache);
		Map<String, Object> links = new HashMap<String, Object>();
		links.put("targetPage", "/tag.xsp");
		links.put("requestParam", "tag");
		p.put("links", links);
		TagCloud cloud = TagCloudFactory.getTagCloud(p);
		StringBuilder b = new StringBuilder();
		for (TagCloudEntry e : cloud.getEntries()) {
			b.append(e.getName()).append(' ').append(e.getCount()).append(' ').append(e.getWeight()).append(' ').append(e.getUrl()).append(';');
		}
		// Entries are in name order, java carries weight 10 and web 0, and each link appends the
		// tag to the target page as the tag parameter.
		assertEquals("java 4 10 /tag.xsp?tag=java;web 2 0 /tag.xsp?tag=web;", b.toString());
	}
}
