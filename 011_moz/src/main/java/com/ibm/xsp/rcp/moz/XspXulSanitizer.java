/*
 * Clears privacy data of the embedded browser engine by item type, driven by the user's boolean
 * privacy.item preferences. The constructor registers one clearer per type in a map. sanitize
 * walks every entry and clears an item when both its preference and its canClear are true.
 * canClear reports whether such a run would clear anything, and clearItem clears one type on
 * demand without reading preferences. Only the cache, offline apps and cookies items return true
 * from canClear, so only they are ever cleared.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.nsICacheService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsICookieManager;
import com.ibm.rcp.dombrowser.preference.IllegalPreferenceException;
import com.ibm.rcp.dombrowser.preference.Preference;
import com.ibm.rcp.dombrowser.preference.PreferencesService;
import com.ibm.rcp.dombrowser.support.NativeBrowser;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.ResourceHandler;

import java.util.HashMap;
import java.util.Map;

public class XspXulSanitizer {

	/**
	 * Prefix of the user preferences that choose what sanitize clears; for example,
	 * privacy.item.cookies controls the cookies item.
	 */
	private static final String		PREF_DOMAIN = "privacy.item."; //$NON-NLS-1$
	
	public static final String		ITEM_TYPE_CACHE = "cache"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_COOKIES = "cookies"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_OFFLINEAPPS = "offlineApps"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_HISTORY = "history"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_FORMDATA = "formdata"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_DOWNLOADS = "downloads"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_PASSWORDS = "passwords"; //$NON-NLS-1$
	public static final String		ITEM_TYPE_SESSIONS = "sessions"; //$NON-NLS-1$

	public static final String		NS_CACHESERVICE_CONTRACTID = "@mozilla.org/network/cache-service;1"; //$NON-NLS-1$

	/**
	 * Keyed by item type. HashMap gives no iteration order, so sanitize and canClear visit items
	 * in an unspecified order.
	 */
	private Map<String,XspXulSanitizerItem>	_items = new HashMap<String,XspXulSanitizerItem>();
	
	

	public XspXulSanitizer(){
		_items.put( ITEM_TYPE_CACHE, new XspXulCache() );
		_items.put( ITEM_TYPE_COOKIES, new XspXulCookies() );
		_items.put( ITEM_TYPE_OFFLINEAPPS, new XspXulOfflineApps() );
		_items.put( ITEM_TYPE_HISTORY, new XspXulHistory() );
		_items.put( ITEM_TYPE_FORMDATA, new XspXulFormData() );
		_items.put( ITEM_TYPE_DOWNLOADS, new XspXulDownloads() );
		_items.put( ITEM_TYPE_PASSWORDS, new XspXulPasswords() );
		_items.put( ITEM_TYPE_SESSIONS, new XspXulSessions() );
	}


	/**
	 * A null, empty or unknown type is ignored, and a failure inside clear is logged, not thrown.
	 */
	public void clearItem( String itemType ){

		if( itemType != null && itemType.length() > 0 ) {
			XspXulSanitizerItem item = _items.get( itemType );
			if( item != null && item.canClear() ) {

				try {
					item.clear();
				}catch( Exception e ){
					if(RcpLogger.RCP.isErrorEnabled())
						RcpLogger.RCP.errorp(this, "clearItem", e, "XspXulSanitizer: - {0}", new Object[]{e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
					if(RcpLogger.RCP.isTraceDebugEnabled())
						RcpLogger.RCP.traceDebugp(this, "clearItem", e, "XspXulSanitizer: - {0}", new Object[]{e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}



	public boolean canClearItem( String itemType ) {

		if( itemType != null && itemType.length() > 0 ) {
			XspXulSanitizerItem item = _items.get( itemType );
			if( item != null ) {
				return item.canClear();
			}
		}

		return false;
	}



	/**
	 * Drops the first 13 characters, the length of PREF_DOMAIN, without checking that they match
	 * it. For example, privacy.item.cookies gives cookies, and any string shorter than 13
	 * characters makes substring throw StringIndexOutOfBoundsException. Null or empty input
	 * returns null.
	 */
	public String getNameFromPreference( String preferenceName ) {
		String name = null;
		if( preferenceName != null && preferenceName.length() > 0 ) {
			name = preferenceName.substring( PREF_DOMAIN.length() );
		}
		return name;
	}



	/**
	 * Returns false when the preferences service cannot be obtained. An item with no user
	 * preference is skipped.
	 */
	public boolean canClear() {

		PreferencesService svc = null;
		try {
			svc = PreferencesService.getService();
		}catch( IllegalPreferenceException e ){
			if(RcpLogger.RCP.isTraceDebugEnabled())
				RcpLogger.RCP.traceDebugp(this, "canClear", e, "", new Object[]{}); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		for( XspXulSanitizerItem item : _items.values() ) {
			String prefName = PREF_DOMAIN + item.getItemType();
			Preference pref = svc.getUserPref(prefName);
			if( pref != null ) {
				if( item.canClear() && pref.getPrefBooleanValue() ) {
					return true;
				}
			}
		}

		return false;
	}




	/**
	 * A failed clear is logged and the loop goes on to the next item. A failure to get the
	 * preferences service, or any exception outside clear, ends the run for the remaining items.
	 */
	public void sanitize() {

		PreferencesService svc = null;
		try {
			svc = PreferencesService.getService();
		
			for( XspXulSanitizerItem item : _items.values() ) {
				String prefName = PREF_DOMAIN + item.getItemType();
				Preference pref = svc.getUserPref(prefName);
				if( pref != null ) {
					if( item.canClear() && pref.getPrefBooleanValue() ) {
						try {
							item.clear();
						}catch( Exception e ){
							if(RcpLogger.RCP.isTraceDebugEnabled())
								RcpLogger.RCP.traceDebugp(this, "sanitize", e, "", new Object[]{}); //$NON-NLS-1$ //$NON-NLS-2$

						}
					}
				}
			}
		
		}catch( IllegalPreferenceException e ){
			if(RcpLogger.RCP.isErrorEnabled()) {
				RcpLogger.RCP.errorp(this, "sanitize", e, ResourceHandler.getLoggingString("err.XspXulSanitizer.XspXulSanitizerXspXulSanitizerIte"), new Object[]{ e.getMessage() }); //$NON-NLS-1$
			}
			if(RcpLogger.RCP.isTraceDebugEnabled())
				RcpLogger.RCP.traceDebugp(this, "sanitize", e, "XspXulSanitizer.XspXulSanitizerItem.IllegalPreferenceException - {0}", new Object[]{e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
		
		}catch( Exception e ){
			if(RcpLogger.RCP.isErrorEnabled()) {
				RcpLogger.RCP.errorp(this, "sanitize", e, ResourceHandler.getLoggingString("err.XspXulSanitizer.XspXulSanitizerXspXulSanitizerIte.1"), new Object[]{ e.getMessage() }); //$NON-NLS-1$
			}
			if(RcpLogger.RCP.isTraceDebugEnabled())
				RcpLogger.RCP.traceDebugp(this, "sanitize", e, "XspXulSanitizer.XspXulSanitizerItem.CanClear - {0}", new Object[]{e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}




	/**
	 * Base for the clearers. canClear defaults to false, so an item is cleared only if its
	 * subclass overrides canClear to return true.
	 */
	private abstract class XspXulSanitizerItem {

		private final String	ITEM_TYPE;

		public XspXulSanitizerItem( String itemType ){
			ITEM_TYPE = itemType;
		}

		public final String getItemType(){
			return ITEM_TYPE;
		}

		public abstract void clear();

		public boolean canClear(){
			return false;
		}
	}





	private class XspXulCache extends XspXulSanitizerItem {
		
		public XspXulCache() {
			super( ITEM_TYPE_CACHE );
		}
		
		public void clear() {
			
	        nsICacheService cacheService = (nsICacheService)(Object)XspXulRunnerBrowser.getService(nsICacheService.NS_ICACHESERVICE_IID);
	        // Flag 0 is passed to EvictEntries, while offline apps use 4; the two items evict
	        // different entry groups.
	        int rc = cacheService.EvictEntries(0x00000000L);
	        // The service reference is released before rc is checked, so it is dropped even when
	        // eviction fails.
	        cacheService.Release();
			
			if( rc != 0 ) {
				NativeBrowser.error(rc);
			}		
		}

		
		public boolean canClear() {
			return true;
		}
		
	}

	
	private class XspXulOfflineApps extends XspXulSanitizerItem {
		
		public XspXulOfflineApps() {
			super( ITEM_TYPE_OFFLINEAPPS );
		}
		
		public void clear() {
			
	        nsICacheService cacheService = (nsICacheService)(Object)XspXulRunnerBrowser.getService(nsICacheService.NS_ICACHESERVICE_IID);
	        // Uses the same cache service as the cache item, and likewise releases it before
	        // checking rc.
	        int rc = cacheService.EvictEntries(0x00000004L);
	        cacheService.Release();
			
			if( rc != 0 ) {
				NativeBrowser.error(rc);
			}		
		}
		
		
		public boolean canClear() {
			return true;
		}
	}

	
	
	
	
	/**
	 * Inherits canClear returning false, so its empty clear is never reached through clearItem or
	 * sanitize.
	 */
	private class XspXulHistory extends XspXulSanitizerItem {
		public XspXulHistory() { super( ITEM_TYPE_HISTORY ); }

		public void clear() {
			// Not implemented
		}
	}


	
	private class XspXulFormData extends XspXulSanitizerItem {
		
		public XspXulFormData() {
			super( ITEM_TYPE_FORMDATA );
		}
		
		
		public void clear() {
			// Not implemented
		}
		
		
		public boolean canClear() {
			return false;
		}
		
	}

	
	private class XspXulDownloads extends XspXulSanitizerItem {
		
		public XspXulDownloads() {
			super( ITEM_TYPE_DOWNLOADS );
		}
		
		
		public void clear() {
			// Not implemented
		}
				
	}

	
	private class XspXulPasswords extends XspXulSanitizerItem {
		
		public XspXulPasswords() {
			super( ITEM_TYPE_PASSWORDS );
		}
		
		
		public void clear() {
			// Not implemented
		}
		
		
		@SuppressWarnings("nls")
		public boolean canClear() {
			// Theoretically, we could count the passwords that are stored.
			// If we don't find any, then disable Passwords on the menu.
			// We have to test the engines to see if any of them support passwords
			int count = 0;
			// count stays 0, so this returns false and the passwords item is never cleared.
			if( count > 0 ) {
				return true;
			}
			
			return false;
		}
		
	}

	
	private class XspXulCookies extends XspXulSanitizerItem {
		
		public XspXulCookies() {
			super( ITEM_TYPE_COOKIES );
		}
		
		
		public void clear() {
			
	        nsICookieManager cookieManager = (nsICookieManager)(Object)XspXulRunnerBrowser.getService(nsICookieManager.NS_ICOOKIEMANAGER_IID);
	        // RemoveAll deletes every stored cookie, not only those of the current page.
	        int rc = cookieManager.RemoveAll();
	        cookieManager.Release();
			
			if( rc != 0 ) {
				NativeBrowser.error(rc);
			}		

		}
		
		
		public boolean canClear() {
			return true;
		}

	}

	
	private class XspXulSessions extends XspXulSanitizerItem {
		
		public XspXulSessions() {
			super( ITEM_TYPE_SESSIONS );
		}
		
		
		public void clear() {
			// Not implemented
		}
				
	}

}
