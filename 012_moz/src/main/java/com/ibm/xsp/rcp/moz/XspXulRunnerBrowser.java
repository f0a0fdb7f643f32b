/*
 * Extends the embedded XULRunner browser widget for XPages content: it tunes Gecko and user
 * preferences, sets the browser's locale, and ties each browser's native DOM window to its
 * XspBrowserWrapper. The constructor does the setup in a fixed order: it registers the NSF
 * session, adjusts user preferences, records the content window in a static map, creates the
 * sanitizer and locale listener, and then forces online mode, UTF-8 query encoding and the
 * about:config warning off. Static helpers reach XPCOM through a table-driven service lookup
 * (getService) and a preference branch (getPreferenceBranch), and the changeBrowserPreference
 * overloads build on them. A process-wide random token salts the MD5 digest used to check request
 * URLs. onDispose undoes the session and window registration.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NSFService;
import com.ibm.rcp.dombrowser.browser.DOMBrowser;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.nsICacheService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIComponentManager;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIComponentRegistrar;
import com.ibm.rcp.dombrowser.internal.mozilla.nsICookieManager;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIIOService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserverService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIPrefBranch;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIPrefService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIServiceManager;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIWebBrowser;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIWebNavigation;
import com.ibm.rcp.dombrowser.preference.IllegalPreferenceException;
import com.ibm.rcp.dombrowser.preference.Preference;
import com.ibm.rcp.dombrowser.preference.PreferencesService;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.XspBrowserWrapper;
import com.ibm.xsp.rcp.util.DialogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Each instance owns one XspBrowserWrapper; the static window map and the static HTTP channel
 * handler are shared by all instances.
 */
public class XspXulRunnerBrowser extends DOMBrowser {
	
	/**
	 * Each PREF_ name below is paired with a _VALUE constant; the constructor writes the pair into
	 * the user preference only when that preference already exists.
	 */
	protected static final String PREF_NETWORK_HTTP_USE_CACHE = "network.http.use-cache"; //$NON-NLS-1$
	private static final String ENABLE_EXTENDED_RENDERERS = "enableExtendedRenderers"; //$NON-NLS-1$
	protected static final boolean PREF_NETWORK_HTTP_USE_CACHE_VALUE = true;
	
	protected static final String PREF_SECURITY_WARN_ENTERING_SECURE = "security.warn_entering_secure"; //$NON-NLS-1$
	protected static final boolean PREF_SECURITY_WARN_ENTERING_SECURE_VALUE = false;
	
	protected static final String PREF_SECURITY_WARN_LEAVING_SECURE = "security.warn_leaving_secure"; //$NON-NLS-1$
	protected static final boolean PREF_SECURITY_WARN_LEAVING_SECURE_VALUE = false;
	
	protected static final String PREF_SECURITY_WARN_ENTERING_WEAK = "security.warn_entering_weak"; //$NON-NLS-1$
	protected static final boolean PREF_SECURITY_WARN_ENTERING_WEAK_VALUE = false;
	
	protected static final String PREF_SECURITY_WARN_SUBMIT_INSECURE = "security.warn_submit_insecure"; //$NON-NLS-1$
	protected static final boolean PREF_SECURITY_WARN_SUBMIT_INSECURE_VALUE = false;
	
	protected static final String PREF_SECURITY_WARN_VIEWING_MIXED = "security.warn_viewing_mixed"; //$NON-NLS-1$
	protected static final boolean PREF_SECURITY_WARN_VIEWING_MIXED_VALUE = false;
	
	/**
	 * The constructor reads the browser.cache.* preferences and check_doc_frequency but does not
	 * write them; it only logs when the user's value differs.
	 */
	protected static final String PREF_BROWSER_CACHE_OFFLINE_ENABLE = "browser.cache.offline.enable"; //$NON-NLS-1$
	protected static final boolean PREF_BROWSER_CACHE_OFFLINE_ENABLE_VALUE = true;
	
	protected static final String PREF_BROWSER_CACHE_DISK_ENABLE = "browser.cache.disk.enable"; //$NON-NLS-1$
	protected static final boolean PREF_BROWSER_CACHE_DISK_ENABLE_VALUE = true;
	
	protected static final String PREF_BROWSER_CACHE_MEMORY_ENABLE = "browser.cache.memory.enable"; //$NON-NLS-1$
	protected static final boolean PREF_BROWSER_CACHE_MEMORY_ENABLE_VALUE = true;
	
	protected static final String PREF_BROWSER_CACHE_DISK_CACHE_SSL = "browser.cache.disk_cache_ssl"; //$NON-NLS-1$
	protected static final boolean PREF_BROWSER_CACHE_DISK_CACHE_SSL_VALUE = true;
	
	protected static final String PREF_NETWORK_STANDARD_URL_ENCODE_UFT8 = "network.standard-url.encode-utf8"; //$NON-NLS-1$
	protected static final boolean PREF_NETWORK_STANDARD_URL_ENCODE_UFT8_VALUE = true;


	protected static final String PREF_DOM_ALLOW_SCRIPTS_TO_CLOSE_WINDOWS = "dom.allow_scripts_to_close_windows";
	protected static final boolean PREF_DOM_ALLOW_SCRIPTS_TO_CLOSE_WINDOWS_VALUE = false;

	
	protected static final String PREF_BROWSER_CACHE_CHECK_DOC_FREQUENCY = "browser.cache.check_doc_frequency"; //$NON-NLS-1$
	protected static final short PREF_BROWSER_CACHE_CHECK_DOC_FREQUENCY_VALUE = 0x3;
	
