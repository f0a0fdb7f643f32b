package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.CountOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.adapter.ServletMatch;
import com.ibm.designer.runtime.domino.adapter.security.AdminPermission;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterHttpSession;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterServletContext;
import com.ibm.designer.runtime.domino.bootstrap.adapter.DominoHttpXspNativeContext;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.domino.xsp.module.nsf.runtime.NotesApplication;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.ApplicationSessionListener;
import com.ibm.xsp.application.PersistenceServiceSessionListener;
import com.ibm.xsp.config.ConfigureCoreListener;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.library.LibraryServiceLoader;
import com.ibm.xsp.library.LibraryWrapper;
import com.ibm.xsp.webapp.FacesModuleResourceServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionListener;

import lotus.domino.NotesException;
import lotus.domino.local.Database;
import lotus.domino.local.Session;

import org.osgi.framework.Bundle;

/**
 * Module associated to a NSF application.
 */
public final class NSFComponentModule extends ComponentModule {

	public static final boolean SHARED_TEMPLATE_MODULE = true;
	
	// When the designer or server refreshes the application, first check 
	// if the current DXL cached is not stale by another refresh. 
	// The refresh maybe deferred to later if it is less than 2s
	public static final long LASTCHECK_THRESHOLD = 2000; 
	public static final int DEFAULT_APPLICATIONTIMEOUT = 30; // mns
	public static final int DEFAULT_SESSIONTIMEOUT = 30; // mns
	
	private static final String SERVLET_XSPENGINE_CLASS = "com.ibm.xsp.webapp.DesignerFacesServlet";
	private static final String SERVLET_XSPRESOURCES_CLASS = "com.ibm.xsp.webapp.DesignerModuleResourceServlet";
	private static final String SERVLET_TEST_CLASS = "com.ibm.designer.runtime.domino.adapter.servlet.TestServlet";
	
	// Module associate to this NSF if it is in a library.
	// There is no reciprocal link from the template database to this module.
	// The setter ensures to maintain the dataModule count
	private NSFComponentModule templateModule;	
	private int dataModuleCount;
	
	// Application is nsf
	private NotesApplication notesApplication;
	
	// File system entry in the NSF
	private RuntimeFileSystem fileSystem;
	
	// Module specific class loader
	private ModuleClassLoader moduleClassLoader;
	
	// Applications resources
	private String dbPath;
	private String templatedbPath;
	private Servlet xspEngineServlet;
	private Servlet xspResourcesServlet;
	private Servlet testServlet;
	private DBCache dbCache;
	
	// Time of the last design refresh check
	private long lastCheckRefresh;
	
	// Last Designer save
	private static long lastDesignerSave = -1;
	
	/** unVerifiedSignatures contains a list of design elements signed with another signer than the 
	 *  database.
	 *  Any signature that is validated is added to verifiedNoteSignatures so that
	 *  we can quickly check if a note has already been verified.
	 *  verifiedNoteSignatures is protected by itself
	 */	
	private ArrayList<Object> unverifiedSignatures;
	private HashSet<Integer> verifiedNoteSignatures;
	
	// This is a list of signers that we don't need to check for "partially trusted" design
	private HashSet<String> uncheckedSigners;
	
	// Cache of the ECL handles, only used on the client
	private HashMap<Long,topLevelEcl> eclTopLevelHandleCache;
	private HashMap<Integer,Long> eclHandleCache;
	
	public static final String AXIS_BUNDLE_ID = "org.apache.axis";
	
	public NSFComponentModule(LCDEnvironment env, NSFService service, String moduleName, String dbPath) {
		super( env, service, moduleName, true /*enabled*/ );
		this.dbPath = dbPath;

		uncheckedSigners = new HashSet<String>();
		
		if (NotesContext.isClient()) {
			eclTopLevelHandleCache = new HashMap<Long,topLevelEcl>();
			eclHandleCache = new HashMap<Integer,Long>();
		} else {
			unverifiedSignatures = new ArrayList<Object>();
			verifiedNoteSignatures = new HashSet<Integer>();
		}
	}
	
	public void destroyModule() {
		// Clear any reference to NSF
		NotesContext notesContext = new NotesContext(this);
		NotesContext.initThread(notesContext);
		try {
			if(notesApplication!=null) {
				notesApplication.recycle();
			}
			super.destroyModule();
		} finally {
			NotesContext.termThread();
		}
	}
	
	protected LCDAdapterServletContext createServletContext() {
		return new LCDAdapterServletContext(this, createContextParameters()) {
			// The module is taken from the current thread's NotesContext, so when a data module
			// runs through its template's servlets, lookups go to the data module. With no context
			// bound, the owning module is used.
			public ComponentModule getComponentModule() {
				// Hook on the NotesContext to check if the module should be swapped
				NotesContext ctx = NotesContext.getCurrentUnchecked();
				NSFComponentModule module = ctx!=null ? ctx.getModule() : NSFComponentModule.this;
				return module;
			}
			// Attributes of the module in the current context win. When that is a different
			// module, the owning module's attributes are the fallback; otherwise a miss is null.
			public Object getAttribute(String name) {
				ComponentModule module = getComponentModule();
				Object value = module.getServletContextAttributes().get(name);
				if(value!=null) {
					return value;
				}
				if(module!=NSFComponentModule.this) {
					Hashtable<String,Object> attributes = NSFComponentModule.this.getServletContextAttributes();
					return attributes.get(name);
				}
				return null;
			}
		};
	}
	
    public DBCache getDBCache() {
    	if(dbCache==null) {
    		dbCache = new DBCache();
    	}
    	return dbCache;
    }
    
    public static void setLastDesignerSave(long time) {
    	lastDesignerSave = time;
    }

	public void checkTimeout(long now) {
		// The ended sessions' listeners load the application's classes: the module's context is bound
		NotesContext.initThread(new NotesContext(this));
		try {
    	super.checkSessionTimeout(now);
		} finally {
			NotesContext.termThread();
		}
    }
	
