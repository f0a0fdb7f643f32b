package com.ibm.xsp.domino.app.tagcloud;

import com.ibm.commons.util.QuickSort;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.Global;
import com.ibm.domino.napi.c.Nif;
import com.ibm.domino.napi.c.Nsf;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.data.SummaryData;
import com.ibm.domino.napi.c.ref.DWORDRef;
import com.ibm.domino.napi.c.ref.WORDRef;
import com.ibm.domino.napi.c.struct.COLLECTIONPOSITION;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSValue;
import com.ibm.xsp.application.XPagesExecutor;
import com.ibm.xsp.designer.context.XSPContext;
import com.ibm.xsp.designer.context.XSPUrl;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.faces.context.FacesContext;

//
// Which properties are static, which are dynamically bound?
//

public class TagCloudContent {
	
	private static final TagCloudEntry[] EMPTY_ENTRIES = new TagCloudEntry[0];

	public static final ProfilerType profilerCheck = new ProfilerType("TagCloud - Check Invalid"); //$NON-NLS-1$
	public static final ProfilerType profilerCompute = new ProfilerType("TagCloud - Compute Cloud"); //$NON-NLS-1$

	// We need a common name used as a basename for the stylesheets
	public static final String CSS_BASE_NAME = "tagCloudSize";  //$NON-NLS-1$
	
	private static final long MAXWEIGHT = 10L;		// Maximum weight of an entry

	// Constants for state machine
	private static final int
		STATE_CONSTRUCTING	= 0,		// Constructing, waiting fo the first laod
		STATE_REFRESHING	= 1,		// Refreshing, the data are still valid but will be
										// updated asynchronously
		STATE_READY			= 2;		// Ready




	private String tcId;						// Unique id for this tagcloud
	private NSFComponentModule module;			// Associated module
	
	private int state;							// State of the machine
	
	//----------------------------------------------------------------------------------------------------------------
	// Content properties
	//----------------------------------------------------------------------------------------------------------------

	// Basic properties
	private int viewId;
	private String database;						// Database name (if specified)
	private String viewName;						// Name of the view used to compute the cloud
	private int categoryColumn;						// Column used for the categories
	private String sortTags;						// Sort option for the tags
	private int tagThreshold;						// Tag count under which the cloud is loaded synchronously
	private int maxTagLimit;						// Max number of tags
	private int minEntryCount;
	private int minViewCount;

	// Cache
	private String cacheMode;						// Cache option
	private int cacheInterval;						// Cache refresh interval for "auto" mode
	
	// Link to the document
	private String linkTargetPage;					// Optional target page
	private String linkRequestParam;				// Optional key for the URL param 
	private char linkMetaSep;						// Metadata separator character

	// Current value of the content
	private int totalViewEntryCount;				// Total counts in the view
	private int totalTagCount;						// Number of distinct tags in the view
	private long cloudTime;
	private int cloudInterval;
	private TagCloudEntry[] entries;		// Computed entries

	//----------------------------------------------------------------------------------------------------------------
	// Public constructor
	//----------------------------------------------------------------------------------------------------------------