	protected static final String PREF_BROWSER_SESSIONSTORE_ENABLED = "browser.sessionstore.enabled";
	protected static final boolean PREF_BROWSER_SESSIONSTORE_ENABLED_VALUE = false;
	
	protected static final String PREF_BROWSER_SESSIONHISTORY_MAX_TOTAL_VIEWERS = "browser.sessionhistory.max_total_viewers";
	protected static final int PREF_BROWSER_SESSIONHISTORY_MAX_TOTAL_VIEWERS_VALUE = -1;
	
	protected static final String PREF_DOM_STORAGE_ENABLED = "dom.storage.enabled";
	protected static final boolean PREF_DOM_STORAGE_ENABLED_VALUE = true;
	
	protected static final String PREFERENCE_INTL_ACCEPT_LANGUAGES ="intl.accept_languages";
	protected static final String PREFERENCE_INTL_CHARSET_DEFAULT = "intl.charset.default";
	protected static final String PREFERENCE_GENERAL_USERAGENT_LOCALE = "general.useragent.locale";

	protected static final String PREFERENCE_BIDI_DIRECTION = "bidi.direction";

	protected static final String PREFERENCE_PRINT_HEADER_RIGHT = "print.print_headerright";

	//
	// use to make any user preference used in this class private only
	//
	protected static final String PREFERENCE_PRIVACY_ITEM_CACHE = "privacy.item.cache";
	/**
	 * The constructor creates each privacy.item.* preference with createUserPref and sets it to
	 * true, whether or not it existed before.
	 */
	protected static final boolean PREFERENCE_PRIVACY_ITEM_CACHE_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_COOKIES = "privacy.item.cookies";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_COOKIES_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_OFFLINEAPPS = "privacy.item.offlineApps";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_OFFLINEAPPS_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_HISTORY = "privacy.item.history";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_HISTORY_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_FORMDATA = "privacy.item.formdata";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_FORMDATA_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_DOWNLOADS = "privacy.item.downloads";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_DOWNLOADS_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_PASSWORDS = "privacy.item.passwords";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_PASSWORDS_VALUE = true;
	protected static final String PREFERENCE_PRIVACY_ITEM_SESSIONS = "privacy.item.sessions";
	protected static final boolean PREFERENCE_PRIVACY_ITEM_SESSIONS_VALUE = true;

	private static final String XSP_XUL_HASHCODE_NAME = "xspxulhc";
	/**
	 * A new random double is drawn each time the class loads, so a digest from getDigestFromURL
	 * only matches within the same loaded class.
	 */
	private static String XSP_XUL_TOKEN = String.valueOf(new SecureRandom().nextDouble());

	
	/**
	 * Encodes as UTF-8 with a trailing NUL byte, the form the native XPCOM calls in this class
	 * expect for names and contract IDs.
	 */
	protected static byte[] wcsz2mbcsz(String wcsz) {
		return wcsz2mbcsz(wcsz,"UTF-8");
	}
	
	/**
	 * Decodes with the JVM default charset; getPreferenceValue uses it for bytes copied out of
	 * native memory.
	 */
	private static String mbcs2wcs(byte[] mbcs) {
		return new String(mbcs);
	}
	
