package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Singleton that reapplies the content language to XULRunner whenever the desktop language or
 * region settings change.
 */
public class XspXulLocalePreferenceListener implements IEclipsePreferences.IPreferenceChangeListener {
	public static final XspXulLocalePreferenceListener INSTANCE = new XspXulLocalePreferenceListener();
	
	/**
	 * Static, and set through an instance method; must be set before a relevant change on Windows,
	 * or preferenceChange fails on null.
	 */
	private static XspXulRunnerBrowser _xulBrowser;
	private IEclipsePreferences _prefs;
	
	private XspXulLocalePreferenceListener() {
		// When this node is null no listener is added, and no changes are reported.
		_prefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
		if (_prefs != null) {
			_prefs.addPreferenceChangeListener(this);
		}
	}
	
	public void setBrowser(XspXulRunnerBrowser xulBrowser) {
		_xulBrowser = xulBrowser;
	}
	
	/**
	 * Returns the content language preference with the ":" separators replaced by ",".
	 * 
	 * @return String of the language preferences in the correct format
	 */
	private String getContentLanguagePreference() {
		// Defaults to "en"; for example "en:fr" becomes "en,fr".
		return _prefs.get("ContentLanguage", "en").replaceAll(":", ",");
	}
	
	/**
	 * This method is called whenever preferences change. It supports setting the locale of the content displaying in XULRunner.
	 * 
	 */
	public synchronized void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {		
		if (!Platform.getOS().equals(Platform.OS_WIN32)) {
			return; // locale is only applied on Windows
		}
		
		String key = event.getKey();
			
		// A change to any of these three keys reapplies the ContentLanguage value.
		if (key.equals("UserInterface") ||
			key.equals("Region") ||
			key.equals("ContentLanguage")) {					
			
			_xulBrowser.setLocaleDefault(getContentLanguagePreference());
		}
	}
}