    public Map<String,LCDAdapterHttpSession> getSessions() {
    	SecurityManager sm = System.getSecurityManager();
    	if(sm!=null) {
    		try {
	            sm.checkPermission(new AdminPermission("AdminPermission.debug"));
            } catch(Exception ex) {
	            if(AdapterLogger.MODULE.isWarnEnabled()) {
	            	String msg = ResourceHandler.getLoggingString("warn.NSFComponentModule.GetSessionsPermissionDenied");
					AdapterLogger.MODULE.warnp(this, "getSessions", msg);
				}
            	return null;
            }
    	}
        // When the current request belongs to a data module whose template is this module,
        // sessions are stored on the data module, so each data module keeps its own sessions apart
        // from the others sharing the template. The same redirection is repeated in the session
        // methods below.
        NotesContext ctx = NotesContext.getCurrentUnchecked();
    	if(ctx!=null) {
	    	NSFComponentModule m = ctx.getModule();
	    	if(m.templateModule==this) {
	    		// Session for the template module are only cached on the template module
	    		return m.getSessions();
	    	}
    	}
    	// If it not extracted from a template, return the sessions for this module
    	return super.getSessions();
    }
           
    /** Returns the number of active sessions
     */
    public int getSessionCount() {
        NotesContext ctx = NotesContext.getCurrentUnchecked();
    	if(ctx!=null) {
	    	NSFComponentModule m = ctx.getModule();
	    	if(m.templateModule==this) {
	    		// Session for the template module are only cached on the template module
	    		Map<String,LCDAdapterHttpSession> sessions = m.getSessions();
	    		return sessions==null ? 0 : sessions.size();
	    	}
    	}
    	// If it not extracted from a template, return the sessions for this module
    	Map<String,LCDAdapterHttpSession> sessions = super.getSessions();
		return sessions==null ? 0 : sessions.size();
    }
    
    public LCDAdapterHttpSession getSession(String sessionId) {
        NotesContext ctx = NotesContext.getCurrentUnchecked();
    	if(ctx!=null) {
	    	NSFComponentModule m = ctx.getModule();
	    	if(m.templateModule==this) {
	    		// Session for the template module are only cached on the template module
	    		return m.getSession(sessionId);
	    	}
    	}
    	return super.getSession(sessionId);
    }
    
    public void addSession(String sessionId, LCDAdapterHttpSession session) {
        NotesContext ctx = NotesContext.getCurrentUnchecked();
    	if(ctx!=null) {
	    	NSFComponentModule m = ctx.getModule();
	    	if(m.templateModule==this) {
	    		// Session for the template module are only cached on the template module
	    		m.addSession(sessionId, session);
	    		return;
	    	}
    	}
    	super.addSession(sessionId, session);
    }

    public void removeSession(String sessionId) {
        NotesContext ctx = NotesContext.getCurrentUnchecked();
    	if(ctx!=null) {
	    	NSFComponentModule m = ctx.getModule();
	    	if(m.templateModule==this) {
	    		// Session for the template module are only cached on the template module
	    		m.removeSession(sessionId);
	    		return;
	    	}
    	}
    	super.removeSession(sessionId);
    	
        // On the client, once the last session is gone, lastCheckRefresh is reset to 0 so the next
        // shouldRefresh check is not held back by the threshold, and the cached full-text flag is
        // dropped. The getSessionCount result is not used.
        if(NotesContext.isClient()) {
    		getSessionCount();
			Map<String, LCDAdapterHttpSession> sessions = getSessions();
    		if(sessions==null || sessions.isEmpty()) {
    			// Reset the fullrefresh
    			lastCheckRefresh = 0;
        		if(dbCache!=null) {
        			dbCache.ftIndexed = null;
        		}
    		}
    	}
    }

    @Override
    public boolean isExpired(long now) {
    	// Prevent module expiration if it is part of a library
    	if(dataModuleCount>0) {
    		return false;
    	}
    	return super.isExpired(now);
    }

	@Override
    public EventListener[] createEventListeners() {
		// A data module does not create the core configuration listener, because its template
		// already provides it. The listener arrays are static and shared by all modules.
		if(getTemplateModule()!=null) {
			return null;
		}
		return eventListeners;
	}
	private static EventListener[] eventListeners = new EventListener[] {
		new ConfigureCoreListener()
	};

	@Override
	public HttpSessionListener[] createSessionListeners() {
		return httpListeners;
	}
	private static HttpSessionListener[] httpListeners = new HttpSessionListener[] {
		new ApplicationSessionListener(),
		new PersistenceServiceSessionListener()
	};

	/** Class representing a topLevelEcl handle (at servlet level) and all it's created
	 *  ECL obj handles
	 */
	private static final class topLevelEcl {
		long handle;
		HashSet<Long> handleList;
		
		public topLevelEcl(long handle) {
			this.handle = handle;
			handleList = new HashSet<Long>();
		}
		
		public void addHandle(long handle) {
			handleList.add(handle);
		}
		
		public boolean hasHandle(long handle) {
			return handleList.contains(handle);
		}
	}
	
	public void putTopLevelEclHandle(long handle) {
		if(eclTopLevelHandleCache==null) return;
		topLevelEcl topEcl = new topLevelEcl(handle);
		eclTopLevelHandleCache.put(Long.valueOf(handle), topEcl);
	}
	
	public void addHandleToTopLevel(long handle, long handleToAdd) {
		if(eclTopLevelHandleCache==null) return;
		topLevelEcl work = eclTopLevelHandleCache.get(Long.valueOf(handle));
		if(work != null && !work.hasHandle(handleToAdd)) {
			work.addHandle(handleToAdd);
		}
	}
	
	public boolean topLevelContainsHandle(long handle, long checkHandle) {
		if(eclTopLevelHandleCache==null) return false;
		topLevelEcl work = eclTopLevelHandleCache.get(Long.valueOf(handle));
		if(work != null) {
			return work.hasHandle(checkHandle);
		}
		return false;
	}
	
	public HashMap<Integer,Long> getEclHandleCache(){
		return eclHandleCache;
	}
	
	/** returns a valid eclHandle associated with the Note's noteid
	 * @param Integer noteid
	 * @return long handle or 0
	 */
	public long getEclHandle(int noteid) {
		// 0 means there is no cached handle, and it is also what is returned on the server, where
		// the cache is not created.
		if(eclHandleCache == null) return 0;
		if(eclHandleCache.containsKey(noteid)) {
			return eclHandleCache.get(noteid).longValue();
		}
		return 0;
	}
	
	/**
	 * @param int noteid of document
	 * @param long ECL handle
	 */
	public void putEclHandle(int noteid, long handle) {
		if(eclHandleCache != null) {
			eclHandleCache.put(noteid, Long.valueOf(handle));
		}
	}
	
