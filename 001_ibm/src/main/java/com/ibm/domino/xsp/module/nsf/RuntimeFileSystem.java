/*
 * Builds an in-memory tree of paths over the design elements of a Notes database, so they can be
 * looked up, listed and read like the files of a web application. refresh scans the design
 * collection and turns each runtime file element into a resource keyed by its path. It also adds
 * derived entries for class, custom control config and jar data, and creates a folder entry for
 * every parent path up to the root "". Lookups and listings only consult this map. Content reads
 * go to an optional cache first and otherwise to the note whose ID the resource holds, fetched
 * through the current NotesContext. Until refresh runs the map is empty, so lookups return null
 * and listings are empty.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.commons.util.QuickSort;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesCollection;
import com.ibm.designer.domino.napi.NotesCollectionEntry;
import com.ibm.designer.domino.napi.NotesConstants;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.design.FileAccess;
import com.ibm.designer.domino.napi.util.JavaUtils;
import com.ibm.designer.domino.napi.util.NotesIterator;
import com.ibm.designer.domino.napi.util.NotesUtils;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeFileSystem implements NotesConstants {
	
	/**
	 * While this is false, _refresh never asks RuntimeFileSystemCache for anything, so nsfCache
	 * stays null and every read goes to the note.
	 */
	private static boolean ACTIVATE_NSFCACHE = false;

	private static final ProfilerType profilerRefresh = new ProfilerType("NSF: Refresh design elements");

	// --- Resource / Path definition
	public static abstract class NSFResource {
		/**
		 * Map key form: no leading slash, no trailing slash on folders, and "" for the root.
		 */
		String path;
		/**
		 * Milliseconds as produced by safeReadLastModifiedDate, or -1 when unknown; addFolder
		 * always creates folders with -1.
		 */
		long lastmod;
		NSFResource(String path, long lastmod) {
			this.path = path;
			this.lastmod = lastmod;
		}
		public String getPath() {
			return this.path;
		}
		
		/**
		 * Base form returns the map path unchanged; NSFWebResource overrides it to undo an
		 * extension that _refresh appended.
		 */
		public String getNSFPath() {
			return this.path;
		}
		
		public long getLastModificationDate() {
			return lastmod;
		}
		
		public void setLastModificationDate( long lastmod ) {
			this.lastmod = lastmod;
		}
		
		public abstract boolean isFolder();
	}
	public static abstract class NSFFile extends NSFResource {
		int noteID;
		long size;
		long gzipSize;
		String updatedBy;
		/**
		 * Boxed so that null can mean "never set"; getPublicAccessSet reports exactly that
		 * distinction.
		 */
		Boolean publicAccess;
		
		NSFFile(String path, int noteID, long lastmod, long size) {
			super(path,lastmod);
			this.noteID = noteID;
			this.size = size;
		}
		public int getNoteID() {
			return noteID;
		}
		public long getSize(){
			return size;
		}
		public long getGZipSize() {
			return gzipSize;
		}
		public String getUpdatedBy(){
			return updatedBy;
		}
		public boolean getPublicAccess(){
			return publicAccess;
		}
		public boolean getPublicAccessSet() {
			if (publicAccess!= null) {
				return true;
			}
			return false;
		}
		
		public void setSize(long sz){
			this.size = sz;
		}
		public void setGZipSize(long sz){
			this.gzipSize = sz;
		}
		public boolean isFolder() {
			return false;
		}
		public void setUpdatedBy(String updatedBy){
			this.updatedBy = updatedBy;
		}
		public void setPublicAccess(boolean publicAccess){
			this.publicAccess = publicAccess;
		}
	}
		
	public static class NSFWebResource extends NSFFile {
		private boolean extensionAdded;
		NSFWebResource(String path, int noteID, long lastmod, long size, boolean extensionAdded) {
			super(path, noteID, lastmod, size);
			this.extensionAdded = extensionAdded;
		}
		/**
		 * Strips everything from the last dot when _refresh appended an extension, e.g.
		 * "lib/util.jss" gives back "lib/util".
		 */
		public String getNSFPath() {
			if (extensionAdded) {
				return path.substring(0, path.lastIndexOf('.'));
			}
			return path;
		}
	}
	public static class NSFXspClassResource extends NSFWebResource {
		/**
		 * Name of the item inside the shared note that holds this entry's bytes; the content
		 * readers pass it instead of reading the note's default file data.
		 */
		String dataItemName;
		NSFXspClassResource(String path, int noteID, long lastmod, long size) {
			super(path,noteID,lastmod,size,false);
		}
		
		public String getDataItemName() {
			return dataItemName;
		}
		
		public void setDataItemName(String dataItemName) {
			this.dataItemName = dataItemName;
		}
		
	}
	public static class NSFVirtualResource extends NSFFile {
		NSFVirtualResource(String path, int noteID, long lastmod, long size) {
			super(path,noteID,lastmod,size);
		}
	}
	public static class NSFFolder extends NSFResource {
		NSFFolder(String path, long lastmod) {
			super(path,lastmod);
		}
		public boolean isFolder() {
			return true;
		}
	}
	
	// -- Source / refreshing
	
	public static final String CLASS_INDEX_ITEM = "$ClassIndexItem";
	public static final String CLASS_SIZE_ITEM_PREFIX = "$ClassSize";
	public static final String CLASS_DATA_ITEM_PREFIX = "$ClassData";
	
	/**
	 * Paths to resources, built only by _refresh and replaced as a whole on each call.
	 */
	private Map<String,NSFResource> resources = new HashMap<String,NSFResource>(0);
	/**
	 * Non-null only when _refresh found a WAR resource and the cache was built without throwing.
	 */
	private RuntimeFileSystemCache.NSFCache nsfCache;
	private long lastModifiedDate;
	
	public long getLastModificationDate() {
		return lastModifiedDate;
	}
	
	/**
	 * Wraps _refresh in a profiler block keyed by the database path; the block is closed in
	 * finally so the timing is recorded even when the scan throws.
	 */
	public void refresh(NotesDatabase db) throws NotesAPIException {
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(profilerRefresh, db.getDatabasePath());
			long ts = Profiler.getCurrentTime();
			try {
				_refresh(db);
			} finally {
				Profiler.endProfileBlock(agg,ts);
			}
		} else {
			_refresh(db);
		}
	}
	
	private void _refresh(NotesDatabase db) throws NotesAPIException {
		// A fresh map and a cleared cache mean nothing from a previous scan survives, including
		// resources that were since deleted.
		resources = new HashMap<String, NSFResource>();
		nsfCache = null;
		lastModifiedDate = db.getLastNonDataModificationDate();
		RuntimeFileSystemCache fsCache = ACTIVATE_NSFCACHE ? RuntimeFileSystemCache.get() : null;
		NSFResource warFile = null;
		// Always add the root folder, which serves as the parent of all top level entries
		addFolder("");
		
		// Open the design collection of the database
		NotesCollection col = db.openCollection(-65504, 0);
		try {
			NotesIterator it = col.readEntries(32775, 0, 32);
			while(it.hasNext()) {
				NotesCollectionEntry entry = (NotesCollectionEntry)it.next();

				String itemValue = entry.getItemValueAsString("$Flags");
				if(FileAccess.isRuntimeFileResource(itemValue)) {
					String nameAlias = entry.getItemValueAsString("$TITLE");
					
					String path = parseName(nameAlias);
					
					// All folders are always added, whatever the design elements...
					// Ignore them then!
					if( !JavaUtils.endsWith(path,'/')) {
						// These readers return -1 or null instead of throwing, so one damaged
						// entry does not stop the rest of the scan.
						long date = safeReadLastModifiedDate(entry);
						long size = safeReadSize(entry);
						String updatedBy = safeReadLastUpdatedBy(entry);
						boolean isXsp = false;
						boolean isCC = false;
						boolean isJavaFile = false;
						boolean isJavaJar = false;
						boolean addedExtension = false;

						// Compute path
						if( NotesUtils.CmemflagTestMultiple(itemValue, "(+-*g`")) {
							// The flag checks run in order and the first match wins, so an entry
							// matching several patterns takes only the first branch.
							path = "WEB-INF/themes/" + path;
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "+.")) {
							// The extension is added only when missing, e.g. "lib/util" becomes
							// "lib/util.jss" with addedExtension set, so getNSFPath can recover
							// the stored name.
							if(!path.endsWith(".jss")) {
								path += ".jss";
								addedExtension=true;
							}
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "+h")) {
							if(!path.endsWith(".js")) {
								path += ".js";
								addedExtension=true;
							}								
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "*gK")) {
							isXsp = true;
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "*g;")) {
							isCC = true;
							isXsp = true;
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "(+-*g[")) {
							isJavaFile = true;
						} else if(NotesUtils.CmemflagTestMultiple(itemValue, "(+-*g,")) {
							isJavaJar = true;
						}
						
						// These prefixes are stripped before r is built, so the map key matches
						// r.getPath().
						if( JavaUtils.startsWith(path,'/')) {
							path = path.substring(1);
						}
						
						if( path.startsWith("WebContent/")) {
							// Example: a title "/WebContent/css/a.css" loses the slash and then
							// the prefix, giving the key "css/a.css".
							path = path.substring("WebContent/".length());
						}
						
						NSFFile r = new NSFWebResource(path, entry.getNoteID(), date, size, addedExtension);
						r.setUpdatedBy(updatedBy);
						r.setPublicAccess(false);
						// Ignore duplicate resource names - the first one in wins
						if(!resources.containsKey(path)) {
							// Registering the parent also registers every ancestor through
							// addFolder's recursion.
							resources.put(path, r);
							addFolder( getParentPath(path) );
						}
						
						// The derived entries are added even when the path was a duplicate and r
						// itself was not stored, and they may replace earlier derived entries with
						// the same path.
						if( isXsp || isJavaFile) {
							addClassFiles(db,r,entry);
						}
						
						//  Custom Control config file
						if (isCC) {
							addConfigFiles(db, r, entry, path);
						}
						
						if (isJavaJar) {
							addJarFile(db,r,entry,path);
						}

						// fsCache is null whenever ACTIVATE_NSFCACHE is false, so no WAR is ever
						// picked in that case; if several match, the last one seen is used.
						if (fsCache != null && fsCache.isXPagesWar(r)) {
							warFile = r;
						}
					}
				}
				// Each entry is recycled after use so native handles do not pile up over a large
				// design collection.
				entry.recycle();
			}
			it.recycle();
		} finally {
			// Recycling in finally releases the collection even when reading an entry throws.
			col.recycle();
		}
		
		if (warFile != null) {
			try {
				// A failure here is only logged, so the file system still works and simply reads
				// every file from its note.
				this.nsfCache = fsCache.getNSFCache(db, this, warFile);
			} catch (Exception ex) {
				Platform.getInstance().log(ex);
			}
		}
		
		// The keys are copied and sorted only for the trace output; the map itself stays
		// unordered.
		if(DominoLogger.FILE_SYSTEM.isTraceDebugEnabled()) {
			DominoLogger.FILE_SYSTEM.traceDebug( ResourceHandler.getString("RuntimeFileSystem.LoadingtheFileSystemfordatabase0"),db.getDatabasePath());
			ArrayList<String> r = new ArrayList<String>();
			for(Iterator<String> it=resources.keySet().iterator(); it.hasNext(); ) {
				r.add(it.next());
			}
			new QuickSort.JavaList(r).sort();
			for(int i=0; i<r.size(); i++) {
				DominoLogger.FILE_SYSTEM.traceDebug("    {0}", r.get(i)); //$NON-NLS-1$
			}
		}
	}
	
	
	/**
	 * $ClassIndexItem lists class paths separated by '|' or ','; each one becomes a resource that
	 * shares the source note's ID and date and reads from its own data item.
	 */
	private void addClassFiles(NotesDatabase db, NSFFile res, NotesCollectionEntry entry) {
		String indexList = safeReadString(entry, CLASS_INDEX_ITEM);
		if (indexList != null) {
			indexList = indexList.replace('|', ',');
			// split drops trailing empty strings but keeps inner ones, so indexes stay aligned
			// with positions in the list.
			String[] paths = indexList.split(",");
			
			if (paths != null && paths.length > 0 ) {
				for (int i=0; i<paths.length; i++) {
					String webPath  =  paths[i];
				if (!StringUtil.isEmpty(webPath)) {
						long webSize = 0;
						// Size is left at 0 because only the index list is read here, not the
						// class data.
						NSFXspClassResource webRes = new NSFXspClassResource(webPath, res.noteID, res.lastmod, webSize);
						// The suffix is the position in the list, empty slots included:
						// "a.class||b.class" maps a to $ClassData0 and b to $ClassData2.
						webRes.setDataItemName((CLASS_DATA_ITEM_PREFIX+i).intern());
						webRes.setUpdatedBy(res.updatedBy);
						resources.put(webPath, webRes);
						addFolder( getParentPath(webPath) );
					}
				}
				return;
			}
		}
	}
	
	private void addJarFile(NotesDatabase db, NSFFile res, NotesCollectionEntry entry, String path) {
		long webSize = 0;
		String webPathPrefix = "WEB-INF/lib/";
		// Example: a jar element at "x.jar" is exposed as "WEB-INF/lib/x.jar" and read from the
		// note's $FileData item.
		String webPath  =  webPathPrefix + path; 
		NSFXspClassResource webRes = new NSFXspClassResource(webPath, res.noteID, res.lastmod, webSize);
		webRes.setDataItemName("$FileData");
		webRes.setUpdatedBy(res.updatedBy);
		resources.put(webPath, webRes);
		addFolder( getParentPath(webPath) );
	}
	
	private void addConfigFiles(NotesDatabase db, NSFFile res, NotesCollectionEntry entry, String path) {
		// Example: a custom control at "cc.xsp" gets the config path
		// "WEB-INF/CustomControls/cc.xsp-config", read from $ConfigData.
		String webPath = "WEB-INF/CustomControls/" + path + "-config";
		long webSize = 0;
		NSFXspClassResource webRes = new NSFXspClassResource(webPath, res.noteID, res.lastmod, webSize);
		webRes.setDataItemName("$ConfigData");
		webRes.setUpdatedBy(res.updatedBy);
		webRes.setPublicAccess(false);
		resources.put(webPath, webRes);
	}
	
	/**
	 * '|' is preferred as the delimiter and ',' is used only when no '|' occurs.
	 */
	public String parseName(String titleAlias) {
		// Titles can carry aliases. Keep only the part before the first delimiter
		
		String name = titleAlias;
		if (!StringUtil.isEmpty(titleAlias)) {
			String delimeter = "|";
			if (titleAlias.indexOf(delimeter) == -1) {
				delimeter = ",";
			}
			
			// A delimiter at index 0 fails the > 0 test, so "|x" is returned whole, while
			// "home.xsp|home" gives "home.xsp".
			if (titleAlias.indexOf(delimeter) > 0){ 
				name = titleAlias.substring(0, titleAlias.indexOf(delimeter));
			}
		}
		return name;
	}
	
	/**
	 * Returns the text between the first and second delimiter, e.g. "Name|A1|A2" gives "A1"; with
	 * no delimiter it returns null, and nameAlias must not be null.
	 */
	public String parseFirstAlias(String nameAlias) {
		String delimeter = "|";
		if (nameAlias.indexOf(delimeter) == -1) {
			delimeter = ",";
		}
		int firstCommaIndex = nameAlias.indexOf(delimeter);
		if (firstCommaIndex!=-1 && firstCommaIndex < nameAlias.length()) {
			String alias = nameAlias.substring(firstCommaIndex+1, nameAlias.length());

			int secondCommaIndex = alias.indexOf(delimeter);
			if( secondCommaIndex != -1) {			
				return alias.substring(0, secondCommaIndex);
			}
			return alias;
		}
		return null;
	}
	
	private long safeReadLastModifiedDate(NotesCollectionEntry entry) {
		try {
			String modifiedDateStr = entry.getItemValueAsString("$Modified");
			if(StringUtil.isEmpty(modifiedDateStr)){
				return -1;
			}
			
			long lDateTime = 0;
			try{
				lDateTime = Long.parseLong(modifiedDateStr);
				// The stored value is scaled by 1000, e.g. "1700" becomes 1700000; empty,
				// non-numeric or unreadable values give -1.
				lDateTime = lDateTime * 1000;
			}
			catch (NumberFormatException e){
				return -1;
			}
			return lDateTime;
		} catch(NotesAPIException e) {
			return -1;
		}
	}

	private long safeReadSize(NotesCollectionEntry entry) {
		try {
			String size = entry.getItemValueAsString("$FileSize");
			if(StringUtil.isEmpty(size)){
				return -1;
			}
			
			try{
				// Parsed as a double and truncated, so "2048.7" gives 2048; anything unparseable
				// gives -1.
				Double fl = Double.parseDouble(size);
				return fl.longValue();
			}
			catch (NumberFormatException e){
				return -1;
			}
		} catch(NotesAPIException e) {
			return -1;
		}
	}

	private String safeReadLastUpdatedBy(NotesCollectionEntry entry) {
		try {
			String updatedBy = entry.getItemValueAsString("$UpdatedBy");
			if( !StringUtil.isEmpty(updatedBy)) {
				// Keeps only the text after the last '|', e.g. "X|Y" gives "Y".
				int lastIndex = updatedBy.lastIndexOf('|');
				if(lastIndex != -1 && lastIndex < updatedBy.length() ) {
					updatedBy = updatedBy.substring(lastIndex+1);
				}
			}	
			return updatedBy.intern();
		} catch(Exception e) {
			// Any exception is logged and turned into null, so the resource is built with no
			// updater.
			DominoLogger.FILE_SYSTEM.errorp(this, "safeReadLastUpdatedBy", e.getMessage(),new Object[0]);
			return null;
		}
	}
	
	/**
	 * Read failures become null, which addClassFiles treats as having no class index.
	 */
	private String safeReadString(NotesCollectionEntry entry, String itemName) {
		try {
			String val = entry.getItemValueAsString(itemName);
			return val;
		} catch(NotesAPIException e){
			return null;
		}
	}
	
	/**
	 * Example: "a/b/c.js" gives "a/b", and a path without '/' gives "", the root folder.
	 */
	private String getParentPath(String path) {
		int idx = path.lastIndexOf('/');
		if(idx>=0) {
			return path.substring(0,idx);
		}
		return "";
	}
	
	
	/**
	 * The recursion stops at the root because _refresh adds "" first and getParentPath("") returns
	 * "" again; "a/b" adds "a/b" and then "a".
	 */
	private void addFolder(String folderPath) {
		if(!resources.containsKey(folderPath)) {
			long date = -1;
			resources.put(folderPath, new NSFFolder(folderPath,date));
			addFolder( getParentPath(folderPath) );
		}
	}
	
	/**
	 * Removes at most one leading and one trailing slash, e.g. "/a/b/" becomes "a/b".
	 */
	private static String normalizePath(String path) {
		if( JavaUtils.startsWith(path,'/')) {
			path = path.substring(1);
		}
		if( JavaUtils.endsWith(path,'/')) {
			path = path.substring(0,path.length()-1);
		}
		return path;
	}
		
	// --- Public access
	
	public NSFResource getResource(String path) {
		// The exact key is tried first, so a path already in map form costs only one lookup.
		if( resources != null) {
			NSFResource r = resources.get(path);
			if(r!=null) {
				return r;
			}
			
			// Remove first and last / and try again...
			path = normalizePath(path);
			return resources.get(path);
		}
		
		return null;
	}
	
	/**
	 * Returns the map itself; it stops tracking the file system once the next refresh assigns a
	 * new map.
	 */
	public Map<String,NSFResource> getAllResources() {
		return resources;
	}
	
	public boolean exists(String path) {
		if(getResource(path)!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches children by comparing their parent path with the requested path, ignoring case, and
	 * returns them with a leading slash.
	 */
	public Set<String> listPathForServlets(String path) throws NotesAPIException {
		path = normalizePath(path);
		HashSet<String> list = new HashSet<String>();
		for(Iterator<NSFResource> it = resources.values().iterator(); it.hasNext(); ) {
			NSFResource r = it.next();
			String rpath = r.getPath();
			// The root entry "" is skipped, so it never appears as its own child.
			if(StringUtil.isNotEmpty(rpath)) {
				String ppath = getParentPath(rpath);
				if(StringUtil.equalsIgnoreCase(ppath, path)) {
					// Example: listing "/WEB-INF/" returns the folder "WEB-INF/lib" as
					// "/WEB-INF/lib/".
					String p = "/"+rpath;
					if(r.isFolder()) {
						p += "/";
					}
					list.add(p);
				}
			}
		}
		return list;
	}	

	/**
	 * Same parent matching as listPathForServlets, but returns the resource objects themselves
	 * instead of formatted paths.
	 */
	public List<NSFResource> listResources(String path) {
		path = normalizePath(path);
		
		ArrayList<NSFResource> list = new ArrayList<NSFResource>();
		for(Iterator<NSFResource> it = resources.values().iterator(); it.hasNext(); ) {
			NSFResource r = it.next();
			String rpath = r.getPath();
			String ppath = getParentPath(rpath);
			
			if(StringUtil.isNotEmpty(rpath) && StringUtil.equalsIgnoreCase(ppath, path)) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Only files have content; folders and unknown paths give null after a trace message.
	 */
	public InputStream getFileContent(NotesDatabase db, String path) throws NotesAPIException, IOException {
		path = normalizePath(path);
		NSFResource r = resources.get(path);
		
		if(r instanceof NSFFile) {
			return getFileContent(db, (NSFFile)r);
		}else{
			if(DominoLogger.FILE_SYSTEM.isTraceDebugEnabled()) {
				DominoLogger.FILE_SYSTEM.traceDebug( ResourceHandler.getString("RuntimeFileSystem.Cannotfindresource0"),path);
			}
		}
		return null;
	}
	
	/**
	 * A null from the cache falls back to reading the note, so the cache may hold only some files.
	 */
	public InputStream getFileContent(NotesDatabase db, NSFFile nsfFile) throws NotesAPIException, IOException {
		if (nsfCache != null) {
			InputStream is = nsfCache.getContent(nsfFile);
			if (is != null) {
				return is;
			}
		}
		
		// The note comes from the current thread's NotesContext pool, so this must run where a
		// NotesContext is active.
		NotesContext ctx = NotesContext.getCurrent();
		NotesNote n = ctx.getPooledNote(nsfFile.noteID);

		if(DominoLogger.FILE_SYSTEM.isTraceDebugEnabled()) {
			DominoLogger.FILE_SYSTEM.traceDebug( ResourceHandler.getString("RuntimeFileSystem.Foundresourceid0forpath1"),Integer.toString(n.getNoteId()),nsfFile.getPath());
		}
		
		// Derived entries share their source note and differ only in the item they read from.
		if(nsfFile instanceof NSFXspClassResource) {
			return FileAccess.readFileContentAsInputStream(n,((NSFXspClassResource)nsfFile).dataItemName);
		}
		return FileAccess.readFileContentAsInputStream(n);
	}
	
	public void getFileContent(NotesDatabase db, String path, OutputStream os) throws NotesAPIException, IOException {
		path = normalizePath(path);
		NSFResource res = resources.get(path);
		
		// Only web resources and their derived class entries are streamed; anything else only
		// produces a trace message and writes nothing.
		if(res instanceof NSFWebResource) {
			NSFFile r = (NSFFile)res;
			// A false return from the cache means it did not handle the file, so the note is read
			// instead.
			if (nsfCache != null && nsfCache.getContent(r, os)) {
				return;
			}
			
			NotesContext ctx = NotesContext.getCurrent();
			NotesNote n = ctx.getPooledNote(r.noteID);
			if(DominoLogger.FILE_SYSTEM.isTraceDebugEnabled()) {
				DominoLogger.FILE_SYSTEM.traceDebug( ResourceHandler.getString("RuntimeFileSystem.Foundresourceid0forpath1.1"),Integer.toString(n.getNoteId()),path);
			}
			if(r instanceof NSFXspClassResource) {
				FileAccess.readNestedFileContent(n,((NSFXspClassResource)r).dataItemName,os);
			}else{
				FileAccess.readFileContent(n,os);
			}
		}else{
			if(DominoLogger.FILE_SYSTEM.isTraceDebugEnabled()) {
				DominoLogger.FILE_SYSTEM.traceDebug( ResourceHandler.getString("RuntimeFileSystem.Cannotfindresource0.1"),path);
			}
		}
	}
	
	/**
	 * Buffers the streamed content in memory, so it is only suited to resources small enough to
	 * hold whole.
	 */
	public byte[] getFileContentAsByteArray(NotesDatabase db, String path) throws NotesAPIException, IOException {
		ByteStreamCache bs = new ByteStreamCache();
		getFileContent(db, path,bs.getOutputStream());
		return bs.toByteArray();
	}
}
