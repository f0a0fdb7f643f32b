/*
 * Checks when the sanitizer can clear, based on the user's privacy.item preferences: history alone
 * is not enough, while cookies is. After each test the four items used here are set back to false,
 * so preferences set by one test do not reach the next.
 */
package com.ibm.xsp.rcp.moz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.ibm.rcp.dombrowser.preference.Preference;
import com.ibm.rcp.dombrowser.preference.PreferencesService;

public class XspXulSanitizerTest {

	private static void pref(String item, boolean on) throws Exception {
		Preference p = PreferencesService.getService().createUserPref("privacy.item." + item, 128);
		p.setPrefBooleanValue(on);
		PreferencesService.getService().setUserPref(p);
	}

	@After
	public void clearPrefs() throws Exception {
		for (String item : new String[] { "cache", "cookies", "offlineApps", "history" }) {
			pref(item, false);
		}
	}

	@Test
	public void clearsWhenAClearableItemIsChosen() throws Exception {
		XspXulSanitizer s = new XspXulSanitizer();
		// the browser history cannot be cleared here, so choosing it alone clears nothing
		pref("history", true);
		assertFalse(s.canClear());
		pref("cookies", true);
		assertTrue(s.canClear());
	}
}