	/** frees ECL handles
	 */
	public void freeEclHandles() {
		// The lock is eclHandleCache itself; the handles stored for each top-level entry are not
		// freed individually here, only the top-level handles.
		if(eclHandleCache != null) {			
			synchronized(eclHandleCache) {
				eclHandleCache.clear();
			
				if(eclTopLevelHandleCache != null) {
					Set<Long> itset = eclTopLevelHandleCache.keySet();
					Iterator<Long> i = itset.iterator();
					while (i.hasNext()) {
						long handle = i.next();
						NotesContext.freeEclHandle(handle);
					}
					eclTopLevelHandleCache.clear();
				}
			}
		}
	}
	
	/** Context parameters of the module servlet context.
	 */
    public Hashtable<String,String> createContextParameters() {
    	Hashtable<String,String> map = new Hashtable<String, String>();
		map.put("com.sun.faces.verifyObjects","false");
    	
        map.put("com.ibm.xsp.SHARED_CONFIG", "true");
        map.put("com.sun.faces.forceLoadConfiguration", "true");
		
		return map;
    }

	/**
	 * When the NSF names a template, the thread context is released while the template module is
	 * loaded and rebound in finally, so the load never runs under this module's context. Base
	 * initialization, and therefore doInitModule, only runs when there is no template. The
	 * timeouts are read from the template's application when one exists.
	 */
	public void initModule() {
		NotesContext notesContext = new NotesContext(this);
		NotesContext.initThread(notesContext);
		try {
			// Check the current NSF if it defines some templates
	        templatedbPath = notesContext.loadTemplateDBName();
	        if(StringUtil.isNotEmpty(templatedbPath)) {
	        	NSFService srv = (NSFService)getHttpService();
	        	// Unlock the thread while loading a module
	        	try {
		        	NotesContext.termThread();
		        	try {
		        		// Normalize the module name case when the file system is case insensitive
		        		String actualModuleName = templatedbPath;
		        		// On a case-insensitive file system the name is lowercased, so "Lib.nsf"
		        		// and "lib.nsf" resolve to the same loaded template module.
		        		if( NSFService.FILE_CASE_INSENSITIVE ) {
		        			actualModuleName = templatedbPath.toLowerCase();
		        		}
		        		setTemplateModule(srv.loadModule(actualModuleName));
						// Ensure the module was loaded correctly
						if(templateModule==null) {
					        throw new RuntimeException(StringUtil.format(ResourceHandler.getString("NSFComponentModule.Singlecopydatabase0doesnotexist"),templatedbPath));
						}
					} finally {
						NotesContext.initThread(notesContext);
					}
				} catch (ServletException ex) {
			        throw new RuntimeException(StringUtil.format(ResourceHandler.getString("NSFComponentModule.Errorwhileloadingsinglecopydataba"),templatedbPath),ex);
				}
	        }
	        
	        if(templateModule==null) {
	        	super.initModule();
	        }

			setApplicationTimeout(getNotesApplication().getPropertyAsInteger("xsp.application.timeout", DEFAULT_APPLICATIONTIMEOUT));
			setSessionTimeout(getNotesApplication().getPropertyAsInteger("xsp.session.timeout", DEFAULT_SESSIONTIMEOUT));
        } finally {
			NotesContext.termThread();
        }
	}
	
	protected void doInitModule() {
        // Resolve the NSF content
        initNSFData(NotesContext.getCurrent(),false);
        
		ClassLoader moduleParentClassLoader = null;
		
		if( Platform.getInstance().getName().equals("Notes") ) {
			 moduleParentClassLoader = NotesClientClassLoader.getInstance();
		} else {
			 String prop = System.getProperty("com.ibm.domino.http.bootstrap.BootstrapOSGIClassLoader");
			 if( !StringUtil.isEmpty(prop) ) {
				 moduleParentClassLoader = NotesClientClassLoader.getInstance();
			 } else {
				 moduleParentClassLoader = getClass().getClassLoader();
			 }
		}
        
        // Prepare the class loader
    	moduleClassLoader = new ModuleClassLoader( moduleParentClassLoader, this );
    	
    	// Prepare the application properties
        notesApplication = new NotesApplication(this);
        
        verifyLibraryDepends();
        
        // The Axis class loader is added as an extra dependency only when
        // xsp.depend.org.apache.axis is set. If the bundle is absent, getBundle returns null and
        // loadClass then throws NullPointerException, which is not caught here.
        boolean loadAxisJars = notesApplication.getPropertyAsBoolean("xsp.depend.org.apache.axis");
        if (loadAxisJars){
        	// Get the Axis bundle
   		    Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(AXIS_BUNDLE_ID);
		    try {
		    	// Load a known Axis class to get the bundle ClassLoader
		    	Class randomAxisClass = bundle.loadClass("org.apache.axis.client.Service");
		    	ClassLoader AxisClassLoader = randomAxisClass.getClassLoader();
		    	moduleClassLoader.addExtraDepend(AxisClassLoader);
		    } catch (ClassNotFoundException e) {
		    	// "Add Axis Failed"
		    	if(AdapterLogger.MODULE.isWarnEnabled()) {
		    		String msg = ResourceHandler.getLoggingString("warn.NSFComponentModule.AddAxisFailed");
		    		AdapterLogger.MODULE.warnp(this, "doInitModule", msg);
		    	}
		    }
        }
    	
    	// Temp value until the application has been fully deployed
    	lastCheckRefresh = System.currentTimeMillis();
    	
    	// If transient is set, then set persistent sessions to false
    	boolean shouldPersist = !notesApplication.getPropertyAsBoolean("xsp.session.transient",false);
    	if(shouldPersist!=isPersistentSessions()) {
    		setPersistentSessions(shouldPersist);
    	}
    }

