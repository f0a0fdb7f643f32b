/*
 * Tracks XPage tabs by view secondary id. openingTabs maps ids to live views and is kept current
 * by put and remove. prevSessionTabs maps ids to URLs from the previous session, loaded by
 * restore; these are "lazy" tabs not yet reopened, and put drops an id from it once the view
 * opens. savingTabs collects current URLs through setSavingUrl, and save writes them together with
 * any still-unopened lazy tabs, so those survive into the next session.
 */
package com.ibm.xsp.rcp.xphandler;

import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.util.RcpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class PerspectiveManager {
	//XspViewPart
	static private Hashtable<String, XspViewPart> openingTabs = new Hashtable<String,XspViewPart>();
	//SecondaryId=>URL
	static private Properties prevSessionTabs = new Properties();
	//The newest prevSessionTabUrls should be saved.
	static private Properties savingTabs = new Properties();
	/**
	 * Evaluated at class load, so the plugin's default instance and its state location must exist
	 * before this class is first used.
	 */
	static final private String PERSP_FILEPATH = RcpPlugin.getDefault().getStateLocation() + File.separator + "perspectives.xml";
	
	static private int _secondIdAllocator=0;
	
	
	static public void put(XspViewPart view) {
		if(view.getViewSite().getSecondaryId() == null) return;
		String id = view.getViewSite().getSecondaryId();
		openingTabs.put(id, view);
		prevSessionTabs.remove(id);
	}
	static public void remove(XspViewPart view) {
		if(view.getViewSite().getSecondaryId() == null) return;
		openingTabs.remove(view.getViewSite().getSecondaryId());
	}

	/**
	 * The secondary id is everything after the last ':'. For example, "p:db/17" looks up "db/17".
	 * The result is null if there is no ':' or nothing follows it.
	 */
	static public XspViewPart getView(String fullPerspectiveId) {
		int index = fullPerspectiveId.lastIndexOf(':');
		if(index < 0 || index == (fullPerspectiveId.length() - 1)) return null;
		String secondId = fullPerspectiveId.substring(index+1);
		return openingTabs.get(secondId);
	}
	
	/**
	 * A view matches if RcpUtil considers the URLs the same, or if the requested URL contains the
	 * view's current URL as a substring. Views without a current URL are skipped. Iteration order
	 * of the Hashtable decides which view is returned when several match.
	 */
	static public XspViewPart getViewByUrl(String url) {
		Collection<XspViewPart> views = openingTabs.values();
		Iterator<XspViewPart> iterator = views.iterator();
		while(iterator.hasNext()) {
			XspViewPart view = iterator.next();
			String currentNotesUrl = view.getBrowserWrapper().getCurrentNotesUrl();
			// skip views that have no current notes url
			if(currentNotesUrl == null || url==null) continue;
			url = url.replace("\\", "/");
			if(RcpUtil.isSameNotesUrl(url, currentNotesUrl) || url.contains(currentNotesUrl)) {
				return view;
			}
		}
		return null;
	}
	
	/**
	 * The first entry found by scanning whose stored URL matches gives the returned id. Returns
	 * null if there is none.
	 */
	static public String getLazyTabSecondIdByUrl(String url) {
		Set<Map.Entry<Object, Object>> entries = prevSessionTabs.entrySet();
		Iterator<Map.Entry<Object, Object>> it = entries.iterator();
		while(it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			String id = (String) entry.getKey();
			String u = (String) entry.getValue();
			if(RcpUtil.isSameNotesUrl(u, url)) return id;
		}
		return null;
	}
	
	/**
	 * Needs an active workbench window. The lazy entry is dropped whether or not closing the
	 * perspective succeeded.
	 */
	static public void closeLazyTab(String secondId) {
		//"active" perspective means current perspective, not the new perspective we want to close.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();	
		
		if(RcpUtil.closePerspective(page, RcpUtil.composePerspectiveId(XspViewPart.VIEWID, secondId))) {
				
		}
		prevSessionTabs.remove(secondId);
	}
			
	static public void setSavingUrl(String id, String url){
		savingTabs.put(id, url);
	}
	
	/**
	 * A missing file silently leaves prevSessionTabs as it was. Other read errors are only traced
	 * at debug level.
	 */
	static public void restore() {
		try {
			FileInputStream fis = new FileInputStream(PERSP_FILEPATH);
			prevSessionTabs.loadFromXML(fis);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			if(RcpLogger.RCP.isTraceDebugEnabled()) {
				String debugMsg = "";
				RcpLogger.RCP.traceDebugp(PerspectiveManager.class, "restore", e, debugMsg); //$NLS-CLSCOB1004-0$
			}
		}
	}
	
	static public void save() {
		// Where an id is in both maps, the lazy tab's stored URL overwrites the saved one. put
		// removes opened ids from the lazy map, so entries for open tabs are not overwritten.
		savingTabs.putAll(prevSessionTabs);
		try {
			FileOutputStream fos = new FileOutputStream(PERSP_FILEPATH);
			savingTabs.storeToXML(fos, null);
			//call the close() method to make sure that it is flushed on disk
			fos.close();
		} catch (FileNotFoundException e) {
			if(RcpLogger.RCP.isTraceDebugEnabled()) {
				String debugMsg = "";
				RcpLogger.RCP.traceDebugp(PerspectiveManager.class, "save", e, debugMsg); //$NLS-CLSCOB1004-0$
			}
		} catch (IOException e) {
			if(RcpLogger.RCP.isTraceDebugEnabled()) {
				String debugMsg = "";
				RcpLogger.RCP.traceDebugp(PerspectiveManager.class, "save", e, debugMsg); //$NLS-CLSCOB1004-0$
			}		}
		
	}
	
	/**
	 * Builds the cleaned NSF name, a "/", the pre-incremented counter and the current date's hash,
	 * with no separator between the last two. For example, name "db", counter 1 and hash 987 give
	 * "db/1987".
	 */
	static public String allocateSecondId(String nsfName) {
		return new StringBuilder().append(RcpUtil.cleanNSFName(nsfName)).append('/').append(++_secondIdAllocator).append(new Date().hashCode()).toString();  
	}
	
}
