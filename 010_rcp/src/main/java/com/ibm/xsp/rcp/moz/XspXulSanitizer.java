package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.nsICacheService;
import com.ibm.rcp.dombrowser.internal.mozilla.nsICookieManager;
import com.ibm.rcp.dombrowser.preference.IllegalPreferenceException;
import com.ibm.rcp.dombrowser.preference.Preference;
import com.ibm.rcp.dombrowser.preference.PreferencesService;
import com.ibm.rcp.dombrowser.support.NativeBrowser;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.ResourceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides the logic around sanitizing that allows the library user 
 * to clear selected items via standard preferences. <br/>
 * <br/>
 * There is no ability to change the sanitization preferences via the library. 
 * Additionally, all preferences for this class are fixed in location and naming.
 *
 */
public class XspXulSanitizer {
    
    private static final String PREF_DOMAIN = "privacy.item.";
    
    /** General cache item type */
    public final static String ITEM_TYPE_CACHE = "cache";
    /** Cookies item type */
    public final static String ITEM_TYPE_COOKIES = "cookies";
    /** Offline apps item type */
    public final static String ITEM_TYPE_OFFLINEAPPS = "offlineApps";
    /** Browser history item type */
    public final static String ITEM_TYPE_HISTORY = "history";
    /** Browser form data item type */
    public final static String ITEM_TYPE_FORMDATA = "formdata";
    /** Browser downloads item type */
    public final static String ITEM_TYPE_DOWNLOADS = "downloads";
    /** Browser passwords item type */
    public final static String ITEM_TYPE_PASSWORDS = "passwords";
    /** Browser sessions item type */
    public final static String ITEM_TYPE_SESSIONS = "sessions";

    /** Cache Service ID */
    public static final String NS_CACHESERVICE_CONTRACTID = "@mozilla.org/network/cache-service;1"; //$NON-NLS-1$

    /**
     * Maps each ITEM_TYPE_* key to its handler. Iteration order over a HashMap is unspecified, so
     * sanitize does not clear items in any fixed sequence.
     */
    private Map<String,XspXulSanitizerItem> _items;

    public XspXulSanitizer(){
        _items = new HashMap<String, XspXulSanitizerItem>();
        _items.put(ITEM_TYPE_CACHE, new XspXulCache());
        _items.put(ITEM_TYPE_COOKIES, new XspXulCookies());
        _items.put(ITEM_TYPE_OFFLINEAPPS, new XspXulOfflineApps());
        _items.put(ITEM_TYPE_HISTORY, new XspXulHistory());
        _items.put(ITEM_TYPE_FORMDATA, new XspXulFormData());
        _items.put(ITEM_TYPE_DOWNLOADS, new XspXulDownloads());
        _items.put(ITEM_TYPE_PASSWORDS, new XspXulPasswords());
        _items.put(ITEM_TYPE_SESSIONS, new XspXulSessions());
    }
    
    /**
     * Clears the specific item whose name is provided
     * @param itemName - should be the item type which must be a static public String
     * from XspXulSanitizer.ITEM_TYPE_* variables. It cannot be the name which is returned
     * by <code>getNameFromPreference(String preferenceName)</code>.
     */
    public void clearItem(String itemName){
        // Null, empty and unknown names, and items that cannot be cleared, are ignored without
        // error. Failures during clear are logged, not rethrown.
        if (itemName != null && itemName.length() > 0){
            XspXulSanitizerItem item = _items.get(itemName);
            if (item != null && item.canClear()){
                try {
                    item.clear();
                } catch (Exception exception){
                    if (RcpLogger.RCP.isErrorEnabled()){
                        RcpLogger.RCP.errorp(this, "clearItem", exception, "XspXulSanitizer: - {0}", new Object[] {exception.getMessage()}); //$NON-NLS-1$
                    }
                    if (RcpLogger.RCP.isTraceDebugEnabled()){
                        String debugMsg = "XspXulSanitizer: - {0}"; //$NON-NLS-1$
                        RcpLogger.RCP.traceDebugp(this, "clearItem", exception, debugMsg, new Object[] {exception.getMessage()}); //$NON-NLS-1$
                    }
                }
            }
        }
    }
    