	// Register the dependencies to xsp libraries
	private void verifyLibraryDepends() {
		String dependsStr = notesApplication.getProperty("xsp.library.depends");
		if(dependsStr==null || dependsStr.length()==0 ) {
			return;
		}
		
		List<ClassLoader> extraLibs = null;
		StringBuilder extraLibIds = new StringBuilder();
		StringBuilder missingLibIds = null;
		
		// Each comma-separated ID is resolved. Unknown IDs are published as xsp.library.missing.
		// Libraries that are not global add their class loader and are listed in
		// xsp.library.extra, whose trailing comma is removed.
		String[] dependArr = StringUtil.splitString(dependsStr, ',');
		for(String libId: dependArr) {
			LibraryWrapper lib = LibraryServiceLoader.getLibrary(libId);
			if(lib==null) {
				if(missingLibIds==null) {
					missingLibIds = new StringBuilder(libId);
				} else {
					missingLibIds.append(',').append(libId);	
				}
			} else if(!lib.isGlobalScope()) {
				ClassLoader libLoader = lib.getClassLoader();
				if(extraLibs==null) {
					extraLibs = new ArrayList<ClassLoader>();
				}
				extraLibs.add(libLoader);	
				extraLibIds.append(libId).append(',');
			}
		}
		
		if(extraLibs!=null) {
			// Register the class loaders of the non global libraries
			moduleClassLoader.setExtraDepends(extraLibs);
			extraLibIds.deleteCharAt(extraLibIds.length()-1); // Remove the last ','
	    	String extraIdsStr = extraLibIds.toString();
			LCDAdapterServletContext adapterContext = (LCDAdapterServletContext)getServletContext();
			adapterContext.setInitParameter("xsp.library.extra",extraIdsStr);
		}
		
		if(missingLibIds!=null) {
			LCDAdapterServletContext adapterContext = (LCDAdapterServletContext)getServletContext();
			adapterContext.setInitParameter("xsp.library.missing",missingLibIds.toString());
		}
	}
    
	protected boolean shouldGZip( String resName, int length ) {
		// Check with the application property
		String compressMode = notesApplication.getProperty("xsp.compress.mode");
		// The base rule is used only when xsp.compress.mode is empty or starts with "gzip"; any
		// other mode turns compression off.
		if(StringUtil.isNotEmpty(compressMode) && !compressMode.startsWith("gzip")) {
			return false;
		}
		return super.shouldGZip(resName, length);
	}
	
