package com.ibm.xsp.application;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.HashMap;

import javax.faces.component.UIViewRoot;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.context.LocalFacesContextRule;
import com.ibm.xsp.webapp.FakeHttp;

public class BasicStateManagerImplTest {

	@Rule
	public LocalFacesContextRule faces = new LocalFacesContextRule();

	private static UIViewRoot save(FacesContextExImpl context, BasicStateManagerImpl sm, String viewId) {
		UIViewRoot root = new UIViewRootEx();
		root.setViewId(viewId);
		context.setViewRoot(root);
		sm.saveSerializedView(context);
		return root;
	}

	@Test
	public void lastViewsOfTheSessionAreKept() throws Exception {
		FacesContextExImpl context = faces.create(new File("."), FakeHttp.request(new HashMap<String,Object>(), FakeHttp.session("s1")), new FakeHttp.Response().proxy);
		BasicStateManagerImpl sm = new BasicStateManagerImpl(null, 3);
		save(context, sm, "/a.xsp");
		UIViewRoot b = save(context, sm, "/b.xsp");
		save(context, sm, "/c.xsp");
		// a request on a view moves it to the newest place
		UIViewRoot a2 = save(context, sm, "/a.xsp");
		assertSame(a2, sm.restoreView(context, "/a.xsp", null));
		assertSame(b, sm.restoreView(context, "/b.xsp", null));
		// a fourth view drops the oldest one (b, then c)
		UIViewRoot d = save(context, sm, "/d.xsp");
		assertNull(sm.restoreView(context, "/b.xsp", null));
		assertSame(d, sm.restoreView(context, "/d.xsp", null));
		assertSame(a2, sm.restoreView(context, "/a.xsp", null));
		save(context, sm, "/e.xsp");
		assertNull(sm.restoreView(context, "/c.xsp", null));
		assertSame(a2, sm.restoreView(context, "/a.xsp", null));
		sm.doResetState(context);
		assertNull(sm.restoreView(context, "/a.xsp", null));
	}
}
