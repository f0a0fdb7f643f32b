// Stand-in for the desktop client platform: the browser's user preferences, kept in memory.
package com.ibm.rcp.dombrowser.preference;

import java.util.HashMap;
import java.util.Map;

public class PreferencesService {
	private static final PreferencesService INSTANCE = new PreferencesService();
	private final Map<String,Preference> prefs = new HashMap<String,Preference>();

	public static PreferencesService getService() throws IllegalPreferenceException {
		return INSTANCE;
	}

	public synchronized Preference createUserPref(String name, int type) throws IllegalPreferenceException {
		if (name == null || name.length() == 0) {
			throw new IllegalPreferenceException("Empty preference name");
		}
		return new Preference(name, type);
	}

	public synchronized void setUserPref(Preference preference) {
		prefs.put(preference.getName(), preference);
	}

	public synchronized Preference getUserPref(String name) {
		return prefs.get(name);
	}
}