	/**
	 * Turns a Java string into a NUL-terminated byte array in the given encoding, for example
	 * "abc" becomes 61 62 63 00.
	 */
	protected static byte[] wcsz2mbcsz(String wcsz, String encoding) {
		byte[] retVal = (byte[]) null;
		
		byte[] mbcsz = (byte[]) null;
		
		try {
			mbcsz = wcsz.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = "";
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "wcsz2mbcsz", e, debugMsg); //$NON-NLS-1$
			}
		}
		
		// The array is one byte longer than the encoded text, and new byte arrays are zero-filled,
		// so the last byte is the NUL terminator.
		retVal = new byte[mbcsz.length + 1];
		
		System.arraycopy(mbcsz, 0, retVal, 0, mbcsz.length);
		
		return retVal;
	}

	/**
	 * The wrapper that owns this browser; it supplies the session ID, title, dirty flag and
	 * current URL used below.
	 */
	private XspBrowserWrapper browserWrapper;
	/**
	 * Native address of the content DOM window, used as this instance's key in _browserWindows; it
	 * stays 0 if the constructor never registered a window.
	 */
	private long _browserWindow;
	/**
	 * Maps native DOM window addresses to wrappers for every live browser, so
	 * getBrowserWrapperFromWindow can resolve a window back to its part.
	 */
	private static Hashtable<Long, XspBrowserWrapper> _browserWindows = new Hashtable<Long, XspBrowserWrapper>();
	/**
	 * Shared by all instances; the first constructor that runs while
	 * XspBrowserWrapper._enableHeaderSessionId is true creates it.
	 */
	private static XspHttpChannelHandler _httpChannelHandler = null;
	/**
	 * Created in the constructor; flushCache and needFlushCache delegate to it.
	 */
	private XspXulSanitizer _xulSanitizer;
	/**
	 * Managed-settings node read by getContentLanguagePreference for the stored content language.
	 */
	private IEclipsePreferences _prefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
	private static final String HELP_DOC_ID_USING_XPAGE_APPLICATIONS = "com.ibm.notes.help.doc.using_xpage_applications";
	
	/**
	 * Constructor
	 * 
	 * @param part
	 * @param parent
	 * @param style
	 */
	public XspXulRunnerBrowser(XspBrowserWrapper part, Composite parent, int style) {
		// The SWT/XULRunner widget must exist before any XPCOM call below, such as getWebBrowser,
		// can work.
		super(parent, style);
		
		if (RcpLogger.RCP.isInfoEnabled()) {
			RcpLogger.RCP.infop(this, "constructor",
					"Loaded {0}", new Object[]{"64Bit XspXulRunnerBrowser Fragment"});
		}
		
		browserWrapper = part;
		
		// The session is registered only when the wrapper has an ID; onDispose unregisters under
		// the same condition.
		if (part.getSessionId() != null) {
			NSFService.registerSession(part.getSessionId(), part.getNSFName());
		}		
		
		// This lazy check is not synchronized and relies on constructors running on the UI thread.
		if ((_httpChannelHandler == null) && XspBrowserWrapper._enableHeaderSessionId) {			
			_httpChannelHandler = new XspHttpChannelHandler();			
		}		
		
		PreferencesService preferenceService = (PreferencesService) null;
		
		Preference preference = (Preference) null;
		
		try {			
			// If no preference service is available, every user-preference step is skipped,
			// including the locale setup, but the window registration below still runs.
			preferenceService = PreferencesService.getService();
			
			if (preferenceService != null) {			
				//  preset the setting to show the users options in the Private Data dialog
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_CACHE, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_CACHE_VALUE);
				preferenceService.setUserPref(preference);
				
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_COOKIES, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_COOKIES_VALUE);
				preferenceService.setUserPref(preference);
				
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_OFFLINEAPPS, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_OFFLINEAPPS_VALUE);
				preferenceService.setUserPref(preference);

				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_HISTORY, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_HISTORY_VALUE);
				preferenceService.setUserPref(preference);

				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_FORMDATA, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_FORMDATA_VALUE);
				preferenceService.setUserPref(preference);
				
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_DOWNLOADS, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_DOWNLOADS_VALUE);
				preferenceService.setUserPref(preference);
				
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_PASSWORDS, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_PASSWORDS_VALUE);
				preferenceService.setUserPref(preference);
				
				preference = preferenceService.createUserPref(PREFERENCE_PRIVACY_ITEM_SESSIONS, 128);
				preference.setPrefBooleanValue(PREFERENCE_PRIVACY_ITEM_SESSIONS_VALUE);
				preferenceService.setUserPref(preference);
			
				// Enables use of the HTTP cache
				preference = preferenceService.getUserPref(PREF_NETWORK_HTTP_USE_CACHE);
				if (preference != null) {
					preference.setPrefBooleanValue(PREF_NETWORK_HTTP_USE_CACHE_VALUE);
					preferenceService.setUserPref(preference);
				}
				preference = preferenceService.getUserPref(PREF_SECURITY_WARN_ENTERING_SECURE);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_SECURITY_WARN_ENTERING_SECURE_VALUE);
					preferenceService.setUserPref(preference);
				}
				preference = preferenceService.getUserPref(PREF_SECURITY_WARN_LEAVING_SECURE);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_SECURITY_WARN_LEAVING_SECURE_VALUE);
					preferenceService.setUserPref(preference);
				}
				
				preference = preferenceService.getUserPref(PREF_SECURITY_WARN_ENTERING_WEAK);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_SECURITY_WARN_ENTERING_WEAK_VALUE);
					preferenceService.setUserPref(preference);
				}
				
				preference = preferenceService.getUserPref(PREF_SECURITY_WARN_SUBMIT_INSECURE);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_SECURITY_WARN_SUBMIT_INSECURE_VALUE);
					preferenceService.setUserPref(preference);
				}

				preference = preferenceService.getUserPref(PREF_SECURITY_WARN_VIEWING_MIXED);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_SECURITY_WARN_VIEWING_MIXED_VALUE);
					preferenceService.setUserPref(preference);
				}
								
				preference = preferenceService.getUserPref(PREF_BROWSER_SESSIONSTORE_ENABLED);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_BROWSER_SESSIONSTORE_ENABLED_VALUE);
					preferenceService.setUserPref(preference);
				}
				
				preference = preferenceService.getUserPref(PREF_BROWSER_SESSIONHISTORY_MAX_TOTAL_VIEWERS);
				if(preference != null)
				{
					preference.setPrefIntValue(PREF_BROWSER_SESSIONHISTORY_MAX_TOTAL_VIEWERS_VALUE);
					preferenceService.setUserPref(preference);
				}
				
				preference = preferenceService.getUserPref(PREF_DOM_STORAGE_ENABLED);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_DOM_STORAGE_ENABLED_VALUE);
					preferenceService.setUserPref(preference);
				}						

				preference = preferenceService.getUserPref(PREF_NETWORK_STANDARD_URL_ENCODE_UFT8);
				if(preference != null)
				{
					preference.setPrefBooleanValue(PREF_NETWORK_STANDARD_URL_ENCODE_UFT8_VALUE);
					preferenceService.setUserPref(preference);
				}				
				preference = preferenceService.getUserPref(PREF_DOM_ALLOW_SCRIPTS_TO_CLOSE_WINDOWS);
				if(preference != null)
				{
					// The value comes from the managed desktop setting through
					// isAllowScriptsToCloseWindows rather than from a constant.
					preference.setPrefBooleanValue(isAllowScriptsToCloseWindows());
					preferenceService.setUserPref(preference);
				}				
				preference = preferenceService.getUserPref(PREF_BROWSER_CACHE_OFFLINE_ENABLE);
				// The same flag is reused for each cache check below; each check sets it again
				// before it is tested.
				boolean userCachePref = false;
				
				if (preference != null) {
					userCachePref = preference.getPrefBooleanValue();
					if (!userCachePref) {
						if (RcpLogger.RCP.isInfoEnabled()) {
							RcpLogger.RCP.infop(this, "XspXulRunnerBrowser",
							StringUtil.format(this.getPreferenceInfoMessage(),
									PREF_BROWSER_CACHE_OFFLINE_ENABLE, Boolean.toString(userCachePref)));
						}
					}
				}
				
				preference = preferenceService.getUserPref(PREF_BROWSER_CACHE_DISK_ENABLE);
				if (preference != null) {
					userCachePref = preference.getPrefBooleanValue();
					if (!userCachePref) {
						if (RcpLogger.RCP.isInfoEnabled()) {
							RcpLogger.RCP.infop(this, "XspXulRunnerBrowser",
							StringUtil.format(this.getPreferenceInfoMessage(),
									PREF_BROWSER_CACHE_DISK_ENABLE, Boolean.toString(userCachePref)));
						}						
					}
				}
				
				preference = preferenceService.getUserPref(PREF_BROWSER_CACHE_MEMORY_ENABLE);
				if (preference != null) {
					userCachePref = preference.getPrefBooleanValue();
					if (!userCachePref) {
						if (RcpLogger.RCP.isInfoEnabled()) {
							RcpLogger.RCP.infop(this, "XspXulRunnerBrowser",
							StringUtil.format(this.getPreferenceInfoMessage(),
									PREF_BROWSER_CACHE_MEMORY_ENABLE, Boolean.toString(userCachePref)));
						}							
					}
				}
				
				preference = preferenceService.getUserPref(PREF_BROWSER_CACHE_DISK_CACHE_SSL);
				if (preference != null) {
					userCachePref = preference.getPrefBooleanValue();
					if (!userCachePref) {
						if (RcpLogger.RCP.isInfoEnabled()) {
							RcpLogger.RCP.infop(this, "XspXulRunnerBrowser",
							StringUtil.format(this.getPreferenceInfoMessage(),
									PREF_BROWSER_CACHE_DISK_CACHE_SSL, Boolean.toString(userCachePref)));
						}						
					}
				}				
				preference = preferenceService.getUserPref(PREF_BROWSER_CACHE_CHECK_DOC_FREQUENCY);
				if(preference != null) {
					int freqPref = preference.getPrefIntValue();
					// Example: a user value of 1 differs from 0x3, so the name and the value 1 are
					// logged at info level.
					if((freqPref != PREF_BROWSER_CACHE_CHECK_DOC_FREQUENCY_VALUE)) {
						if (RcpLogger.RCP.isInfoEnabled()) {
							RcpLogger.RCP.infop(this, "XspXulRunnerBrowser",
							StringUtil.format(this.getPreferenceInfoMessage(),
									PREF_BROWSER_CACHE_CHECK_DOC_FREQUENCY, freqPref));
						}						
					}
				}				
				// Reads the content language from managed settings and pushes it into the Gecko
				// locale and accept-language preferences.
				setLocaleDefault(getContentLanguagePreference());
			}	
			
			long[] buffer = new long[1];
			
			// Asks Gecko for the content DOM window; the call returns an extra reference that is
			// released immediately, while only the raw address is kept.
			getWebBrowser().GetContentDOMWindow(buffer);
			
			if (buffer[0] != 0) {
				nsISupports supports = new nsISupports(buffer[0]);
				
				supports.Release();
				
				// The assignment stores the address in _browserWindow and also uses it as the map
				// key, so onDispose can remove this exact entry.
				_browserWindows.put(_browserWindow = buffer[0], browserWrapper);
			}
			
			//
			// get the sanitizer for this class so we can sanitize the browser cache
			// all the other data like history, password, cookies, etc. are all handled
			// via Mozilla standard functionality.
			//
			_xulSanitizer = new XspXulSanitizer();
			
			//
			// Register for any changes in content locale
			//
			XspXulLocalePreferenceListener.INSTANCE.setBrowser(this);
			
			// Empty key listener registered on the browser
			this.addKeyListener( new KeyListener() {
				@Override
				public void keyPressed(KeyEvent arg0) {}

				@Override
				public void keyReleased(KeyEvent arg0) {}
			});

		} catch (IllegalPreferenceException e) {
			// An IllegalPreferenceException from any preference call skips the rest of the try
			// block, including window registration, sanitizer creation and listener setup.
			if ( RcpLogger.RCP.isErrorEnabled() ) {
				RcpLogger.RCP.errorp(this, "constructor", e, "XspXulRunnerBrowser Preference Problem - {0}", new Object[] {e.getMessage()});
			}
			
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = "XspXulRunnerBrowser Preference Problem - {0}"; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(this, "XspXulRunnerBrowser", e, debugMsg, e.getMessage()); //$NON-NLS-1$
			}
		}
		
		// Always want to be in online mode by default
		setOffline(false);
		
		// Always want to set the encoding to UTF-8 by default
		setRequestEncodingAsUTF8(true);
		
		// disable the Warranty awareness dialog if it is going to be shown
		enableWarrantyWarning(false);
	}
	
	/**
	 * Used as a format pattern with StringUtil.format: {0} is the preference name and {1} is its
	 * current user value.
	 */
	private String getPreferenceInfoMessage() {
		return "User Preference '{0}' has been overridden and set to '{1}'. This may have a negative impact on performance.";
	}

	/**
	 * This check the Notes UI setting to see if we are allowed to have JavaScript close windows or not
	 * @return
	 */
	private boolean isAllowScriptsToCloseWindows(){

		// Reads a fresh managed-settings node on each call instead of using the _prefs field.
		IEclipsePreferences prefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");//$NON-NLS-1$

		// 1: allow, 0: deny,    default is deny
		int prefAllowScriptsToCloseWindows = prefs.getInt("XPagesXulAllowScriptsToCloseWindows", 0); //$NON-NLS-1$
		
		// Only the exact value 1 allows scripts to close windows; 0, a missing key (default 0) or
		// any other number gives false.
		if(prefAllowScriptsToCloseWindows == 1){
			return true;
		} else {
			return false;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rcp.dombrowser.browser.DOMBrowser#onDispose(org.eclipse.swt.widgets.Display)
	 */
	@Override
	protected void onDispose(Display display) {
		// The dirty flag is cleared before the superclass disposes the widget.
		browserWrapper.setDirty(false);

		super.onDispose(display);
		
		if (browserWrapper.getSessionId() != null) {
			// Unregisters with the conversation ID, while the constructor registered with the NSF
			// name.
			NSFService.unregisterSession(browserWrapper.getSessionId(), browserWrapper.getConversationId());
		}
		
		// Removes this browser's window key; if no window was ever registered the key is 0 and the
		// removal normally finds nothing.
		_browserWindows.remove(Long.valueOf(_browserWindow));
	}
	
	
	/**
	 * This will flush the cache after prompting the user.
	 */
	public void flushCache() {
		// Sanitizing happens only if the user confirms the dialog; cancelling leaves all data
		// untouched.
		if (DialogUtils.showConfirmBox(browserWrapper.getTitle(), "Delete all private data permanently?")) { //$NON-NLS-1$
			_xulSanitizer.sanitize();
		}
	}
	
	/**
	 * This determines if the private data option should be shown for the user to clear
	 */
	public boolean needFlushCache() {
		// Lets the UI decide whether to offer the clear-private-data action, based on the
		// sanitizer's own state.
		return _xulSanitizer.canClear();
	}
	
	/**
	 * This code is going to refresh the browser but is going to use the local cache (if it can).
	 * Reload flags used here:
	 * 
	 * LOAD_FLAGS_NONE			0x0000
	 * LOAD_FLAGS_BYPASS_CACHE		0x0100
	 * 
	 * This method uses LOAD_FLAGS_NONE.
	 */
	public void refreshUsingLocalCache() {
		// Single-slot out-parameter that receives the native nsIWebNavigation pointer from
		// QueryInterface.
		long[] retVal = new long[1];
		
		nsIWebBrowser webBrowser = getWebBrowser();
		
		// QueryInterface returns an added reference; the Release after Reload balances it.
		int rc = webBrowser.QueryInterface(nsIWebNavigation.NS_IWEBNAVIGATION_IID, retVal);
		
		if (rc != XPCOM.NS_OK) error(rc);
		
		// Covers a call that reports success but returns no interface pointer.
		if (retVal[0] == 0) error(XPCOM.NS_ERROR_NO_INTERFACE);
		
		nsIWebNavigation webNavigation = new nsIWebNavigation(retVal[0]);
		
		webNavigation.Reload(nsIWebNavigation.LOAD_FLAGS_NONE);
		
		webNavigation.Release();
	}
	
	
	/*
	 * This code is going to refresh the browser but is going to **NOT** use the local cache.
	 * Reload flags used here:
	 * 
	 * LOAD_FLAGS_NONE			0x0000
	 * LOAD_FLAGS_BYPASS_CACHE		0x0100
	 * 
	 * This method uses LOAD_FLAGS_BYPASS_CACHE which as its name indicates 
	 * bypasses the cache.
	 */
	public void refreshBypassLocalCache() {
		// Same sequence as refreshUsingLocalCache; only the reload flag differs.
		long[] retVal = new long[1];
		
		nsIWebBrowser webBrowser = getWebBrowser();
		
		int rc = webBrowser.QueryInterface(nsIWebNavigation.NS_IWEBNAVIGATION_IID, retVal);
		
		if (rc != XPCOM.NS_OK) error(rc);
		
		if (retVal[0] == 0) error(XPCOM.NS_ERROR_NO_INTERFACE);
		
		nsIWebNavigation webNavigation = new nsIWebNavigation(retVal[0]);
		
		webNavigation.Reload(nsIWebNavigation.LOAD_FLAGS_BYPASS_CACHE);
		
		webNavigation.Release();
	}

	/*
	 * generate the digest for query string
	 */
	private static String getDigestFromURL(String url) {
		// Hashes the path and query of the URL plus the random token; the host part is dropped for
		// http URLs.
		String ret = null ;
		
		String http_protocol = "http://"; //$NON-NLS-1$
		
		int index = 0;
		
		if (url.toLowerCase().startsWith(http_protocol)) {
			index = url.indexOf("/", http_protocol.length()); //$NON-NLS-1$
		}

		try {			
			MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$

			// Appending XSP_XUL_TOKEN means a matching digest can only be computed by code that
			// holds this class's token.
			String planText = url.substring(index) + XSP_XUL_TOKEN;

			// getBytes() uses the JVM default charset, so the digest depends on that charset for
			// non-ASCII URLs.
			md.update(planText.getBytes());

			byte[] digestBytes = md.digest();

			md.reset();
			
			StringBuffer stringBuf = new StringBuffer(""); //$NON-NLS-1$
			
			// Each digest byte is written as a signed decimal with no separator, for example bytes
			// {-12, 5, 100} give "-125100".
			for(int i = 0; i < digestBytes.length; i++){				
				stringBuf.append(Integer.toString(digestBytes[i]));				
			}
			
			ret = stringBuf.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the URL's String hashCode is used instead and the token is
			// not involved.
			ret = String.valueOf(url.hashCode());
		}
		
		return ret;
	}

	/*
	 * check whether the URL is from a server instance run in this workspace.
	 */
	public static boolean XspXulAuthenticateRequest(String url, String hashcode) {
		// Returns true only when the supplied hashcode string equals the digest recomputed for the
		// same URL in this process.
		boolean retVal = false ;
		
		if (hashcode.equals(getDigestFromURL(url))) {
			retVal = true ;
		}
		
		return retVal ;
	}

	/*
	 * Return the name of the URL query string that client use for checking.
	 */
	public static String getRequestHashcodeName() {
		// The name of the URL query parameter that carries the digest checked by
		// XspXulAuthenticateRequest.
		return XspXulRunnerBrowser.XSP_XUL_HASHCODE_NAME ;
	}
	
	/**
	 * Register a Mozilla component factory to the XPCOM runtime 
	 * for replacing the default implementation
	 */
	public static int registerComponentFactory(nsID cid, long aFactory) {
		// A flat table of triples: class ID, contract ID, display name; the loop below steps
		// through it three entries at a time.
		final Object[] components = {
			XPCOM.NS_PROMPTSERVICE_CID, "@mozilla.org/embedcomp/prompt-service;1", "Prompt Service",
			XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CID, "@ibm.com/xsp/xsp-http-channel-request-observer;1", "HttpChannelRequestObserver",
		};
		
		String contractID = null;
		String serviceName = null;
		
		for (int i = 0; i < components.length; i += 3) {
			if (components[i].equals(cid)) {
				contractID = (String)components[i + 1];
				serviceName = (String)components[i + 2];
				break;
			}
		}
		
		// An unknown class ID fails with NS_ERROR_FAILURE before XPCOM is touched.
		if (contractID == null) return XPCOM.NS_ERROR_FAILURE;
		
		long[] address = new long[1];
		
		int rc = XPCOM.NS_GetComponentManager(address);
		
		if (rc != XPCOM.NS_OK) return rc;
		
		if (0 == address[0]) return XPCOM.NS_ERROR_NO_INTERFACE;

		nsIComponentManager manager = new nsIComponentManager(address[0]);
		
		// The slot is cleared so the check after QueryInterface cannot see the component manager's
		// old address.
		address[0] = 0;
		
		rc = manager.QueryInterface(nsIComponentRegistrar.NS_ICOMPONENTREGISTRAR_IID, address);
		
		// The manager is released right after the query, whether or not it succeeded; the
		// registrar holds its own reference.
		manager.Release();
		
		if (rc != XPCOM.NS_OK) return rc;
		
		if (0 == address[0]) return XPCOM.NS_ERROR_NO_INTERFACE;

		nsIComponentRegistrar registrar = new nsIComponentRegistrar(address[0]);
		
		byte[] bytes1 = (byte[])null;
		byte[] bytes2 = (byte[])null;
		
		// Both strings are passed to XPCOM as NUL-terminated UTF-8.
		bytes1 = XspXulRunnerBrowser.wcsz2mbcsz(serviceName);
		bytes2 = XspXulRunnerBrowser.wcsz2mbcsz(contractID);
		
		rc = registrar.RegisterFactory(cid, bytes1, bytes2, aFactory);
		
		// The registrar's reference is dropped whatever RegisterFactory returned, and that result
		// goes back to the caller.
		registrar.Release();
		
		return rc;
	}
	
	/**
	 * Override sub-component such as Prompt Service within the default implementation
	 */
	@Override
	protected int overrideComponents() {
		// Returns the superclass result unchanged in both branches.
		int rc = super.overrideComponents();
		
		if (rc != XPCOM.NS_OK) return rc;
		
		return rc;
	}
	
	public static String getViewPartTitle(int handle) {
		// Resolves the native handle to a widget through the inherited getBrowser lookup; a non-OK
		// result yields null.
		Composite browser = getBrowserControl(handle);
		
		if (browser == null) return null;
		
		// Only browsers of this class carry an XspBrowserWrapper, so any other widget type returns
		// null.
		if (browser instanceof XspXulRunnerBrowser) {
			XspBrowserWrapper part = ((XspXulRunnerBrowser)browser).browserWrapper;
			
			if (part != null) return part.getTitle();
		}
		
		return null;
	}

	public static Composite getBrowserControl(int handle) {
		// One-slot array that getBrowser fills with the matching widget.
		Composite[] array = new Composite[1];
		
		if (getBrowser(handle, array) == XPCOM.NS_OK) {
			return array[0];
		}
		
		return null;
	}

	@Override
	public boolean isShellDeactived() {
		return super.isShellDeactived();
	}
	
	/**
	 * Set the default locale preferences for the xpage. It will persist the content language in the 
	 * user preference.
	 * @param locale
	 */	
	public void setLocaleDefault(String locale) {
		// Example: "en-US,fr" gives user-agent locale "en-US" and accept-languages "en-US,fr";
		// with no comma, or a comma at index 0, the whole string is used for both.
		int position = locale.indexOf(",");
		// not any bug here since the default useragent doesnot have , inside the string
		String userAgent = position > 0 ? locale.substring(0, position) : locale;
		changeBrowserPreference(PREFERENCE_GENERAL_USERAGENT_LOCALE, userAgent);
		changeBrowserPreference(PREFERENCE_INTL_ACCEPT_LANGUAGES, locale);
        
    }
    
	/**
	 * Get the content language preference from user preference
	 * @return
	 */
	public String getContentLanguagePreference(){
        // The stored value uses ':' between languages; replacing it gives the comma list that
        // accept-languages expects, for example "en-US:fr" becomes "en-US,fr". The default is
        // "en".
        return _prefs.get("ContentLanguage", "en").replaceAll(":", ","); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * set the bidirection of the content preference
     * 
     * @param dir
     */
    public void setBidiDefault(String dir) {
        // "rtl" in any letter case maps to 2; every other value, including "ltr" or an unknown
        // string, maps to 1.
        int dirValue = 1;
        if (dir.equalsIgnoreCase("rtl")) { //$NON-NLS-1$
            dirValue = 2;
        }
        //bidi.direction is LTR by default
        changeBrowserPreference(PREFERENCE_BIDI_DIRECTION, dirValue);
    }

    /**
     * set the print header title for upcoming printing dialog
     * @param title
     */
    private static void setPrintingTitle(String title) {
        // Writes the right-hand print header preference through the string overload of
        // changeBrowserPreference.
        changeBrowserPreference(PREFERENCE_PRINT_HEADER_RIGHT, title);
    }

    /**
     * get the print header title for upcoming printing dialog
     * @return the print title
     */
    private static String getPrintingTitle() {
        // Returns null when the preference service is missing or the value cannot be read.
        return getPreferenceValue(PREFERENCE_PRINT_HEADER_RIGHT);
    }

    /**
     * Get string type value associated with the name 
     */
	private static String getPreferenceValue(String name) {
		
		// Stays null unless a readable value in the accepted length range is found.
		String ret = null;
		// buffer to store the string
		byte[] buffer;
		// The IPrefBranch interface for accessing Gecko preference settings.
		nsIPrefBranch prefBranch = getPreferenceBranch();
		
		if (prefBranch == null) return null;

		buffer = wcsz2mbcsz(name);
		// get the preference value
		long[] oldValue = new long[1];
		oldValue[0] = 0;
		// The out-slot receives the address of a native C string; it stays 0 if nothing is
		// returned.
		prefBranch.GetCharPref(buffer, oldValue);
		// if we object is found, get the string value from it.
		if (oldValue[0]!=0){
			int length2 = XPCOM.strlen(oldValue[0]);
			// only accept the length in the proper range
			if (length2 >0 && length2 < 4096){
				byte[] bytes = new byte[length2];
				XPCOM.memmove(bytes, oldValue[0], length2);
				ret = mbcs2wcs(bytes);
			}
		}
		return ret;
	}
	
	public static nsISupports getService(nsID iid) {
		// A flat table of triples: interface ID, contract ID, and the Java wrapper class built
		// from the returned pointer.
		final Object[] services = {
			nsIPrefService.NS_IPREFSERVICE_IID, "@mozilla.org/preferences-service;1", nsIPrefService.class,
			nsICacheService.NS_ICACHESERVICE_IID, "@mozilla.org/network/cache-service;1", nsICacheService.class,
			nsICookieManager.NS_ICOOKIEMANAGER_IID, "@mozilla.org/cookiemanager;1", nsICookieManager.class,
			nsIObserverService.NS_IOBSERVERSERVICE_IID, "@mozilla.org/observer-service;1", nsIObserverService.class,			
			nsIIOService.NS_IIOSERVICE_IID, "@mozilla.org/network/io-service;1", nsIIOService.class,
		};
		
		String contractID = null;
		Class<?> cz = null;
		
		for (int i = 0; i < services.length; i += 3) {
			if (services[i].equals(iid)) {
				contractID = (String)services[i + 1];
				cz = (Class<?>)services[i + 2];
				break;
			}
		}
		
		// An interface ID not in the table returns null without calling XPCOM.
		if (contractID == null) return null;
		
		long[] result = new long[1];
		
		result[0] = 0;
		
		// XPCOM failures go to the inherited error() and then return null; callers check for null.
		int rc = XPCOM.NS_GetServiceManager(result);
		
		if (rc != XPCOM.NS_OK) {
			error(rc);
			
			return null;
		}
		
		if (result[0] == 0) {
			error(XPCOM.NS_ERROR_NO_INTERFACE);
			
			return null;
		}
		
		nsIServiceManager serviceManager = new nsIServiceManager(result[0]);
		
		result[0] = 0;
		
		byte[] aContractID = wcsz2mbcsz(contractID);
		
		rc = serviceManager.GetServiceByContractID(aContractID, iid, result);
		
		// The service manager is released before the result is checked; the service pointer in
		// result[0] keeps its own reference.
		serviceManager.Release();
		
		if (rc != XPCOM.NS_OK) {
			error(rc);
			
			return null;
		}
		
		if (result[0] == 0) {
			error(XPCOM.NS_ERROR_NO_INTERFACE);
			
			return null;
		}
		
		try {
			// Each wrapper class is expected to have a public constructor taking the native
			// address; reflection failures are only traced and return null.
			Constructor<?> constructor = cz.getConstructor(long.class);
			
			return (nsISupports)constructor.newInstance(result[0]);
		} catch (SecurityException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		} catch (NoSuchMethodException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		} catch (IllegalArgumentException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		} catch (InstantiationException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		} catch (IllegalAccessException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		} catch (InvocationTargetException e) {
			if ( RcpLogger.RCP.isTraceDebugEnabled() ) {
				final String debugMsg  = ""; //$NON-NLS-1$
				RcpLogger.RCP.traceDebugp(XspXulRunnerBrowser.class, "getService", e, debugMsg); //$NON-NLS-1$
			}
		}
		return null;
	}

	static nsIPrefBranch getPreferenceBranch() {
		// the (empty) branch name
		byte[] buffer;
		// a long object used as the address
		long[] result = new long[1];
		//	The PrefService interface for accessing Gecko preference settings. 
		
		nsIPrefService preferenceService = (nsIPrefService) getService(nsIPrefService.NS_IPREFSERVICE_IID);		
		
		// The out-slot is cleared so a failed GetBranch leaves 0, which is checked below.
		result[0] = 0;
		// initiate an empty byte[]. The real data is in the long object.
		buffer = new byte[1];
		
		// The branch name is one zero byte, an empty NUL-terminated string.
		if (preferenceService != null) {
			// the branch is an object to access the preference settings.
			int rc = preferenceService.GetBranch(buffer, result);
			
			// The preference service is released right after GetBranch; the branch keeps its own
			// reference, which the changeBrowserPreference callers release.
			preferenceService.Release();

			if (rc != XPCOM.NS_OK) error(rc);
			
			if (result[0] == 0)	error(XPCOM.NS_ERROR_NO_INTERFACE);
			// tell the wrapper what branch we want to use.
			return new nsIPrefBranch(result[0]);
		}
		
		return null;
	}

	/**
	 * Set string type value associated with the name 
	 */
	private static void changeBrowserPreference(String name, String newValue) {
		// The IPrefBranch interface for accessing Gecko preference settings.
		nsIPrefBranch prefBranch = getPreferenceBranch();
		
		// Without a preference service the change is silently skipped.
		if (prefBranch == null) return;
		
		// The preference name
		byte[] buffer = wcsz2mbcsz(name);

		// setting value
		byte[] newValueStr= wcsz2mbcsz(newValue);
	
		// Both the name and the value are passed as NUL-terminated UTF-8.
		prefBranch.SetCharPref(buffer, newValueStr);
		
		prefBranch.Release();		
	}
	/**
	 * Set int type value associated with the name 
	 */
	boolean changeBrowserPreference(String name, int newValue) {
		
		// The IPrefBranch interface for accessing Gecko preference settings.
		nsIPrefBranch prefBranch = getPreferenceBranch();
		
		// Returns false when no preference branch is available; otherwise the result reflects
		// SetIntPref.
		if (prefBranch == null) return false;
		
		int rc = 0;

		byte[] buffer = wcsz2mbcsz(name);

		rc = prefBranch.SetIntPref(buffer, newValue);
		
		prefBranch.Release();
		// XPCOM's NS_OK is 0, so true means the preference was written.
		if (rc==0)
			return true;
		else
			return false;
	}

	/**
	 * Set boolean type value associated with the name 
	 */
	boolean changeBrowserPreference(String name, boolean newValue) {
		
		// The IPrefBranch interface for accessing Gecko preference settings.
		nsIPrefBranch prefBranch = getPreferenceBranch();
		
		// Same flow as the int overload, but for boolean preferences.
		if (prefBranch == null) return false;
		
		int rc = 0;

		byte[] buffer = wcsz2mbcsz(name);

		// XPCOM takes a boolean as an int, so true is sent as 1 and false as 0.
		rc = prefBranch.SetBoolPref(buffer, newValue?1:0);
		
		prefBranch.Release();
		if (rc==0)
			return true;
		else
			return false;
	}
	
	public static XspBrowserWrapper getBrowserWrapperFromWindow(long browserWindow) {
		// The window address is autoboxed to a Long key; a window that was never registered or was
		// already disposed returns null.
		return _browserWindows.get(browserWindow);
	}
	
	public void setRenderKit(String url) {
		String rkCookie;
		
		// The feature flag selects which render-kit ID the cookie carries for the given URL.
		if ( Platform.getInstance().isFeatureEnabled(ENABLE_EXTENDED_RENDERERS) ) {
			rkCookie = "com.ibm.xsp.renderkit-id = HTML_EXT"; //$NON-NLS-1$
		} else {
			rkCookie = "com.ibm.xsp.renderkit-id = HTML_RCP"; //$NON-NLS-1$
		}
		
		setCookie2(rkCookie, url);
	}

	@Override
	public void print() {
		// Reads the user's header template before printing so it can be restored afterwards.
		String oldTitle = getPrintingTitle();
		// Only replace the title if the &U string was used by the user's title string.
		if (StringUtil.isNotEmpty(oldTitle) && oldTitle.contains("&U")){
			// Example: a header "Doc &U" is printed with &U replaced by the wrapper's current URL;
			// a header without &U is left as it is.
			setPrintingTitle(oldTitle.replace("&U", browserWrapper.getCurrentNotesUrl()));
		}
		
		// Superclass will handle the actual printing.
		super.print();
		
		// Restore the old header title string
		if (oldTitle != null){
			// Writes the saved template back whenever one was read, even if it was not changed, so
			// the next print sees &U again.
			setPrintingTitle(oldTitle);
		}
		
	}
	
	/**
	 * Sets the Mozilla offline state.
	 */
	private void setOffline(boolean offline) {
		// Uses the IO service from getService; null means the service could not be obtained, and
		// the call does nothing.
		nsIIOService io = (nsIIOService)getService(nsIIOService.NS_IIOSERVICE_IID);
		
		if (io != null) {
			// Gecko takes the flag as an int: 1 for offline, 0 for online.
			io.SetOffline(offline ? 1 : 0);
			io.Release();
		}
	}

	/**
	 * Sets the Network Query encoding Mozilla preference.
	 */
	private void setRequestEncodingAsUTF8(boolean utf8) {
		// A boolean preference written through the changeBrowserPreference overload; its success
		// result is ignored.
		changeBrowserPreference("network.standard-url.encode-query-utf8", utf8);
	}
	
	/**
	 * Sets the warranty warning Mozilla preference.
	 */
	private void enableWarrantyWarning(boolean enable) {
		// Called with false from the constructor so the about:config warning is not shown.
		changeBrowserPreference("general.warnOnAboutConfig", enable);
	}

	/**
	 * Set the current html content to a given string
	 * 
	 * @param text the text to set the content
	 * @return True for success, false for fail
	 */
	public boolean setContent(String text) {
		// Delegates to the inherited setText; the result reports whether the content was accepted.
		return super.setText(text);
	}
}
