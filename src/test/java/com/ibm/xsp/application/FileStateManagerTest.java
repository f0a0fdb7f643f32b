/*
 * Writes a temporary application folder whose xsp.properties holds an application id and
 * persistence options. It saves a view with one output component through a FileStateManager on a
 * fake session, then restores it. It checks the restored copy, the state file's gzip header, and
 * that ending the session and destroying the manager remove their folders. The two tests differ
 * only in the id and options they pass.
 */
package com.ibm.xsp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashMap;

import javax.faces.component.UIOutput;
import javax.faces.component.UIViewRoot;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.context.LocalFacesContextRule;
import com.ibm.xsp.util.SystemUtil;
import com.ibm.xsp.webapp.FakeHttp;

public class FileStateManagerTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Saves a view with the options of the application's xsp.properties, then restores it. */
	private void saveAndRestore(String appId, String options, boolean gzip) throws Exception {
		File app = tmp.newFolder();
		new File(app, "WEB-INF").mkdir();
		FileWriter w = new FileWriter(new File(app, "WEB-INF/xsp.properties"));
		// The application id names the state folder under SystemUtil.DEFAULT_SERIALIZEDIR, so each
		// test uses its own id.
		w.write("xsp.application.id=" + appId + "\n" + options);
		w.close();
		HttpSession session = FakeHttp.session("s1");
		FacesContextExImpl context = faces.create(app, FakeHttp.request(new HashMap<String,Object>(), session), new FakeHttp.Response().proxy);
		ApplicationExImpl application = (ApplicationExImpl)context.getApplicationEx();
		FileStateManager sm = new FileStateManager(null, 4, false);
		// The manager is initialised with the application before any save or restore.
		sm.initStateManager(application);

		UIViewRoot root = new UIViewRootEx();
		root.setViewId("/home.xsp");
		UIOutput out = new UIOutput();
		out.setId("greeting");
		out.setValue("hello");
		root.getChildren().add(out);
		context.setViewRoot(root);
		UIViewRoot restored;
		synchronized(session) {
			// a background save waits for the session: the state is read while being saved
			sm.saveSerializedView(context);
			// The key comes from the saved root, so the restore asks for exactly that view
			// instance.
			restored = sm.restoreView(context, UniqueViewIdManager.getViewKey(root), null);
		}
		// The restored view is a new deserialized tree, not the saved object, yet it keeps the
		// view id and the component value.
		assertNotSame(root, restored);
		assertEquals("/home.xsp", restored.getViewId());
		assertEquals("hello", ((UIOutput)restored.findComponent("greeting")).getValue());
		// A key that was never saved restores nothing.
		assertNull(sm.restoreView(context, "/other.xsp", null));

		// the state is in a file of the session's folder, in the temporary folder
		File sessionDir = new File(new File(SystemUtil.DEFAULT_SERIALIZEDIR, appId), "s1");
		// For "/home.xsp" the name is "_home_xsp_" plus the unique view id without its first
		// character, then ".ser".
		File file = new File(sessionDir, "_home_xsp_"+UniqueViewIdManager.getUniqueViewId(root).substring(1)+".ser");
		// Waits up to 100 × 20 ms, two seconds, for at least the two header bytes to be written.
		for(int i=0; i<100 && file.length()<2; i++) {
			Thread.sleep(20); // saved in the background
		}
		FileInputStream is = new FileInputStream(file);
		// The bytes are read little-endian. A gzip stream starts with 0x1f 0x8b, which becomes
		// 0x8b1f here.
		int magic = is.read() | is.read()<<8;
		is.close();
		assertEquals(gzip, magic==0x8b1f);
		// Ending the session deletes its folder, and destroying the manager then removes the
		// application folder.
		application.fireSessionDestroyed(new HttpSessionEvent(session));
		assertFalse(sessionDir.exists());
		sm.destroy(application);
		assertFalse(sessionDir.getParentFile().exists());
	}

	@Test
	public void viewIsSavedToFileAndRestored() throws Exception {
		saveAndRestore("fsm_plain", "xsp.persistence.file.async=false\n", false);
	}

	@Test
	public void viewIsSavedGzippedInBackgroundAndRestored() throws Exception {
		saveAndRestore("fsm_gzip", "xsp.persistence.file.gzip=true\n", true);
	}
}