	public TagCloudContent(NSFComponentModule module, String tcId, Object properties) {
		
		// Initialize the properties
		this.module = module;
		this.tcId = tcId;

		this.database = getString(properties, "database", null, null); //$NON-NLS-1$
		this.viewName = getString(properties, "viewName", null, null);
		this.categoryColumn = getInt(properties, "categoryColumn", null, 0); //$NON-NLS-1$
		this.sortTags = getString(properties, "sortTags", "app.tagCloud.sortTags", "alphabet"); //$NON-NLS-1$ //$NON-NLS-2$
		this.maxTagLimit = getInt(properties, "maxTagLimit", "app.tagCloud.maxTagLimit", 50); //$NON-NLS-1$ //$NON-NLS-2$
		this.tagThreshold = getInt(properties, "tagThreshold", null, 5); //$NON-NLS-1$
		// This reads the maxTagLimit application property as its fallback, and -1 is the default
		// when neither source gives a value.
		this.minEntryCount = getInt(properties, "minEntryCount", "app.tagCloud.maxTagLimit", -1); //$NON-NLS-1$ //$NON-NLS-2$
		this.minViewCount = getInt(properties, "minViewCount", "app.tagCloud.minViewCount", 50); //$NON-NLS-1$ //$NON-NLS-2$

		// Cache Options
		Object cache = getProperty(properties, "cache", null); //$NON-NLS-1$
		this.cacheMode = getString(cache, "mode", "app.tagCloud.cache.mode", "auto"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.cacheInterval = getInt(cache, "refreshInterval", "app.tagCloud.cache.refreshInterval", 120);			// 2 mns //$NON-NLS-1$ //$NON-NLS-2$
		
		// Links
		Object link = getProperty(properties, "links", null); //$NON-NLS-1$
		this.linkTargetPage = getString(link, "targetPage", null, null); //$NON-NLS-1$
		this.linkRequestParam = getString(link, "requestParam", null, null); //$NON-NLS-1$
		// Zero means no metadata separator is used. getCharacter also returns 0, not defaultValue,
		// when nothing matches.
		this.linkMetaSep = getCharacter(link, "metaSeparator", null, (char)0); //$NON-NLS-1$
		
		// Initialize Data content
		this.entries =  EMPTY_ENTRIES;
	}

	private TagCloudContent(TagCloudContent from, TagCloudEntry[] entries, int totalViewEntryCount) {
		// Initialize the properties
		this.module = from.module;
		this.tcId = from.tcId;
		this.viewId = from.viewId;
		this.database = from.database;
		this.viewName = from.viewName;
		this.categoryColumn = from.categoryColumn;
		this.sortTags = from.sortTags;
		this.tagThreshold = from.tagThreshold;
		this.maxTagLimit = from.maxTagLimit;
		this.minEntryCount = from.minEntryCount;
		this.minViewCount = from.minViewCount;

		this.cacheMode = from.cacheMode;
		this.cacheInterval = from.cacheInterval;
		
		this.linkTargetPage = from.linkTargetPage;
		this.linkRequestParam = from.linkRequestParam;
		this.linkMetaSep = from.linkMetaSep;

		// Initialize Data content
		this.entries =  entries;
		this.totalViewEntryCount = totalViewEntryCount;

		// Mark as ready
		this.state = STATE_READY;
		this.cloudTime = System.currentTimeMillis();
	}

	//----------------------------------------------------------------------------------------------------------------
	// Properties access
	//----------------------------------------------------------------------------------------------------------------

	private String getString(Object properties, String name, String defaultProp, String defaultValue) {
		Object o = getProperty(properties, name, defaultProp);
		if(o instanceof String) {
			return (String)o;
		}
		if(o instanceof FBSValue) {
			return ((FBSValue)o).stringValue();
		}
		return defaultValue;
	}
	private char getCharacter(Object properties, String name, String defaultProp, char defaultValue) {
		Object o = getProperty(properties, name, defaultProp);
		if(o instanceof Character) {
			return ((Character)o).charValue();
		}
		if(o instanceof String) {
			String s = (String)o;
			if(s.length()>0) {
				return s.charAt(0);
			}
		}
		if(o instanceof FBSValue) {
			String s = ((FBSValue)o).stringValue();
			if(s.length()>0) {
				return s.charAt(0);
			}
		}
		return 0;
	}
	private int getInt(Object properties, String name, String defaultProp, int defaultValue) {
		Object o = getProperty(properties, name, defaultProp);
		if(o instanceof Number) {
			return ((Number)o).intValue();
		}
		
		// Try to convert string values
		if(o instanceof String) {
			try {
				return Integer.parseInt((String)o);
			} catch(NumberFormatException ex) {
				// Ignore, will use default value
			}
		}
		
		// Try to convert JSS values
		if(o instanceof FBSValue) {
			return ((FBSValue)o).intValue();
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private Object getProperty(Object properties, String name, String defaultProp) {
		// Check the property value
		Object o = null;
		if(name!=null) {
			if(properties instanceof Map) {
				o = ((Map<String, Object>)properties).get(name);
			} else if(properties instanceof FBSObject) {
				try {
					o = ((FBSObject)properties).get(name);
				} catch(InterpretException ex) {
					o = null;
				}
			}
		}
		// If not found, use the application properties
		if(o==null) {
			if(defaultProp!=null) {
				// An application property is consulted only when the control property is missing
				// or null and a default key is given.
				o = module.getNotesApplication().getProperty(defaultProp);
			}
		}
		return o;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// Various accessors
	//----------------------------------------------------------------------------------------------------------------
	
	public void dump() {
		switch(state) {
		case STATE_CONSTRUCTING:	System.out.println("State=Constructing"); break; //$NON-NLS-1$
		case STATE_READY:			System.out.println("State=Ready"); break; //$NON-NLS-1$
		case STATE_REFRESHING:		System.out.println("State=Refreshing"); break; //$NON-NLS-1$
		}
		if(state==STATE_READY) {
			System.out.println("Count="+entries.length); //$NON-NLS-1$
			for(int i=0; i<entries.length; i++) {
				TagCloudEntry e = entries[i];
				System.out.println("  #"+i+"={"+e.getName()+","+e.getCount()+","+e.getWeight()+"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
	}

	public boolean isConstructing() {
		return state==STATE_CONSTRUCTING;
	}
	
	public boolean isRefreshing() {
		return state==STATE_REFRESHING;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// XPages compatibilty methods
	//----------------------------------------------------------------------------------------------------------------

	// UIRepeat compatibility
	public TagCloudEntry[] getEntries() {
		return entries;
	}
	public boolean isSliderVisible() {
		return true;
	}
	public Object getRepeatValue() {
		return entries;
	}

	//----------------------------------------------------------------------------------------------------------------
	// Caching
	//----------------------------------------------------------------------------------------------------------------

	// Return true if the data has changed by much
	public boolean needsRefresh() {
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(profilerCheck, ""); //$NON-NLS-1$
			long ts = Profiler.getCurrentTime(); 
			try {
				return _needsRefresh();
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			return _needsRefresh();
		}
	}

	
	protected boolean _needsRefresh() {
		// If we're not ready, we can't refresh
		if(state!=STATE_READY) {
			return false;
		}
		
		// The default cache mode is "auto" using heuristic to figure out when the cache needs
		// to be cleared. The goal is multi-fold:
		//  - The tag cloud needs to express the current snapshot accurately
		//  - Regenerating the tag cloud is expensive
		//  - Checking the view entry count is definitely faster
		//  - We do not rely on deterministic view updates that we do not control
		// Although we do not turn off automatic function, we provide an option to disable this feature.
		if(totalViewEntryCount>tagThreshold*tagThreshold) {
			
			// Get first level cache value using system's configured refresh value
			long currentTime = System.currentTimeMillis();
			// The millisecond difference is divided as a long, so the seconds are truncated before
			// Math.ceil sees them; 2999 ms gives 2, not 3.
			int diffInSecs = (int)Math.ceil((currentTime-cloudTime)/1000);
			if(StringUtil.equals(cacheMode, "auto")) { //$NON-NLS-1$
				// If there is a cloudInterval computed, use it, otherwise use the default interval
				cacheInterval = (cloudInterval > 0) ? cloudInterval : cacheInterval;
			}
			if(DominoLogger.TAGCLOUD.isTraceDebugEnabled())
				DominoLogger.TAGCLOUD.traceDebug("{0} cache refresh interval for view '{1}' is {2} seconds", new Object[] {cacheMode, viewName, cacheInterval}); //$NON-NLS-1$
			// Check if this is before 1st level cache expiration time (current time + cacheInterval)
			if(diffInSecs<cacheInterval) {
				if(DominoLogger.TAGCLOUD.isTraceDebugEnabled())
					DominoLogger.TAGCLOUD.traceDebug("1st-level cache is still valid for {0} more seconds", new Object[] {cacheInterval-diffInSecs}); //$NON-NLS-1$
				return false;
			} else {
				// Resetting the timestamp here restarts the first-level window, so the view count
				// is checked at most once per interval even if it finds no change.
				cloudTime = currentTime;
				if(DominoLogger.TAGCLOUD.isTraceDebugEnabled())
					DominoLogger.TAGCLOUD.traceDebug("1st-level cache has expired {0} seconds ago", new Object[] {Math.abs(cacheInterval-diffInSecs)}); //$NON-NLS-1$
			}
		}

		// If manual mode is specified, just return true
		if(StringUtil.equals(cacheMode, "manual")) { //$NON-NLS-1$
			return true;
		}

		// Otherwise, heuristic must be used to check the cloud against the new data
		// Get real number of NIF items in view
		if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) 
			DominoLogger.TAGCLOUD.traceDebug("Checking 2nd-level cache for view '{0}'", new Object[] {viewName}); //$NON-NLS-1$
		try {
			int viewEntryCount = 0; 
			long hdb = openDatabase();
			try {
				long hColl = openCollection(hdb);
				try {
					// Get counts for the collection
					viewEntryCount = Nif.NIFGetCollectionDocCountLW(hColl);
				} finally {
					closeCollection(hColl);
				}
			} finally {
				closeDatabase(hdb);
			}

			// Compute difference to previous entry count:
			//  - square root of new entry count if it exceeds max tag limit by 2x
			//  - otherwise, 1
			int minimumDiff = (viewEntryCount > 2*maxTagLimit) ? (int)Math.sqrt((double)viewEntryCount) : 1;
			// Compute the actual difference in view entry count
			int actualDiff = Math.abs(viewEntryCount - totalViewEntryCount);
			if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) {
				DominoLogger.TAGCLOUD.traceDebug("{0} docs variance required to trigger a cache invalidation", new Object[]{minimumDiff}); //$NON-NLS-1$
				DominoLogger.TAGCLOUD.traceDebug("{0} docs variance detected", new Object[]{actualDiff}); //$NON-NLS-1$
			}

			// If the actual difference is larger than minimum diff, we'll reload, otherwise not
			if(actualDiff>=minimumDiff) {
				if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) 
					DominoLogger.TAGCLOUD.traceDebug("View entry count has changed by {0} docs, invalidating 2nd-level cache", new Object[]{actualDiff}); //$NON-NLS-1$
				return true;
			} else {
				if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) 
					DominoLogger.TAGCLOUD.traceDebug("View entry count has not changed significantly enough, 2nd-level cache is still valid"); //$NON-NLS-1$
				return false;
			}
		} catch(NException e) {
			// Ignore, the current content is kept
		}
		return false;
	}

	//----------------------------------------------------------------------------------------------------------------
	// Tag Cloud Creation
	//----------------------------------------------------------------------------------------------------------------

	public boolean shouldWaitForCompletion() {
		// We operate in two modes. 
		//  - When the data is small (less than 5 tags is a reasonable mark)
		//  - When the data is large (much larger than the number of tags)
		// In the first case, we should wait for completion as this
		// should take a "negligible" amount of time. In the second case,
		// we should use a user interface that says that the cloud is still 
		// being loaded

		// TODO Should we use a different value than 5
		if(totalTagCount<tagThreshold && (totalTagCount<Math.sqrt(totalViewEntryCount))) {
			return true;
		}
		return false;
	}
	
	
	public void refresh(final TagCloudContainer container, boolean waitForCompletion) {
		if(!waitForCompletion) {
			// Create a new task and run it asynchronously
			ExecutorService ex = XPagesExecutor.acquire(); 
			ex.execute(new Runnable() {
				@Override
				public void run() {
					try {
						TagCloudContent newTc = refreshTagCloud();
						// The container's field is replaced from the executor thread with no lock
						// taken here. Readers pick up either the old or the new instance.
						container.tc = newTc;
					} catch(NException ex) {
						// Ignore
						if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) {
							String debugMsg = ""; //$NON-NLS-1$
							DominoLogger.TAGCLOUD.traceDebugp(this, "run", ex, debugMsg); //$NON-NLS-1$
						}
					}
				}
			}); 
		} else {
			try {
				TagCloudContent newTc = refreshTagCloud();
				container.tc = newTc;
			} catch(NException ex) {
				// Ignore
				if(DominoLogger.TAGCLOUD.isTraceDebugEnabled()) {
					String debugMsg = ""; //$NON-NLS-1$
					DominoLogger.TAGCLOUD.traceDebugp(this, "refresh", ex, debugMsg); //$NON-NLS-1$
				}
			}
		}
	}
	
	static class TagList {
		int viewEntryCount;
		int count;
		String[] names;
		int[] children;
		TagList() {
			names = new String[1024];
			children = new int[1024];
		}

		/**
		 * The capacity doubles from 1024 whenever it is full, and both parallel arrays always grow
		 * together.
		 */
		void add(String name, int nChildren) {
			// Need to resize the array
			if(names.length==count) {
				String[] newNames = new String[names.length*2];
				System.arraycopy(names, 0, newNames, 0, names.length);
				names = newNames;

				int[] newChildren = new int[children.length*2];
				System.arraycopy(children, 0, newChildren, 0, children.length);
				children = newChildren;
			}
			names[count] = name;
			children[count] = nChildren;
			count++;
		}

		// Sort by descending number of children
		void sort() {
			new QuickSort() {
				public int getCount() {
					return count;
				}
				public int compare(int idx1, int idx2) {
					int n1 = children[idx1];
					int n2 = children[idx2];
					// The comparison subtracts child counts, which stays valid because these
					// counts are non-negative.
					return n2-n1;
				}
				public void exchange(int idx1, int idx2) {
					String stemp = names[idx1];
					names[idx1] = names[idx2];
					names[idx2] = stemp;

					int itemp = children[idx1];
					children[idx1] = children[idx2];
					children[idx2] = itemp;
				}
			}.sort();
		}
		
		public void dump() {
			System.out.println("Count="+count); //$NON-NLS-1$
			for(int i=0; i<count; i++) {
				System.out.println("  #"+i+"={"+names[i]+","+children[i]+"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
	}
	
	private TagCloudContent refreshTagCloud() throws NException {
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(profilerCompute, ""); //$NON-NLS-1$
			long ts = Profiler.getCurrentTime(); 
			try {
				return _refreshTagCloud();
			} finally {
				Profiler.endProfileBlock(agg, ts);
			}
		} else {
			return _refreshTagCloud();
		}
	}

	protected TagCloudContent _refreshTagCloud() throws NException {
		// Retrieve all the view informations
		TagList tagList = readTagList();
		
		// And sort it properly
		tagList.sort();
		
		// Compute min and max values
		int high = 0;
		int low = Integer.MAX_VALUE;

		// Create the entries that we want to keep
		int nEntries = Math.min(maxTagLimit, tagList.count);
		TagCloudEntry[] entries = new TagCloudEntry[nEntries];
		if(nEntries>0) {
			// The tag list is already sorted by descending child count, so the first maxTagLimit
			// entries are the most used tags.
			for(int i=0; i<nEntries; i++) {
				// Get the name
				String name = tagList.names[i];
				int count = tagList.children[i];
				
				// Check if there is a metadata separator
				String metadata = name;
				if(linkMetaSep!=0) {
					int idx = name.indexOf(linkMetaSep);
					if(idx>=0) {
						// A separator in the last position yields empty metadata. The displayed
						// name is always the text before the separator.
						metadata = (idx<name.length()-1) ? name.substring(idx+1) : ""; //$NON-NLS-1$
						name = name.substring(0, idx);
					}
				}
				// Redoo the link based on the new metadata
				String url = composeUrl(linkTargetPage, linkRequestParam, metadata);
				if(count>high) {
					high = count;
				}
				if(count<low) {
					low = count;
				}
				entries[i] = new TagCloudEntry(name, metadata, count, url);
			}
			
			// Compute the weights
			int range = high-low;
			for(int i=0; i<nEntries; i++) {
				TagCloudEntry e = entries[i];
				// For ulta safety, but should not happen, 0 <= weight <= MAXWEIGHT
				int weight = (range==0) ? 0 : (int)(((e.getCount()-low)*MAXWEIGHT)/range);
				e.weight = weight;
			}
			
			// Resort
			if(StringUtil.equals(sortTags, "alphabet")) { //$NON-NLS-1$
				new QuickSort.ObjectArray(entries) {
					public int compare(Object o1, Object o2) {
						String s1 = ((TagCloudEntry)o1).getName();
						String s2 = ((TagCloudEntry)o2).getName();
						return s1.compareToIgnoreCase(s2);
					}
				}.sort();
			}
		}
		// Create the cloned content
		TagCloudContent clone = new TagCloudContent(this, entries, tagList.viewEntryCount);
		clone.totalTagCount = tagList.count;
	
		// Done
		return clone;
	} 

	private String composeUrl(String linkTargetPage, String linkRequestParam, String metadata) {
		// If both are not empty, create a link
		if(StringUtil.isNotEmpty(linkTargetPage) && StringUtil.isNotEmpty(linkRequestParam)) {
			XSPUrl url = new XSPUrl(linkTargetPage);
			url.setParameter(linkRequestParam, metadata);
			return url.toString();
		}
		
		// If only the parameter isn't empty, just replace the value of the current URL
		if(StringUtil.isNotEmpty(linkRequestParam)) {
			XSPUrl url = XSPContext.getXSPContext(FacesContext.getCurrentInstance()).getUrl();
			url.setParameter(linkRequestParam, metadata);
			return url.toString();
		}
			
		// Otherwise nothing to do!
		return ""; //$NON-NLS-1$
	}
	

	private TagList readTagList() throws NException {
		final TagList tagList = new TagList();

		// Initialize the Notes thread
		Global.NotesInitThread();
		try {
			long hdb = openDatabase();
			try {
				long hColl = openCollection(hdb);
				try {
					// Total number of documents in the view
					tagList.viewEntryCount = Nif.NIFGetCollectionDocCountLW(hColl);

					// Iterate over the View Index Nodes
					int entryReadAtOnce = 65535;
					COLLECTIONPOSITION indexPos = new COLLECTIONPOSITION();
					try {
						DWORDRef notesFound = new DWORDRef();
						WORDRef signalFlags = new WORDRef();
						do {	// read entries by index positions
							int readMask = 8208; 
							// Up to 65535 entries are read per call. The loop continues while the
							// signal flag 0x20 reports more entries, each time from the position
							// the previous read advanced.
							long hBuffer = Nif.NIFReadEntries(hColl, indexPos, (short)41, 1, (short)41, entryReadAtOnce, readMask, null, null, notesFound, signalFlags);
							try {
								// A zero buffer handle ends the read loop. The allocated buffer is
								// still passed to the free call in the finally block.
								if (hBuffer == 0) {
									break;
								}
								int noEntriesSkipped = 0;
								long ptr = Os.OSLockObject(hBuffer);
								try {
									// Iterate over the summary entries for the current read data
									SummaryData.iterateEntries(new SummaryData.EntryIterator() {
										public void entry(SummaryData.Entry entry) {
											Vector<Object> values = entry.values;
											int nChildren = entry.indexChildren;
											// The category value is cast to String. A non-string
											// value in categoryColumn throws ClassCastException,
											// and an index beyond the summary values throws
											// IndexOutOfBoundsException.
											String name = (String)values.get(categoryColumn);
											tagList.add(name, nChildren);
										}
									},notesFound.value, readMask, ptr, noEntriesSkipped);
								} finally {
									Os.OSUnlockObject( hBuffer );
								}
							} finally {
								Os.OSMemFree(hBuffer);
							}
						} while ( (signalFlags.value & 0x20) != 0);	// more entries to read
					} finally {
						indexPos.free();
					}
				} finally {
					closeCollection(hColl);
				}
			} finally {
				closeDatabase(hdb);
			}
		} finally {
			Global.NotesTermThread();
		}

		// Done!
		return tagList;
	}
	
	
	private long openDatabase() throws NException {
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		// If we use the user database, just grab its NSF
		if(database==null && ctx!=null) {
			return ctx.getUserDatabaseHandle();
		}

		// Otherwise, open the db from its name
		// If the name is empty, open the default one
		String dbPath = StringUtil.isNotEmpty(database) ? database : module.getDatabasePath();
		long hdb = Nsf.NSFDbOpen(dbPath);
		return hdb;
	}

	private void closeDatabase(long hdb) throws NException {
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		// If we did not use the user db, close it
		if(database!=null || ctx==null) {
			Nsf.NSFDbClose(hdb);
		}
	}
	
	private long openCollection(long hdb) throws NException {
		// Find the view id
		if(viewId==0) {
			viewId = Nif.NIFFindView(hdb, viewName);
		}
		// If the view index is not found, we cannot compute anything
		// TODO Throw exception or simply return an empty view?
		if(viewId==0) {
			throw new NException(null, ResourceHandler.getString("TagCloudContent.Unknownview0indatabase1"), new Object[] {viewName, database}); //$NON-NLS-1$
		}
		
		// Open collection using NIF API
		long hColl = Nif.NIFOpenCollection(hdb, hdb, viewId, (short)0, 0L, null, null, null, null);
		return hColl;
	}

	private void closeCollection(long hColl) throws NException {
		Nif.NIFCloseCollection(hColl);
	}


	
	
	
}
