package com.ibm.xsp.application;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.faces.component.UIViewRoot;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.context.LocalFacesContextRule;
import com.ibm.xsp.webapp.FakeHttp;

public class BasicStateManagerImplTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	private FacesContextExImpl context;
	/**
	 * The second argument, 3, is the number of views kept per session, as the test below shows.
	 */
	private final BasicStateManagerImpl sm = new BasicStateManagerImpl(null, 3);

	/** Saves a view instance of the page, as rendering it does; gives the key it is restored by. */
	private String save(UIViewRoot root) {
		context.setViewRoot(root);
		sm.saveSerializedView(context);
		// This is the key restoreView finds the view by.
		return UniqueViewIdManager.getViewKey(root);
	}
	private static UIViewRoot view(String viewId) {
		UIViewRoot root = new UIViewRootEx();
		root.setViewId(viewId);
		return root;
	}

	@Test
	public void lastViewInstancesOfTheSessionAreKept() throws Exception {
		context = faces.create(new File("."), FakeHttp.request(new HashMap<String,Object>(), FakeHttp.session("s1")), new FakeHttp.Response().proxy);
		UIViewRoot a = view("/a.xsp"), b = view("/b.xsp"), c = view("/c.xsp"), d = view("/d.xsp");
		save(a);
		String kb = save(b);
		String kc = save(c);
		// a request on a view moves it to the newest place
		String ka = save(a);
		// Restoring does not reorder the views: the order stays b, c, a.
		assertSame(a, sm.restoreView(context, ka, null));
		assertSame(b, sm.restoreView(context, kb, null));
		// a fourth view drops the oldest one (b, then c)
		String kd = save(d);
		assertNull(sm.restoreView(context, kb, null));
		assertSame(d, sm.restoreView(context, kd, null));
		// a second instance of a page is kept apart from the first
		UIViewRoot a2 = view("/a.xsp");
		// Saving a2 drops c, the oldest, leaving a, d, a2.
		String ka2 = save(a2);
		assertNull(sm.restoreView(context, kc, null));
		// The same page keeps a separate key per instance, so a and a2 both restore.
		assertSame(a, sm.restoreView(context, ka, null));
		assertSame(a2, sm.restoreView(context, ka2, null));
		// Resetting the state drops every view of the session.
		sm.doResetState(context);
		assertNull(sm.restoreView(context, ka, null));
	}

	@Test
	public void viewIsSavedInASessionRestoredByTheServer() throws Exception {
		HttpSession session = FakeHttp.session("s1");
		context = faces.create(new File("."), FakeHttp.request(new HashMap<String,Object>(), session), new FakeHttp.Response().proxy);
		save(view("/a.xsp"));
		// the server writes the session out and reads it back
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The kept views must survive Java serialization, as a server writing out the session
		// needs.
		out.writeObject(session.getAttribute(BasicStateManagerImpl.SESSION_KEY));
		out.close();
		session.setAttribute(BasicStateManagerImpl.SESSION_KEY, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		UIViewRoot b = view("/b.xsp");
		// Saving into the read-back copy still works, and the new view is restorable from it.
		String kb = save(b);
		assertSame(b, sm.restoreView(context, kb, null));
	}
}