    private void initNSFData(NotesContext notesContext, boolean refresh) {
        try {
            NotesDatabase db = notesContext.getNotesDatabase();
            // Compute NSF file system entry
            RuntimeFileSystem fs = new RuntimeFileSystem();
            fs.refresh(db);
            fileSystem = fs;
        } catch( NotesAPIException ex ) {
        	if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
        		String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "initNSFData", ex, debugMsg);
        	}
        	throw new RuntimeException(ex);
        }
    }

	protected void doDestroyModule() {
		if(templateModule!=null) {
			setTemplateModule(null);
		}
		if(xspEngineServlet!=null) {
			xspEngineServlet.destroy();
			xspEngineServlet = null;
		}
		if(xspResourcesServlet!=null) {
			xspResourcesServlet.destroy();
			xspResourcesServlet = null;
		}
		if(testServlet!=null) {
			testServlet.destroy();
			testServlet = null;
		}
		if(moduleClassLoader!=null) {
			moduleClassLoader.cleanup();
		}
	}
    
    /**
     * Order of precedence: the client launch XPage, then index.html, then index.htm, then the base
     * default. Only the client uses dbName.
     */
    public String getWelcomePage(String dbName) {
    	// If it's on the client:
		// First check if the NSF defines a client launch page for the Notes
    	// Client
    	if(NotesContext.isClient()) {
    		String homePage = getClientLaunchXPage(dbName);
    		if(StringUtil.isNotEmpty(homePage)) {
    			return homePage;
    		}
    	}
    	// Test the file system to see if there are any html page
    	// This has to be done in that order for precedence
    	if(getRuntimeFileSystem().exists("index.html")){
    		return "index.html";
    	}
    	if(getRuntimeFileSystem().exists("index.htm")){
    		return "index.htm";
    	}
    	return super.getWelcomePage();
    }
    
    // Flag set on the icon of the NSF
	private final static char FLAG_NORMAL_XPAGE = '!';
	private final static char FLAG_CLIENT_XPAGE = '?';
    
    /**
     * Each call opens its own Notes thread and session on dbName and recycles everything in
     * finally, because it can run outside a module context. The launch page is returned only when
     * the icon note flags contain FLAG_CLIENT_XPAGE.
     */
    private String getClientLaunchXPage(String dbName) {
        String launchXPage = null;
        
    	if( StringUtil.isNotEmpty(dbName) ) {
			try {
		        NotesSession.notesInitThread();
		        try {
			        NotesSession session = new NotesSession();
		        	try {
			            NotesNote iconNote = null;
						NotesDatabase db = session.getDatabase( dbName );
			            if( db != null ) {
			            	db.open();
							try {
					            // Special note id of the design icon
					            int iconNoteId = db.getSpecialNoteID( 0 );
				                iconNote = db.openNote( iconNoteId, 0 );
					            String flags = iconNote.getItemValueAsString("$Flags");
					            if( StringUtil.isNotEmpty(flags) && flags.indexOf(FLAG_CLIENT_XPAGE) != -1 ) {
						            launchXPage = iconNote.getItemValueAsString("$DefaultClientXPage");
					            }
							} finally {
								if(iconNote!=null) {
									iconNote.recycle();
								}
								db.recycle();
							}
			            }
		        	} finally {
			        	session.recycle();
		        	}
		        } finally {
			        NotesSession.notesTermThread();
		        }				
    		} catch( NotesAPIException e ) {
    			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
    				String debugMsg = "";
					AdapterLogger.MODULE.traceDebugp(this, "getClientLaunchXPage", e, debugMsg);
    			}
    		}
    	}
    	return launchXPage;
    }
    
    public String getHomePage() {
        try {
        	if(NotesContext.isClient()) {
        		return getHomePage( FLAG_CLIENT_XPAGE, "$DefaultClientXPage" );
        	}
        	return getHomePage( FLAG_NORMAL_XPAGE, "$DefaultXPage" );
        } catch( Exception ex ) {
        	if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
        		String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "getHomePage", ex, debugMsg);
        	}
        }
        return null;
    }
    
    private String getHomePage( char flag, String itemName ) throws NotesAPIException {
        NotesDatabase db = NotesContext.getCurrent().getNotesDatabase();
        NotesNote iconNote = null;
        try {
            // Special note id of the design icon
            int iconNoteId = db.getSpecialNoteID( 0 );
            iconNote = db.openNote( iconNoteId, 0 );
            
            String flags = iconNote.getItemValueAsString("$Flags");
            if( StringUtil.isNotEmpty(flags) && flags.indexOf(flag) != -1 ) {
            	// Return the home pages
                return iconNote.getItemValueAsString(itemName);
            }
        } finally {
	        // iconNote is null if openNote throws. The exception from recycle then replaces the
	        // original one, and getHomePage() logs it and returns null.
	        iconNote.recycle();
        }
        return null;
    }

	public NotesApplication getNotesApplication() {
		if(templateModule!=null) {
			return templateModule.getNotesApplication();
		}
		return notesApplication;
	}
    
    /** Check if the Domino database has been modified. This is used for
     * the development mode when the NSF is changed.
     */
    public boolean shouldRefresh() {
	    try {
	    	// On the client, no check is made until Designer has reported a save after the last
	    	// check; a value below 0 means no save has been seen yet.
	    	if(NotesContext.isClient() && (lastDesignerSave<0 || lastCheckRefresh > lastDesignerSave)) {
	    		return false;
	    	}
	    	
	    	NotesContext ctx = NotesContext.getCurrent();
	    	long now = System.currentTimeMillis();
	    	// Check the time threshold, minimum at LASTCHECK_THRESHOLD
	    	if(lastCheckRefresh + NSFComponentModule.LASTCHECK_THRESHOLD >= now ) {
	    		return false;
	    	}
	    	// Assign the lastCheckRefresh right away, so other threads don't contend
	    	lastCheckRefresh = now;
	    	
	    	// Check now if a refresh is required
	        NotesDatabase db = ctx.getNotesDatabase();
	        long lastModDate = db.getLastNonDataModificationDate();
	        long lastModDate1 = getRuntimeFileSystem().getLastModificationDate();
	        // The design is stale when the database's last non-data change is newer than what the
	        // runtime file system loaded.
	        if( lastModDate > lastModDate1 ) {
	    		if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
	    			AdapterLogger.MODULE.traceDebug( "Design has been modified - Module is reloaded ({0} - {1})", new Object[]{ new Date(lastModDate), new Date(getRuntimeFileSystem().getLastModificationDate()) } );
	    		}
	    		return true;
	        }
	        return false;
		} catch( NotesAPIException ex ) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "shouldRefresh", ex, debugMsg);
			}
		}
		// Refresh by default
		return true;
	}
	
    /** Refresh the current module. This is typically called when the Designer
     * saves some design elements. This method returns true if the refresh was
     * fully done, false if the module should be reloaded.
     */
    public synchronized boolean refresh() {
    	Map<String,RuntimeFileSystem.NSFResource> oldResources = getRuntimeFileSystem().getAllResources();
		boolean forceFullRefresh = moduleClassLoader.forceFullRefresh();
        
        notesApplication.notifyDeploymentStarted();
        try {
			if(NotesContext.isClient()) {
				// free eclcalc ECL handles per database instance
				freeEclHandles();
			}
			
        	// Clear the database specific cache (especially FT index)
        	dbCache = null;
        	
        	// Reload the NSF contents
            NotesContext notesContext = NotesContext.getCurrent();
            initNSFData(notesContext,true);
            
			// A change in the design => Discard the cached global objects
			if(shouldDiscardClassLoader(oldResources)) {
				// Check the way the classloader is discarded (only for full refresh)
				if(!forceFullRefresh) {
					boolean nx = moduleClassLoader.nonXPagesClassLoaded();
					if(nx) {
						// Some classes were loaded outside of XPages: let the application decide
						forceFullRefresh = getNotesApplication().getPropertyAsBoolean("xsp.application.forcefullrefresh", false);
					}
				}
				// Reset the classloader
				moduleClassLoader.resetDynamicClassLoader();
			}			
			
			// Reset the cached verified NoteSignatures, so the signers that maybe have been removed at the database level are removed as well
			if(verifiedNoteSignatures!=null) {
				verifiedNoteSignatures.clear();
			}
            if(unverifiedSignatures!=null) {
            	unverifiedSignatures.clear();
            }
            uncheckedSigners.clear();
            
        } finally {
            notesApplication.notifyDeploymentFinished();
        }
        
        // Now check if we have to notify the applications of the refresh
        ApplicationFactory applicationFactory = (ApplicationFactory)FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
        Application app = applicationFactory.getApplication();
        if(app instanceof ApplicationEx) {
        	ApplicationEx appEx = (ApplicationEx)app;
        	appEx.refresh();
        }  
        
        // A false return tells the caller to reload the whole module, for example after a change
        // to faces-config.xml, WEB-INF/lib or WEB-INF/classes outside WEB-INF/classes/xsp.
        if(forceFullRefresh || shouldDiscardModule(oldResources)) {
        	// Refresh was not full (ie the java classes have changes)
        	return false;
        }
        return true;
    }
    
    /**
     * A resource that was added, has a changed timestamp, or was removed counts as a change. Any
     * such change under WEB-INF/lib or WEB-INF/classes requires a new class loader.
     */
    private boolean shouldDiscardClassLoader( Map<String,RuntimeFileSystem.NSFResource> oldResources ) {
        Map<String,RuntimeFileSystem.NSFResource> newResources = getRuntimeFileSystem().getAllResources();
        
        // Check if files have been added or changed
        for( RuntimeFileSystem.NSFResource r: newResources.values() ) {
        	RuntimeFileSystem.NSFResource oldR = oldResources.get(r.getPath());
        	if(oldR!=null) {
            	// Check the time stamp
            	long ts1 = r.getLastModificationDate();
            	long ts2 = oldR.getLastModificationDate();
            	if(ts1!=ts2) {
                	// Check the resource specific discard
    	            if(shouldDiscardClassLoader(r)) { 	
    	            	return true;
    	            }
            	}
        	} else {
            	// New resource check the specific discard 
	            if(shouldDiscardClassLoader(r)) { 	
	            	return true;
	            }
        	}
        }
        
        // Check if files have been deleted
        if(!oldResources.isEmpty()) {
            for( RuntimeFileSystem.NSFResource oldR: oldResources.values() ) {
            	if(!newResources.containsKey(oldR.getPath())) {
                	// Check the resource specific discard
    	            if(shouldDiscardClassLoader(oldR)) { 	
    	            	return true;
    	            }
            	}
            }
        }
        
		return false;
    }

	private boolean shouldDiscardClassLoader( RuntimeFileSystem.NSFResource r ) {
		String path = r.getPath();
		if(path.startsWith("WEB-INF/lib")) {
			return true;
		}
		if(path.startsWith("WEB-INF/classes")) {
			return true;
		}
		return false;
	}
    
    // Files in this list will trigger a discard of the module
    private static String[] FULLREFRESH_RESOURCES = {
    	"WEB-INF/faces-config.xml"
    };
    
    private boolean shouldDiscardModule( Map<String,RuntimeFileSystem.NSFResource> oldResources ) {
        Map<String,RuntimeFileSystem.NSFResource> newResources = getRuntimeFileSystem().getAllResources();
        
        // Check if files have been added or changed
        for( RuntimeFileSystem.NSFResource r: newResources.values() ) {
        	RuntimeFileSystem.NSFResource oldR = oldResources.get(r.getPath());
        	if(oldR==null) {
            	// Check the resource specific discard (faces-config for sample)
	            if(shouldDiscardModule(r)) { 	
					return true;
	            }
        	} else {
            	// Check the time stamp
            	long ts1 = r.getLastModificationDate();
            	long ts2 = oldR.getLastModificationDate();
            	if(ts1!=ts2) {
                	// Check the resource specific discard (faces-config for sample)
    	            if(shouldDiscardModule(r)) { 	
    	            	return true;
    	            }
            	}
            }
        }
        // Check if files have been deleted
        if(!oldResources.isEmpty()) {
            for( RuntimeFileSystem.NSFResource oldR: oldResources.values() ) {
            	if(!newResources.containsKey(oldR.getPath())) {
                	// Check the resource specific discard (faces-config for sample)
    	            if(shouldDiscardModule(oldR)) { 	
    	            	return true;
    	            }
            	}
            }
        }
		return false;
    }
    
	/**
	 * Resources under WEB-INF/classes/xsp are excluded, so they only reset the class loader and do
	 * not discard the module.
	 */
	private boolean shouldDiscardModule( RuntimeFileSystem.NSFResource r ) {
		boolean refresh = false;
		String path = r.getPath();
		// Check the body path
		for( int i=0; i<FULLREFRESH_RESOURCES.length; i++ ) {
			if(StringUtil.equals(path,FULLREFRESH_RESOURCES[i])) {
				refresh = true;
				break;
			}
		}
		if(!refresh) {
			if(path.startsWith("WEB-INF/lib")) {
				refresh = true;
			} else if(path.startsWith("WEB-INF/classes")) {
				if(!path.startsWith( "WEB-INF/classes/xsp")) {
					refresh = true;
				}
				
			}
		}
		if(refresh) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				AdapterLogger.MODULE.traceDebug( "Module is discarded and reloaded because resource {0} changed", new Object[]{path} );
			}
			return true;
		}
		return false;
	}
	
	public RuntimeFileSystem getRuntimeFileSystem() {
		if(templateModule!=null) {
			return templateModule.getRuntimeFileSystem();
		}
		return fileSystem;
	}

	public String getDatabasePath() {
		return dbPath;
	}

	public void setTemplateDatabasePath(String tdpPath) {
		this.templatedbPath = tdpPath;
	}

	public String getTemplateDatabasePath() {
		return this.templatedbPath;
	}

	public NSFComponentModule getTemplateModule() {
		return templateModule;
	}

	/**
	 * Keeps the template's dataModuleCount in step with the link: the old template is decremented
	 * before the new one is incremented. Setting the same module again leaves the count unchanged,
	 * and setting null only decrements. Each count change is made while holding the lock on the
	 * template module itself.
	 */
	public void setTemplateModule(NSFComponentModule module) {
		// Decrement the counter
		if(templateModule!=null) {
			synchronized (templateModule) {
				templateModule.dataModuleCount--;
            }
		}
		
		// Assign the template module
		this.templateModule = module;
		if(module!=null) {
			// Increment the counter
			synchronized (module) {
				templateModule.dataModuleCount++;
            }
		}
	}

	public ClassLoader getModuleClassLoader() {
		if(templateModule!=null) {
			return templateModule.getModuleClassLoader();
		}
		
		return moduleClassLoader;
	}

	/** Adds a signer that does not need to be checked
	 * @param signer
	 */
	protected void addUncheckedSigner(String signer) {
		uncheckedSigners.add(signer);
	}
	
	/** Returns the unchecked signers
	 */
	protected HashSet<String> getUnCheckedSigners() {
		return uncheckedSigners;
	}
	
	/** Adds a NoteSignatureInfo object to the list of unverified signatures
	 * @param NoteSignatureInfo sigInfo
	 */
	protected void addUnVerifiedSignature( Object signInfo ) {
		if(unverifiedSignatures!=null) {
			unverifiedSignatures.add(signInfo);
		}
	}
	
	/** returns the unverified signature list
	 * @return ArrayList of NoteSignatureInfo objects
	 */
	protected ArrayList<Object> getUnVerifiedSignatures() {
		if(unverifiedSignatures!=null) {
			return unverifiedSignatures;
		}
		// This creates the list on first use, for example on the client where the constructor does
		// not.
		return unverifiedSignatures = new ArrayList<Object>();
	}
	
	/** Returns true if the note's signature has already verified
	 * @param int noteid
	 * @return boolean
	 */
	protected boolean getVerifiedNoteSignature(int noteid) {
		if( verifiedNoteSignatures!=null ) {
			// Synchronise just to be on the safe side
			synchronized(verifiedNoteSignatures) {
				return verifiedNoteSignatures.contains(noteid);
			}
		}
		return false;
	}
	
	/** Marks the note's signature as verified
	 * @param int noteid
	 */
	protected void addVerifiedNoteSignature(int noteid) {
		if( verifiedNoteSignatures!=null ) {
			synchronized(verifiedNoteSignatures) {
				if(!verifiedNoteSignatures.contains(noteid)) {
					verifiedNoteSignatures.add(noteid);
				}
			}
		}
	}

	public boolean exists() {
		try {
			// Check if the NSF exists
			NotesSession.notesInitThread();
	        try { 
        		NotesSession session = new NotesSession();
				return session.databaseExists(getDatabasePath());
			} finally {
				NotesSession.notesTermThread();
	        }
		} catch (NotesAPIException ex) {
			// Couldn't find database
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				AdapterLogger.MODULE.traceDebugp(this, "doCheckExists", ex, "Error getting database {0}, assuming does not exist.", new Object[]{getModuleName()});
			}
		}
		return false;
	}

	protected void writeResourceContent(ServletInvoker invoker, String resName) throws IOException {
		NotesContext ctx = NotesContext.getCurrent();
		try {
			RuntimeFileSystem rt = getRuntimeFileSystem();
			RuntimeFileSystem.NSFResource res = rt.getResource(resName);
			if(res instanceof RuntimeFileSystem.NSFFile) {
				RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile)res;
				int length = (int)file.getSize();
				// The Content-Length must be the compressed size, so when it is not cached the
				// file is compressed once into a byte counter and the size is stored on the file.
				// The content is then compressed again into the response.
				if(supportsGzip(invoker) && shouldGZip(resName, length)) {
					invoker.setHeader("Content-Encoding", "gzip");
					int gzipLength = (int)file.getGZipSize();
					if(gzipLength<=0) {
						// This can happen if there is no cache
						CountOutputStream cos = new CountOutputStream();
						GZIPOutputStream gz = new GZIPOutputStream(cos);
						StreamUtil.copyStream(rt.getFileContent(ctx.getNotesDatabase(), file), gz);
						gz.finish();
						gzipLength = (int)cos.getCount();
						file.setGZipSize(gzipLength);
					}
					invoker.setContentLength(gzipLength);
					GZIPOutputStream gz = new GZIPOutputStream(invoker.getOutputStream());
					StreamUtil.copyStream(rt.getFileContent(ctx.getNotesDatabase(), file), gz);
					gz.finish();
				} else {
					invoker.setContentLength(length);
					StreamUtil.copyStream(rt.getFileContent(ctx.getNotesDatabase(), file), invoker.getOutputStream());
					// This reads the file content a second time, and the returned stream is not
					// used.
					rt.getFileContent(ctx.getNotesDatabase(), file);
				}
				return;
			}
			super.writeResourceContent(invoker, resName);
		} catch (NotesAPIException ex) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "writeResourceContent", ex, debugMsg);
			}
		}
	}

	public InputStream getResourceAsStream(String name) {
		try {
			NotesContext ctx = NotesContext.getCurrent();
			return getRuntimeFileSystem().getFileContent(ctx.getNotesDatabase(), name);
		} catch (Exception ex) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "getResourceAsStream", ex, debugMsg);
			}
		}
		return null;
	}
	
	public boolean getResourceAsStream(OutputStream os, String name) {
		try {
			NotesContext ctx = NotesContext.getCurrent();
			if(!getRuntimeFileSystem().exists(name)) {
				return false;
			}
			getRuntimeFileSystem().getFileContent(ctx.getNotesDatabase(), name, os);
			return true;
		} catch (Exception ex) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "getResourceAsStream", ex, debugMsg);
			}
		}
		return false;
	}
	
	public Set<String> getResourcePaths(String path) {
		try {
			return getRuntimeFileSystem().listPathForServlets(path);
        } catch (NotesAPIException ex) {
			if(AdapterLogger.MODULE.isTraceDebugEnabled()) {
				String debugMsg = "";
				AdapterLogger.MODULE.traceDebugp(this, "getResourcePaths", ex, debugMsg);
			}
        }
		return Collections.emptySet();
	}

	public URL getResource(String resource) throws MalformedURLException {
		if(getRuntimeFileSystem().exists(resource)) {
			return NotesURL.createNSFUrl(getDatabasePath(), resource);
		}
		return null;
	}

	public boolean isResourcesCache() {
		return true;
	}
	/**
	 * Check the Designer modification time for static resources
	 * @see com.ibm.designer.runtime.domino.adapter.ComponentModule#isResourcesModifiedSince(java.lang.String, long)
	 */
	public boolean isResourcesModifiedSince(String name, long ts) {
		// This compares only the module's last refresh with ts, not the named resource.
		if(getLastRefresh()>ts) {
			return true;
		}
		return false;
	}
	/**
	 * 86400 * 1000 = 86,400,000 ms is one day. CSS, JS and images get 10 days, 864,000,000 ms. The
	 * cast to long is applied before the multiplication.
	 */
	private static final long MAXAGE = 86400 * (long)1000; // 1 days in ms
	private static final long MAXAGE_CSS = MAXAGE * 10;
	private static final long MAXAGE_JS =  MAXAGE * 10;
	private static final long MAXAGE_IMG = MAXAGE * 10;

	public long getResourcesExpireTime(String name) {
		if( name.endsWith(".css") ) {
			return MAXAGE_CSS;
		}
		if( name.endsWith(".js") ) {
			return MAXAGE_JS;
		}
		if( name.endsWith(".gif") || name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".ico") ) {
			return MAXAGE_IMG;
		}
		// Other resources use the application setting
		return this.notesApplication.getPropertyAsLong( "xsp.expires", MAXAGE * 10 );
	}

	/**
	 * Servlets are created lazily with double-checked locking on this module. The fields are not
	 * volatile.
	 */
	public Servlet getXspEngineServlet() throws ServletException {
		if(xspEngineServlet==null) {
			synchronized(this) {
				if(xspEngineServlet==null) {
			        HashMap<String,String> map = new HashMap<String, String>();
					String SERVLET_XSPENGINE_NAME  = ResourceHandler.getString("NSFComponentModule.DesignerFacesServlet");
					xspEngineServlet = (Servlet)createServlet(SERVLET_XSPENGINE_CLASS, SERVLET_XSPENGINE_NAME, map);
				}
			}
		}
		return xspEngineServlet;
	}
	
	public Servlet getXspResourcesServlet() throws ServletException {
		if(xspResourcesServlet==null) {
			synchronized(this) {
				if(xspResourcesServlet==null) {
					String SERVLET_XSPRESOURCES_NAME = ResourceHandler.getString("NSFComponentModule.DesignerModuleResourceServlet");
					xspResourcesServlet = (Servlet)createServlet(SERVLET_XSPRESOURCES_CLASS, SERVLET_XSPRESOURCES_NAME, null);
				}
			}
		}
		return xspResourcesServlet;
	}

	public Servlet getTestServlet() throws ServletException {
		if(testServlet==null) {
			synchronized(this) {
				if(testServlet==null) {
					String SERVLET_TEST_NAME = ResourceHandler.getString("NSFComponentModule.LCDAdaptertestServlet");
					testServlet = (Servlet)createServlet(SERVLET_TEST_CLASS, SERVLET_TEST_NAME, null);
				}
			}
		}
		return testServlet;
	}
	
	/**
	 * Runs each request with a NotesContext bound to the thread and always unbinds it in finally.
	 * A data module only refreshes its own access time, then hands the request to its template
	 * module's base processing, so servlets, class loader and sessions come from the template.
	 */
	public void doService(String contextPath, String path, HttpSessionAdapter sessionAdapter, HttpServletRequestAdapter servletRequestAdapter, HttpServletResponseAdapter servletResponseAdapter) throws ServletException, IOException {
		NotesContext notesContext = new NotesContext(this);
		NotesContext.initThread(notesContext);
		try {
			// Initialize the Domino context name, dbs...
			if(servletRequestAdapter instanceof DominoHttpXspNativeContext) {
				DominoHttpXspNativeContext api = (DominoHttpXspNativeContext)servletRequestAdapter;
				notesContext.setServerDBHandle(api.getServerDBHandle());
				notesContext.setUserDBHandle(api.getUserDBHandle());
				notesContext.setApi(api);
			}
			
			// Process the request depending if it's a template or not 
			if(templateModule!=null) {
				updateLastModuleAccess();
				templateModule.superDoService(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter);
			} else {
				super.doService(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter);
			}
		} finally {
			NotesContext.termThread();
		}
	}
	private void superDoService(String contextPath, String path, HttpSessionAdapter sessionAdapter, HttpServletRequestAdapter servletRequestAdapter, HttpServletResponseAdapter servletResponseAdapter) throws ServletException, IOException {
		// Delegate the raw request processing to the base implementation
		super.doService(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter);		
	}
	protected void invokeServlet( Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		NotesContext notesContext = NotesContext.getCurrent();
		try {
			// Let's parse the server, user and session
			notesContext.initRequest(request);
			
			// Delegate to raw super call
			super.invokeServlet(servlet, request, response);			
			
			return;
		} catch( NoAccessSignal noAccess ) {
			if(AdapterLogger.MODULE.isInfoEnabled()) {
				String infoMsg = ResourceHandler.getLoggingString("info.NSFComponentModule.Requestingauthenticationduetoacce");
				AdapterLogger.MODULE.infop(this, "invokeServlet", infoMsg);
			}
			// Let the NoAccess exception get to the top
			throw noAccess;
		}
	}

	public ServletMatch getServlet(String path) throws ServletException {
		// Check the XPage servlet
		int xspPos = path.indexOf(".xsp");
		if(xspPos>=0) {
			// The servlet path ends just after ".xsp", for example "/a.xsp/b" gives "/a.xsp" and
			// "/b". pathInfoPos can never exceed the length, so the else branch is not reached.
			int pathInfoPos = xspPos + 4;
			String servletPath;
			String pathInfo;
			if( pathInfoPos <= path.length() ) {
				servletPath = path.substring(0,pathInfoPos);
				pathInfo = path.substring(pathInfoPos);
			} else {
				servletPath = path;
				pathInfo = "";
			}
			
			return new ServletMatch( getXspEngineServlet(), servletPath, pathInfo );
		}

		// Check the resource servlet
		if( path.startsWith(FacesModuleResourceServlet.getServletContextPath() ) ) {
			String servletPath = FacesModuleResourceServlet.getServletContextPath();
			String pathInfo = path.substring(servletPath.length());
			return new ServletMatch( getXspResourcesServlet(), servletPath, pathInfo );
		}

		// Other pages are not handled
		return null;
	}

	/**
	 * Per-module database values, cached until refresh() drops the cache. Null fields mean the
	 * value has not been read yet.
	 */
	public static final class DBCache {
		Boolean local;
		String title;
		String fileName;
		String filePath;
		String server;
		Boolean ftIndexed;
		HashMap<String,Object> viewCache;
	}
	public static final class XPagesDatabase extends Database {
		private DBCache cache;
		XPagesDatabase(Session session, long handle) throws NotesException {
			super(session, handle);
		}
		void initModule(NSFComponentModule module) {
			cache = module.getDBCache();
		}
		private boolean isLocal() throws NotesException {
			if(cache.local==null) {
				cache.local = StringUtil.isEmpty(getServer());
			}
			return cache.local;
		}
		
		public String getTitle() throws NotesException {
			if(cache.title==null) {
				cache.title = super.getTitle();
			}
			return cache.title;
		}

		public String getFileName() throws NotesException {
			if(cache.fileName==null) {
				cache.fileName = super.getFileName();
			}
			return cache.fileName;
		}

		public String getFilePath() throws NotesException {
			if(cache.filePath==null) {
				cache.filePath = super.getFilePath();
			}
			return cache.filePath;
		}

		public String getServer() throws NotesException {
			if(cache.server==null) {
				cache.server = super.getServer();
			}
			return cache.server;
		}
		
		/**
		 * The full-text flag is cached only on the client, for remote databases, and is cleared
		 * when the last session ends.
		 */
		public boolean isFTIndexed() throws NotesException {
			// The value is only cached on the client, for non local databases
			if(NotesContext.isClient() && !isLocal()) {
				if(cache.ftIndexed==null) {
					cache.ftIndexed = super.isFTIndexed();
				}
				return cache.ftIndexed;
			}
			return super.isFTIndexed();
		}
		
		/**
		 * The map is created lazily under the shared cache's lock. setCachedView assumes getCachedView
		 * ran first, because otherwise viewCache is null.
		 */
		public Object getCachedView(String viewName) {
			synchronized(cache) {
				if(cache.viewCache ==null) {
					cache.viewCache = new HashMap<String,Object>();
				}
				return cache.viewCache.get(viewName);
			}
		}
	
		/**
		 * The first view stored under a name is kept, and the stored value is returned, so callers
		 * share a single instance.
		 */
		public Object setCachedView(String viewName, Object view) {
			synchronized(cache) {
				Object o = cache.viewCache.get(viewName);
				if(o==null) {
					cache.viewCache.put(viewName, view);
					return view;
				} else {
					return o;
				}
			}
		}
	}
	

	public boolean hasBundleResource() {
		return true;
	}
	protected String processResourcePath(String path) {
		// For bundle resources, processed the xsp resources
		if( path.startsWith("/xsp/") ) {
			return path.substring(4);
		}
		return path;
	}
	
	public boolean hasServletFactories() {
		return true;
	}
	
}