    /**
     * Returns whether the item can be cleared
     * @param itemName the item type
     * @return true if the item exists and can be cleared
     */
    public boolean canClearItem(String itemName){
        if (itemName != null && itemName.length() > 0){
            XspXulSanitizerItem item = _items.get(itemName);
            if (item != null){
                return item.canClear();
            }
        }
        return false;
    }
    
    /**
     * Returns the item type from the preference name
     * @param preferenceName the full preference name
     * @return the preference name without the preference domain prefix
     */
    public String getNameFromPreference(String preferenceName){
        String name = null;
        if (preferenceName != null && preferenceName.length() > 0){
            // Assumes the name starts with "privacy.item."; the prefix is cut off by length
            // without being checked. For example, "privacy.item.cookies" gives "cookies". A name
            // shorter than the prefix throws StringIndexOutOfBoundsException.
            name = preferenceName.substring(PREF_DOMAIN.length());
        }
        return name;
    }
    
    /**
     * Returns whether the data specified in the sanitizer can be cleared.
     * This is used by the clients of the XspXulSanitizer class to query 
     * whether this XspXulSanitizer can do its job.  
     * @return <code>boolean</code> true if items can be cleared
     */
    public boolean canClear(){
        // Returns true as soon as one item can be cleared and its privacy.item.<type> preference
        // is true. A missing preference counts as not selected.
        PreferencesService preferenceService = null;
        Preference preference = null;
        try {
            preferenceService = PreferencesService.getService();
        } catch (IllegalPreferenceException e) {
            if (RcpLogger.RCP.isTraceDebugEnabled()){
                String debugMsg = ""; //$NON-NLS-1$
                RcpLogger.RCP.traceDebugp(this, "canClear", e, debugMsg, new Object[0]); //$NON-NLS-1$
            }
            return false;
        }
        for ( XspXulSanitizerItem item : _items.values() ){
            preference = preferenceService.getUserPref(PREF_DOMAIN+item.getItemType());
            if (preference != null){
                if (item.canClear() && preference.getPrefBooleanValue()){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Clears out data that is specified as a Mozilla preference.
     */
    public void sanitize(){
        // An item runs only when it can clear and its preference is true. A failure in one item is
        // logged and the loop continues. A failure to get the service itself skips every item.
        PreferencesService preferenceService = null;
        try {
            preferenceService = PreferencesService.getService();
            Preference preference = null;
            for ( XspXulSanitizerItem item : _items.values() ){
                preference = preferenceService.getUserPref(PREF_DOMAIN + item.getItemType());
                if (preference != null){
                    if (item.canClear() && preference.getPrefBooleanValue()){
                        try {
                            item.clear();
                        } catch (Exception e){
                            if (RcpLogger.RCP.isTraceDebugEnabled()){
                                String debugMsg = ""; //$NON-NLS-1$
                                RcpLogger.RCP.traceDebugp(this, "sanitize", e, debugMsg, new Object[0]); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        } catch (IllegalPreferenceException e) {
            //  Default policy is to continue but log
            if (RcpLogger.RCP.isErrorEnabled()){
                RcpLogger.RCP.errorp(this, "sanitize", e, ResourceHandler.getLoggingString("err.XspXulSanitizer.XspXulSanitizerXspXulSanitizerIte"), new Object[] {e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (RcpLogger.RCP.isTraceDebugEnabled()){
                String debugMsg = "XspXulSanitizer.XspXulSanitizerItem.IllegalPreferenceException - {0}"; //$NON-NLS-1$
                RcpLogger.RCP.traceDebugp(this, "sanitize", e, debugMsg, new Object[] {e.getMessage()}); //$NON-NLS-1$
            }
        } catch (Exception e){
            //  Default policy is to continue but log
            if (RcpLogger.RCP.isErrorEnabled()){
                RcpLogger.RCP.errorp(this, "sanitize", e, ResourceHandler.getLoggingString("err.XspXulSanitizer.XspXulSanitizerXspXulSanitizerIte.1"), new Object[] {e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (RcpLogger.RCP.isTraceDebugEnabled()){
                String debugMsg = "XspXulSanitizer.XspXulSanitizerItem.CanClear - {0}"; //$NON-NLS-1$
                RcpLogger.RCP.traceDebugp(this, "sanitize", e, debugMsg, new Object[] {e.getMessage()}); //$NON-NLS-1$
            }
       }
    }
    
    /*
     * Abstract base class for sanitizer items. {@link XspXulSanitizer} delegates 
     * operations to the various {@code SanitizeItem}s it contains.
     *
     */
    private abstract class XspXulSanitizerItem {

        private final String ITEM_TYPE;
        
        public XspXulSanitizerItem(String itemType){
            ITEM_TYPE = itemType;
        }

        public final String getItemType() {
            return ITEM_TYPE;
        }

        abstract public void clear();
        
        /**
         * The default is false, so subclasses that leave clear empty are never invoked.
         */
        public boolean canClear(){
            return false;
        };
        
    }
    
    /**
     * General Cache for the Browser
     *
     */
    private class XspXulCache extends XspXulSanitizerItem {

        public XspXulCache() {
            super(ITEM_TYPE_CACHE);
        }

        @Override
        public void clear() {
            nsICacheService cacheService = (nsICacheService) XspXulRunnerBrowser.getService(nsICacheService.NS_ICACHESERVICE_IID);
            // EvictEntries(0) is used for the general cache; the offline-apps item passes 4
            // instead. Both call Release before reporting an error, so the service is not left
            // referenced.
            int rc = cacheService.EvictEntries(0);
            cacheService.Release();
            if (rc != XPCOM.NS_OK) NativeBrowser.error(rc);
        }

        @Override 
        public boolean canClear(){
            return true;
        }
    }

    /**
     *  Offline Applications cache for the Browser
     *
     */
    private class XspXulOfflineApps extends XspXulSanitizerItem {

        public XspXulOfflineApps() {
            super(ITEM_TYPE_OFFLINEAPPS);
        }

        @Override
        public void clear() {
            nsICacheService cacheService = (nsICacheService) XspXulRunnerBrowser.getService(nsICacheService.NS_ICACHESERVICE_IID);
            int rc = cacheService.EvictEntries(4);
            cacheService.Release();
            if (rc != XPCOM.NS_OK) NativeBrowser.error(rc);
        }

        @Override 
        public boolean canClear(){
            return true;
        }
    }


    /**
     * History for the Browser
     *
     */
    private class XspXulHistory extends XspXulSanitizerItem {

        public XspXulHistory() {
            super(ITEM_TYPE_HISTORY);
        }

        @Override
        public void clear() {
        }
    }
    
    /**
     * Form Data for the Browser
     *
     */
    private class XspXulFormData extends XspXulSanitizerItem {

        public XspXulFormData() {
            super(ITEM_TYPE_FORMDATA);
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean canClear() {
            return false;
        }
    }	

    /**
     * Downloads for the Browser
     *
     */
    private class XspXulDownloads extends XspXulSanitizerItem {

        public XspXulDownloads() {
            super(ITEM_TYPE_DOWNLOADS);
        }

        @Override
        public void clear() {
        }
    }	

    /**
     * Passwords for the Browser
     *
     */
    private class XspXulPasswords extends XspXulSanitizerItem {

        public XspXulPasswords() {
            super(ITEM_TYPE_PASSWORDS);
        }

        @Override
        public void clear() {
        }

        // the password count is never queried, so this always reports false
        @Override
        public boolean canClear() {
            int count = 0;
            if (count > 0) {
                return true;
            }
            return false;
        }

    }   
    
    /**
     * Cookies for the Browser
     *
     */
    private class XspXulCookies extends XspXulSanitizerItem {

        public XspXulCookies() {
            super(ITEM_TYPE_COOKIES);
        }

        @Override
        public void clear() {
            // RemoveAll clears every cookie. The service is released before any error is reported.
            nsICookieManager cookieManager = (nsICookieManager) XspXulRunnerBrowser.getService(nsICookieManager.NS_ICOOKIEMANAGER_IID);
            int rc = cookieManager.RemoveAll();
            cookieManager.Release();
            if (rc != XPCOM.NS_OK) NativeBrowser.error(rc);
        }

        @Override 
        public boolean canClear(){
            return true;
        }
    }	

    /**
     * Session History for the Browser
     *
     */
    private class XspXulSessions extends XspXulSanitizerItem {

        public XspXulSessions() {
            super(ITEM_TYPE_SESSIONS);
        }

        @Override
        public void clear() {
        }
    }	
}
