package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.designer.runtime.domino.adapter.util.PageNotFoundException;
import com.ibm.designer.runtime.domino.bootstrap.adapter.DominoAuthContext;
import com.ibm.designer.runtime.domino.bootstrap.adapter.DominoHttpXspNativeContext;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.C;
import com.ibm.domino.napi.c.Ces;
import com.ibm.domino.napi.c.NotesUtil;
import com.ibm.domino.napi.c.NsfNote;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.xsp.XSPNative;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.debug.BackendProfiler;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.util.TypedUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.faces.component.UIViewRoot;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lotus.domino.Database;
import lotus.domino.Directory;
import lotus.domino.Document;
import lotus.domino.Form;
import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * Context Class to obtain appropriate Domino Objects
 * Notes ahead: NotesContext frequently is represented in the source by the Variable "ctx".
 *                                     There's probably spots where the "ctx" can be removed
 *
 */

public final class NotesContext {
	private final static String s_keyBase = "__NotesContext__";
	private final static int INTERNAL_MAIL_OFFSET = 7;
	
	private final static String s_keyRights = ".topLevelXPageRights";
	private final static String s_keyEclRights = ".topLevelEclRights";
	
	/**
	 * Contains the current context for the current Thread
	 */
    public static ThreadLocal<NotesContext> contextThreadLocal = new ThreadLocal<NotesContext>();
    
    public static int ECL_CHECK_WORKSTATION = 1;
    public static int ECL_CHECK_APPLET = 2;
    public static int ECL_CHECK_JAVASCRIPT = 3;
    // Item to specify the java design for an NSF
    public static String ITEM_XPAGE_SHARED_DESIGN = "$XpageSharedDesign";
    public static String ITEM_XPAGE_SHARED_DESIGN_TEMPLATE = "$XpageSharedDesignTemplate";
    
    // Keep a copy of the current request
    private HttpServletRequest httpRequest;
    
    //True only if Notes Client XPiNC 
    private static boolean isClient;
    static {
    	C.initLibrary("");
		isClient = Platform.getInstance().getName().equals("Notes");
	}

    /**
     * returns true if running on the Notes client
     */
    public static boolean isClient() {
        return isClient;
    }

    public static void freeEclHandle (long clientEclHandle) { 
    	Ces.CESFreeCTX(clientEclHandle);
    }
    
	/**
	 * Get the current NotesContext for the current Thread
	 * 
	 * @return the current context
	 */
	public static NotesContext getCurrent() {
		NotesContext ctx = contextThreadLocal.get();
        if( ctx == null ) {
        	throw new IllegalStateException( ResourceHandler.getString("NotesContext.NotesContextnotinitializedforthet") ); //$NON-NLS-1$
        }
        return ctx;
	}
	
	public static NotesContext getCurrentUnchecked() {
        return contextThreadLocal.get();
	}
	
	/**
	 * Initialize the Notes context for the current Thread
	 * It is the responsibility of the caller to later call termThread()
	 * @param context The NotesContext to initialize this thread with
	 */
	public static void initThread(NotesContext context) {
        // A stale context left on the thread is dropped without recycling, so its native resources
        // are not released here.
        NotesContext ctx = contextThreadLocal.get();
    	if( ctx != null ) {
    		// Not much that we can do
            contextThreadLocal.set(null);
    	}
    	if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
    		AdapterLogger.NOTESCONTEXT.traceDebug("Initializing NotesContext",new Object[]{}); //$NON-NLS-1$
    	}
    	NotesThread.sinitThread();
    	contextThreadLocal.set(context);
	}
	
	/**
	 * Terminate the Notes context for the current Thread
	 */
	public static void termThread() {
		// The thread local is cleared even if recycling throws, so the thread is never left
		// holding a dead context.
		try {
			NotesContext ctx = contextThreadLocal.get();
	        if( ctx == null ) {
	            throw new IllegalStateException( ResourceHandler.getString("NotesContext.NotesContextnotinitializedforthet.1" ) ); //$NON-NLS-1$
	        }
	        ctx.recycle();
	    	if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    		AdapterLogger.NOTESCONTEXT.traceDebug("Terminating NotesContext",new Object[]{}); //$NON-NLS-1$
	    	}
		}finally {
	    	// Clear the context of this thread
			contextThreadLocal.set(null);
		}
	}


	/**
	 * backdoor into BackendBridge object
	 * @param doc Object to compute from form
	 * @param dodatatypes calls BackendBridge object to match datatypes for fields
	 * @param raiseerror true to raise error on failure
	 * @return formula was computed 
	 * @throws NotesException
	 */
	public static boolean backDoorComputeWithForm(Document doc, boolean dodatatypes, boolean raiseerror) throws NotesException {
		return BackendBridge.computeWithForm(doc, dodatatypes, raiseerror);
	}
	public static boolean backDoorComputeWithFormEx(Document doc, Form form,boolean dodatatypes, boolean raiseerror) throws NotesException {
		return BackendBridge.computeWithFormExt(doc, form, dodatatypes, raiseerror);
	}
    
	/////////////////////////////////////////////////////////////////////////////
	//////////////////////      Private Members         /////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	private NSFComponentModule _module;
    private NotesSession session;			// The current notes session
    private boolean dbopened;
    private NotesDatabase database;         // The current database
    private NotesDatabase localClientDatabase; // Local database handle used when the database is not remote
    private NotesDatabase templatedb;       // The current Template Database
    
    private lotus.domino.Session currentSession; // lotus.domino.Session for current user
    private lotus.domino.Session signerSession;  // lotus.domino.Session for the signer of the design element that we are processing
    private long signerUserNameList;        // UserName list for the signer
    private lotus.domino.Database currentDatabase; // lotus.domino.Database for current user
    private long serverDBHandle;
    private long userDBHandle;
    private DominoHttpXspNativeContext api;  // The native API object
    private Principal principal;
    private boolean isRestricted;
    private HashSet<String> checkedSigners;
    private String toplevelXPageSigner;      // Keep initial xsp checked signer
    private String toplevelXPage;            // Keep initial top level xsp checked signer
    private HashSet<String> checkedLibraries;
    private UIViewRoot currentViewRoot;      // Maintain a link to the current view root
    
    private long fsLastModified;
    
    private long clientEclHandle;
    private boolean eclHandleSet;
    private HashSet<Integer> checkNoteIds; // note ids already checked
    private int topLevelNoteID;
    
    private boolean beProfiler;
    
    private boolean publicAccess; //result of $PublicAccess for an XPage
    private int dbACLS; //result of queryAccess for the current user
    private int  dbAccessPrivileges; //result of queryAccessPrivileges for the current user
    
	private HashMap<Integer, NotesNote> notesPool;

	private final static String PUBLIC_USER_ACCESS_KEY = "__notescontext_publicaccess"; //$NON-NLS-1$
    
    /////////////////////////////////////////////////////////////////////////////
    //////////////////////     Constructor Members       ////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    NotesContext(NSFComponentModule module, boolean restricted){
    	checkedSigners = new HashSet<String>();
        _module = module;
        isRestricted = restricted;
    }
    
    /**
     * Constructor
     * @param module
     */
    public NotesContext(NSFComponentModule module){
    	_module = module;
    	fsLastModified = 0L;
    	eclHandleSet = false;
    	checkedSigners = new HashSet<String>();
    	toplevelXPageSigner = null;
    	checkedLibraries = new HashSet<String>();
    	checkNoteIds = new HashSet<Integer>();
    }
    
	/**
	 * Pooled notes live until recycle(), which frees them all; callers must not recycle a pooled
	 * note themselves.
	 */
	public NotesNote getPooledNote(int noteID) throws NotesAPIException {
		if(notesPool != null) {
	    	NotesNote n = notesPool.get(noteID);
			if(n != null) {
				return n;
			}
		} else {
			notesPool = new HashMap<Integer, NotesNote>();
		}
		NotesNote n = getNotesDatabase().openNote(noteID, 0);
		notesPool.put(noteID, n);
		return n;
	}
    /**
     * Recycle the Notes Context
     */
    private void recycle() {
    	if(currentSession != null) {
        	if(BackendProfiler.isEnabled()) {
    	    	try {
    	    		if(beProfiler) {
	    	    		BackendProfiler.stopXpgBEProfiler(currentSession);
	    	    		String title = StringUtil.format("{0}, {1}", new Object[]{this.getModule().getModuleName(), ((UIViewRootEx)currentViewRoot).getRequestUrl()});
	    				BackendProfiler.getXpgBEProfilerResults(currentSession, getSessionAsSigner(), title);
    	    		}
    			} catch (NotesException ex) {
    	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
    	    			String debugMsg = ""; //$NON-NLS-1$
    	        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",ex,debugMsg ); //$NON-NLS-1$
    	        	}
    			}
        	}
    		try {
    			if(currentDatabase != null) {
    				// Clear the noRecycle flag
    				BackendBridge.setNoRecycle(currentSession,currentDatabase, false);
    				currentDatabase.recycle();
    			}
    		} catch (NotesException e) {
        		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
        			String debugMsg = ""; //$NON-NLS-1$
            		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",e, debugMsg ); //$NON-NLS-1$
            	}
    		}
    		currentDatabase = null;
    		try {
    			// Clear the noRecycle flag
    			BackendBridge.setNoRecycle(currentSession,currentSession, false);	
    			currentSession.recycle();
    		} catch (NotesException e) {
        		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
        			String debugMsg = ""; //$NON-NLS-1$
            		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",e, debugMsg ); //$NON-NLS-1$
            	}
    		}
    		currentSession = null;
    	}

    	if(notesPool != null) {
    		for(NotesNote n : notesPool.values()) {
    			try {
    				n.recycle();
    			} catch (NotesAPIException e) {
    			}
    		}
    		notesPool = null;
    	}
    	recycleSignerSession();
    	
    	NotesThread.stermThread();
    	
    	// The ECL handle is only forgotten here, not freed; handles are owned by the module cache.
    	if(isClient) {
    		if((long) 0 != clientEclHandle) {
    			clientEclHandle = 0;
    			eclHandleSet = false;
    		}
    	}
    	
    	if(localClientDatabase != null) {
    		try {
    			localClientDatabase.recycle();
    		} catch (NotesAPIException e) {
        		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
        			String debugMsg = ""; //$NON-NLS-1$
            		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",e, debugMsg ); //$NON-NLS-1$
            	}
    		}
    		localClientDatabase = null;
    	}
    	
    	if(database != null) {
    		try {
    			database.recycle();
    		} catch (NotesAPIException e) {
        		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
        			String debugMsg = ""; //$NON-NLS-1$
            		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",e, debugMsg ); //$NON-NLS-1$
            	}
    		}
    		database = null;
    	}
    	
    	if(templatedb != null) {
    		try {
    			templatedb.recycle();
    		} catch (NotesAPIException e) {
        		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
        			String debugMsg = ""; //$NON-NLS-1$
            		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",e, debugMsg ); //$NON-NLS-1$
            	}
    		}
    		templatedb = null;
    	}
    	    	
    	if(session != null) {
    		try {
    			session.recycle();
    		} catch (NotesAPIException ex) {
	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    			String debugMsg = ""; //$NON-NLS-1$
	        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",ex, debugMsg ); //$NON-NLS-1$
	        	}
    		}
    		session = null;
    		try {
    			NotesSession.notesTermThread();
    		} catch (NotesAPIException ex) {
	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    			String debugMsg = ""; //$NON-NLS-1$
	        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycle",ex, debugMsg ); //$NON-NLS-1$
	        	}
    		}
    	}

    }
    
    /**
     * Obtain the module associated with this context
     * @return context module
     */
    public NSFComponentModule getModule() {
    	return _module;
    }
    
    /**
     * Get the template module if it exists, otherwise return this module
     * @return
     */
    public NSFComponentModule getRunningModule() {
    	if(_module.getTemplateModule() != null) return _module.getTemplateModule();
    	return _module;
    }
    
    /**
     * Returns the NotesSession associated with this context
     * @return NotesSession
     * @throws NotesAPIException
     */
    public NotesSession getNotesSession() throws NotesAPIException {
    	if(session == null) {
    		NotesSession.notesInitThread();
    		session = new NotesSession();
    	}
    	return session;
    }
	 
	/**
	 * Returns the main NotesDatabase associated with this context
	 * @return NotesDatabase
	 * @throws NotesAPIException
	 */
	public NotesDatabase getNotesDatabase() throws NotesAPIException {
		// Both databases are opened only on first use; dbopened stops the open from being retried
		// after an error. The template database, when present, takes precedence.
		if(!dbopened) {
			dbopened = true;
	    	openMainDb();
	    	openTemplatedb();
		}
    	if(templatedb!=null) return templatedb;
    	else return database;
	}
	
	/**
	 * Opens the main NotesDatabase associated with this context
	 * @throws NotesAPIException
	 */
	private void openMainDb() throws NotesAPIException {
    	if(database == null) {
    		NotesSession s = this.getNotesSession();
    		NotesDatabase db;
    		// An existing server handle is reused only when a native API context was set;
    		// otherwise the database is opened by path.
    		if(serverDBHandle != 0 && api != null) {
    			db = s.getDatabase((int)serverDBHandle);
    		}else{
        		db = s.getDatabaseByPath(getModule().getDatabasePath());
        		db.open();
    		}
    		this.database = db;
    	}
	}
	
	/**
	 * Opens the template NotesDatabase associated with this context
	 * @throws NotesAPIException
	 */
	private void openTemplatedb() throws NotesAPIException {
    	if(templatedb == null) {
	    	// Get this Database template if any
			String templateDBName = this.getModule().getTemplateDatabasePath();
			if(StringUtil.isNotEmpty(templateDBName) ){
				templatedb = this.openNotesDatabase(templateDBName);
				if(templatedb!=null) templatedb.open();
			}
    	}
	}
	
	/**
	 * Open The NotesDatabase associated with the given dbPath
	 * @param dbPath NSF path to database. Can use !! format if necessary 
	 * @return NotesDatabase opened with NotesSession associated with this context.  
	 * @throws NotesAPIException
	 */
	public NotesDatabase openNotesDatabase(String dbPath) throws NotesAPIException {
		NotesSession s = this.getNotesSession();
		NotesDatabase db = s.getDatabase(dbPath);
		return db;
	}
	
	/**
	 * Obtain the NSF path of the current Template
	 * @return The NSF path of the current Template, if any
	 */
	public String getTemplateDBPath(){
		return this.getModule().getTemplateDatabasePath();
	}
	
	/**
	 * This method determines if this database contains an $XPageSharedDesign
	 * item.  If it does, then load that setting otherwise return null.
	 * If the item specifies a name then load the template name for this module
	 * @return Null if no value set, otherwise the template path 
	 */
	public String loadTemplateDBName() {
		long noteHandle = 0;
		try {
			// Use the main design database
			openMainDb();
			// Get the item from the database icon note
	   		noteHandle = NsfNote.NSFNoteOpenNC(this.database.getHandle(), -65520, 0);
			String result = NsfNote.NSFItemGetText(noteHandle, ITEM_XPAGE_SHARED_DESIGN );
			if(StringUtil.equals(result,"1") ) { //$NON-NLS-1$
				// Load the template path
				String templateDBName = NsfNote.NSFItemGetText(noteHandle, ITEM_XPAGE_SHARED_DESIGN_TEMPLATE );
				if(StringUtil.isNotEmpty(templateDBName) ) {
					boolean explicitServerName = templateDBName.indexOf("!!") >= 0; //$NON-NLS-1$
					String dbPath = getModule().getDatabasePath();
					int pos = dbPath.indexOf("!!"); //$NON-NLS-1$
					// A template path without "!!" inherits the module's server prefix; for
					// example "srv!!app.nsf" plus "tpl.nsf" gives "srv!!tpl.nsf".
					if( pos >= 0 && !explicitServerName) {
						// If the template does not specify a server and the
						// current module is on a server then the assume
						// the same server
						templateDBName = dbPath.substring(0,pos+2)+templateDBName;
					}
					NotesSession ns = getNotesSession();

					// Logic for the Notes Client:
					// If template did not explicitly set a server, but prefixed it with two bangs, check
					// if a database with that path simply exists in the current environment
					boolean localXPiNCTemplate = false;
					// On the client a local copy of the template is used first when one exists;
					// this is tried only for a server prefix that was inherited, never for one
					// given in the item.
					if(isClient() && !explicitServerName) { 
						pos = templateDBName.indexOf("!!"); //$NON-NLS-1$
						if(pos >= 0) {
							String localTemplateDbPath = templateDBName.substring(pos+2);
							if(ns.databaseExists(localTemplateDbPath)) {
								localXPiNCTemplate = true;
								templateDBName = localTemplateDbPath;
							}
						}
					}
					
					if(!localXPiNCTemplate) {
						// A missing template is logged and ignored, so the module runs from its
						// own design.
						if(!ns.databaseExists(templateDBName)) {
							if(AdapterLogger.ADAPTER.isWarnEnabled()){
								// Single copy database {0} does not exist. Ignoring.
								AdapterLogger.ADAPTER.warn(
										ResourceHandler.getLoggingString( "warn.NotesContext.Singlecopydatabase0doesnotexistIg" ), //$NON-NLS-1$
										new Object[] { templateDBName });
							}
							return null;
						}
					}
					return templateDBName;
				}
			}
		}catch(Exception e) {
    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
    			String debugMsg = ""; //$NON-NLS-1$
        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"loadTemplateDBName",e, debugMsg ); //$NON-NLS-1$
        	}
		}finally {
			if(noteHandle != 0) {
				try {
					NsfNote.NSFNoteClose(noteHandle);
				}catch(NException e) {
		    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
		    			String debugMsg = ""; //$NON-NLS-1$
		        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"loadTemplateDBName",e, debugMsg ); //$NON-NLS-1$
		        	}
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns the value of an environment variable in the NUI.
	 * @param varName The variable name.
	 * @return The variable value, or null on error.
	 */
	public String getEnvironmentString(String varName){
		try{
			NotesSession	ns = getNotesSession();
			return ns.getEnvironmentString(varName);
		}catch (Throwable ex) {
			Platform.getInstance().log(ex);
			return null;
		}
	}
	
	/**
	 * Returns the Backend Session associated with the request
	 * @semantics assumes createCurrentSession was already called
	 * @return Session use currentSession
	 */
	public Session getCurrentSession(){
		if( currentSession == null ) {
			throw new IllegalStateException();
		}
		return currentSession;
	}
	
	/**
	 * Create a session based on the session principal
	 * @param Principal principal of the session
	 */
	private Session createCurrentSession(Principal principal) throws ServletException {
		try {
			// Create the session
			if(currentSession == null) {
				// On the server the session is built for the request principal, using the native
				// user list and access flags when an API context exists. On the client the local
				// user's own session is used.
				if(!isClient) {
					if(api == null) {
						// Create a NativeSession without a UserList
						currentSession = XSPNative.createXPageSession( principal.getName(), 0, false, true );
					} else {
						// Test all the accesses associated with a running application
						currentSession = XSPNative.createXPageSession( principal.getName(), 
								api.getUserListHandle(), 
								api.getEnforceAccess(),
								api.getPreviewServer());
					}
				} else {
					currentSession = lotus.domino.NotesFactory.createSession();
				}
				
				// No-recycle protects the session from recycle calls by application code until
				// recycle() in this class clears the flag.
				BackendBridge.setNoRecycle(currentSession,currentSession, true);
			    currentSession.setConvertMIME( false );
			    // Determine if this is a restricted session
			    isRestricted = currentSession.isRestricted();
			    
			    if (BackendProfiler.isEnabled() && getModule().getNotesApplication().isProfilerEnabled()) {
		    		beProfiler = true;
			    	BackendProfiler.startXpgBEProfiler(currentSession);
			    }
			    
			}
		} catch( NotesException ex ) {
			checkForNoAccess(ex, null);
			String message = ResourceHandler.getString("NotesContext.Problemcreatingasession1"); //$NON-NLS-1$
			message = StringUtil.format(message, new Object[]{ex.getMessage()});
			throw new ServletException(message, ex);
		}
		return currentSession;
	}

	/**
	 * Returns the Database associated with the request
	 * @return Database
	 */
	public Database getCurrentDatabase(){
		if( currentDatabase == null ) {
			throw new IllegalStateException();
		}
		return currentDatabase;
	}
	
	/**
	 * Create the Database using the given session
	 * @param currentSession
	 */
	private Database createCurrentDatabase(Session currentSession) throws ServletException {
		String db = getModule().getDatabasePath();
		try {
			// A user handle supplied from outside is handed to the session as its context
			// database.
			if(userDBHandle != 0) {
				// Creating the database object from an already opened
				// database is like taking ownership of it.  So we 
				//must allocate our proprietary database to the session.
				NSFComponentModule.XPagesDatabase xpdb = (NSFComponentModule.XPagesDatabase) BackendBridge.setContextDatabaseContext2(
						currentSession, userDBHandle, NSFComponentModule.XPagesDatabase.class);
				if( xpdb != null ) {
					xpdb.initModule(getModule());
					currentDatabase = xpdb;
				}

			}else {
				if(database == null) {
					try {
						NotesSession s = this.getNotesSession();
						database = s.getDatabaseByPath(db);
						database.open();
					}catch(NotesAPIException e) {
						throw this.createNoSuchDatabaseEx(db, e.getMessage());
					}
				}
				long handle;
				// A local database gets a second handle opened with flags 24576, which becomes the
				// context database; it is recycled separately in recycle().
				if(!database.isRemote()) {
					// Create a client space database
					try {
						localClientDatabase = this.getNotesSession().getDatabaseByPath(db);
						localClientDatabase.open(24576L, 0L);
					}catch(NotesAPIException e) {
						throw createNoSuchDatabaseEx(db, e.getMessage());
					}
					handle = localClientDatabase.getHandle();
				} else {
					handle = database.getHandle();
				}
				NSFComponentModule.XPagesDatabase xpdb = (NSFComponentModule.XPagesDatabase) BackendBridge.setContextDatabaseContext2(
						currentSession, handle, NSFComponentModule.XPagesDatabase.class);
				if(xpdb != null) {
					xpdb.initModule(getModule());
					currentDatabase = xpdb;
				}
			}
			
			// A null result from the bridge is reported as a missing database, not as a null
			// context.
			if(currentDatabase == null) {
				throw this.createNoSuchDatabaseEx(db, null);
			}else {
				BackendBridge.setNoRecycle(currentSession, currentDatabase, true);
			}
			
			
		} catch( NotesException ex ) {
			checkForNoAccess(ex, db);
			String message = ResourceHandler.getString("NotesContext.Problemcreatingthedatabase01"); //$NON-NLS-1$
			message = StringUtil.format(message, new Object[]{db, ex.getMessage()});
			throw new ServletException(message, ex);
		}
		return currentDatabase;
	}
	
	/**
	 * Create a PageNot found exception with specific message
	 * @param path msg Error Message
	 * @return PageNotFoundException
	 */
	private  PageNotFoundException createNoSuchDatabaseEx(String db, String msg) {
		if(StringUtil.isEmpty(msg)){
			msg = StringUtil.format(ResourceHandler.getString("NotesContext.Nosuchdatabase0"),new Object[]{db}); //$NON-NLS-1$
		}
		return new PageNotFoundException(msg);
	}

	/**
	 * Check for the specific exception ids 4060 and 4488 signalling that the user does 
	 * not have rights to access the resource
	 * @param ex 
	 */
	private void checkForNoAccess(NotesException ex, String resource) {
		// Notes errors 4060 and 4488 are turned into NoAccessSignal; every other error falls
		// through to the caller's generic handling.
		if( 4060 == ex.id || 4488 == ex.id ){
			if(StringUtil.isEmpty(resource)){
				throw new NoAccessSignal(ex);
			}else{
				throw new NoAccessSignal(ex,resource);
			}
		}
	}
	
	/**
	 * Initialize this context for the request in the scope of a filter
	 * @param request Current HttpServletRequest
	 * @exception ServletException
	 */
	public void initRequest(HttpServletRequest request)throws ServletException {
		this.httpRequest = request;
		this.principal = request.getUserPrincipal();
		// Create the Backend session
		createCurrentSession(this.principal);
		// Create the backend database
		createCurrentDatabase(this.currentSession);
		// Grab the file system last modified date
		fsLastModified = getRunningModule().getRuntimeFileSystem().getLastModificationDate();
	}
	
	
	/**
	 * Get the Database Handle as an Opaque id
	 */
	long getServerDBHandle(){
		return this.serverDBHandle;
	}
	
	/**
	 * Set the Server  DB handle associated with this context
	 * @param dbHandle
	 */
	void setServerDBHandle(long dbHandle) {
		this.serverDBHandle = dbHandle;
	}

	/**
	 * Get the User DBHandle as an Opaque id
	 */
	long getUserDBhandle(){
		return this.userDBHandle;
	}
	
	/**
	 * Set the User  DB handle associated with this context
	 * @param dbHandle
	 */
	void setUserDBHandle(long dbHandle) {
		this.userDBHandle = dbHandle;
	}

	
	/**
	 * @param api
	 */
	public void setApi(DominoHttpXspNativeContext api) {
		this.api = api;
	}


	/**
	 * Return the user database handle  
	 * @return <code>long</code>  StubPointer for user. Must be passed to getObject
	 */
	public long getUserDatabaseHandle() {
		if(this.userDBHandle != 0) {
			// Requesting the external user handle on the client is a usage error.
			if(this.isClient()) throw new IllegalStateException();
			return this.userDBHandle;
		}else {
			// return the 'current' database
			return this.database.getHandle();
		}
	}
	
	public String[] getGroupList(){
		if( this.principal instanceof DominoAuthContext  ) { 
			return ((DominoAuthContext)principal).getUserGroupList();
		}
		return null;
	}
	
	public void getRoles(List<String> roles)  throws NotesException {
	    // Get the list of roles from the Database object of 
    	Vector myVector = this.currentDatabase.queryAccessRoles(principal.getName());
    	for (int i=0; i<myVector.size(); i++)  {
    	    Object workAcl = myVector.elementAt(i);
            if (workAcl instanceof String)	roles.add((String) workAcl);
    	}
	}	
	
	public String getInetMail() throws NotesException {
    	Directory myDirectory = this.currentSession.getDirectory();
    	// getMailInfo returns a vector whose contents are , entry 0 ==" if not found,
    	// entry 1 Notes domain, entry 2 mail system , entries 3-7 various names etc,
    	// entry 7 Inet mail
    	Vector<String> myVector = myDirectory.getMailInfo(principal.getName());
    	// The internet mail address is read at index 7; a shorter result gives an empty string.
    	if( myVector.size() > INTERNAL_MAIL_OFFSET ){
    		return myVector.elementAt(INTERNAL_MAIL_OFFSET);
    	}
    	return ""; //$NON-NLS-1$
	}

	/**
	 * @return the isRestricted
	 */
	public boolean isRestricted() {
		return isRestricted;
	}
	
	/**
	 * The write and read order must stay the same, or view roots saved earlier will not read back
	 * correctly.
	 */
	private final static class NotesRightsContext implements Externalizable {
		String toplevelXPageName;
		String toplevelXPageSigner;
		boolean isRestricted;
		long fileSystemLastModified;
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(toplevelXPageName);
			out.writeObject(toplevelXPageSigner);
			out.writeBoolean(isRestricted);
			out.writeLong(fileSystemLastModified);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			toplevelXPageName = (String) in.readObject();
			toplevelXPageSigner = (String) in.readObject();
			isRestricted = in.readBoolean();
			fileSystemLastModified = in.readLong();
		}
		public NotesRightsContext() {
		}
		private NotesRightsContext(String toplevelxpname, String toplevelxpsigner, boolean restricted, long fslastmodified) {
			toplevelXPageName = toplevelxpname;
			toplevelXPageSigner = toplevelxpsigner;
			isRestricted = restricted;
			fileSystemLastModified = fslastmodified;
		}
		private String getToplevelXPageName() {return toplevelXPageName;}
		private String getToplevelXPageSigner() {return toplevelXPageSigner;}
		private boolean isRestricted() {return isRestricted;}
		private long getFileSystemLastModified() {return fileSystemLastModified;}
	}

	private final static class EclRightsContext implements Externalizable {
		int topLevelEclNoteid;
		long fileSystemLastModified;
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(topLevelEclNoteid);
			out.writeLong(fileSystemLastModified);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			topLevelEclNoteid = in.readInt();
			fileSystemLastModified = in.readLong();
		}
		public EclRightsContext() {
		}
		private EclRightsContext(int noteid, long modified) {
			topLevelEclNoteid = noteid;
			fileSystemLastModified = modified;
		}
		private int getTopLevelNoteid() {return topLevelEclNoteid;}
		private long getFileSystemLastModified() {return fileSystemLastModified;}
	}

	
	//Create a SecurityException when the server does not allow access to a resource
	private SecurityException createDeniedServerAccessEx(NotesException ex) {
		//Permission denied to the XPages design element ''{0}''because the server does not allow
		String msg = ResourceHandler.getString("NotesContext.PermissiondeniedtheXPagedesignele"); //$NON-NLS-1$
		return new  SecurityException(msg,ex);
	}

	
	/**
	 * Gives a chance to the context to initialize from the attributes of the view 
	 * @param viewroot
	 */
	public void setCurrentViewRoot(UIViewRoot viewroot){
		// Early exist for same view root
		if(this.currentViewRoot == viewroot) return;
		this.currentViewRoot = viewroot;
		if(currentViewRoot != null) {
			Map<String,Object> attributes = TypedUtil.getAttributes(currentViewRoot); 
			if(!isClient) {
				NotesRightsContext NRT = (NotesRightsContext) attributes.get(s_keyBase+s_keyRights);
				if(NRT == null) {
					NRT = new NotesRightsContext(
							toplevelXPage,
							toplevelXPageSigner,
							isRestricted,
							fsLastModified);
					attributes.put(s_keyBase+s_keyRights,NRT);
				} else {
					// A rights record older than the runtime file system means the design changed,
					// so the cached signer is discarded and the top-level page is checked again
					// from scratch.
					if(NRT.getFileSystemLastModified() < fsLastModified) {
						toplevelXPageSigner = null;
						toplevelXPage = null;
						attributes.remove(s_keyBase+s_keyRights);
						checkedSigners.clear();
						setSignerSessionRights(NRT.getToplevelXPageName());
					} else {
						try {
							toplevelXPageSigner = NRT.getToplevelXPageSigner();
							checkedSigners.add(toplevelXPageSigner);
							toplevelXPage = NRT.getToplevelXPageName();
							isRestricted = NRT.isRestricted();
							// Restoring a saved record must also push the restriction into the
							// native session; a failure here is treated as fatal and wrapped in an
							// Error.
							XSPNative.setXPageRestrictions(currentSession, toplevelXPageSigner, isRestricted);
						} catch (NotesException ex) {
							throw new Error(ex);
						}
					}
				}
			} else {
				EclRightsContext ECL = (EclRightsContext) attributes.get(s_keyBase+s_keyEclRights);
				// The client stores the top-level ECL note only once an ID is known; an ID of 0
				// means no signed item has been processed yet.
				if(ECL == null) {
					// Wierd scenario server rendering the initial agent page
					// push the topLevelNoteID.  On the second entry, grab the topLevelNoteID
					// and set the ECL rights.  The reason for this, is the initial document
					// rendered by the server will be set as expired in the client when the response
					// is returned.  This prevents setting the response to persisted mode, which prevents
					// the first second roundtrip.
					if(topLevelNoteID != 0) {
						ECL = new EclRightsContext(topLevelNoteID, fsLastModified);
						attributes.put(s_keyBase+s_keyEclRights,ECL);
					}
				}else {
					if(topLevelNoteID == 0) {
						topLevelNoteID = ECL.getTopLevelNoteid();
					}
					if(ECL.getFileSystemLastModified() < fsLastModified) {
						attributes.remove(s_keyBase+s_keyEclRights);
						checkNoteIds.clear();
					}
				}
				if(topLevelNoteID != 0) {
					clientProcessSignedItem(0,topLevelNoteID);
				}
			}
		}
	}
	
	/**
	 * Set the Domino Session User rights based on the signer of the server path 
	 * @param signedNSFResourceName
	 */
	public void setSignerSessionRights(String signedNSFResourceName) {
		NSFComponentModule module = this.getRunningModule();
		// Get the resource for the name
		RuntimeFileSystem rs = module.getRuntimeFileSystem();
		RuntimeFileSystem.NSFResource nsfResource = rs.getResource(signedNSFResourceName);
		if( nsfResource == null || !(nsfResource instanceof RuntimeFileSystem.NSFFile ) ) {
			throw new Error(ResourceHandler.getString("NotesContext.Resourcenotfoundforsettingaccessr")); //$NON-NLS-1$
		}
		if(isClient) {
			clientProcessSignedItem(nsfResource);
		}else {
			serverProcessSignedResource(signedNSFResourceName, nsfResource);
		}
	}
	
	public boolean checkSignerRightsNonXSP(String signedNSFResourceName) {
		NSFComponentModule module = this.getRunningModule();
		RuntimeFileSystem rs = module.getRuntimeFileSystem();
		RuntimeFileSystem.NSFResource nsfResource = rs.getResource(signedNSFResourceName);
		if(nsfResource == null || !(nsfResource instanceof RuntimeFileSystem.NSFFile) ) {
        	return true;
        }
		if(isClient) {
			return clientProcessSignedNonXSPItem(nsfResource);
		} else {
			return serverProcessSignedNonXSPResource(signedNSFResourceName, nsfResource);
		}
	}
	
	private void serverProcessSignedResource (String resourceName, RuntimeFileSystem.NSFResource nsfResource ) {		
		verifySignature(nsfResource);
		RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile) nsfResource;
		String signerName = file.getUpdatedBy();
		NSFComponentModule module = getRunningModule();	
		// Without a session the signer cannot be checked yet, so it is parked in the module and
		// downgraded later when the first top-level signer is processed.
		if (null == currentSession || checkedSigners.contains(signerName)) {
			if(null == currentSession) { 
				// currentSession has not been created yet
				module.addUncheckedSigner(signerName);
			}
			return;
		}
		//First valid signed item is top level XPage
		downgradeXpageRestrictions(signerName);
		checkedSigners.add(signerName);
		// The first signer checked with a live session fixes the top-level XPage and its signer;
		// public access is then evaluated against it exactly once per context.
		if(toplevelXPageSigner == null) {
			toplevelXPage = resourceName;
			toplevelXPageSigner = signerName;
			if(!((RuntimeFileSystem.NSFFile)nsfResource).getPublicAccessSet()) getPublicAccessSetting(file);
			checkAccess(file.getPublicAccess());
			//Downgrade any restrictions of saved unchecked signers
			HashSet<String> uncheckedSigners = module.getUnCheckedSigners();
			Iterator<String> it = uncheckedSigners.iterator();
			while (it.hasNext()) {
				String s = it.next();
				if (!checkedSigners.contains(s)) {
					downgradeXpageRestrictions(s);
					checkedSigners.add(s);
				}
			}
		}
		if (checkedSigners.size() > 1 && signerSession != null) {
			recycleSignerSession();
		}
		if (currentViewRoot != null) {
			Map<String,Object> attributes = TypedUtil.getAttributes(currentViewRoot); 
			// checkedSigners was just added to, so this test cannot be true at this point.
			if((checkedSigners.size() == 0) && (attributes.containsKey(s_keyBase+s_keyRights))) {
				throw new Error(ResourceHandler.getString("NotesContext.DEBUGduplicatetoplevelsignersshou")); //$NON-NLS-1$
			}
			// The rights are stored in the view root attributes so a later request on the same
			// view can restore them in setCurrentViewRoot without checking signatures again.
			NotesRightsContext NRT = new NotesRightsContext(
					toplevelXPage,
					toplevelXPageSigner,
					isRestricted,
					fsLastModified);
			attributes.put(s_keyBase+s_keyRights,NRT);
		}
	}
	
	//Determine if the signer is trusted and if an access exception should be thrown
	private boolean serverProcessSignedNonXSPResource (String resourceName, RuntimeFileSystem.NSFResource nsfResource ) {		
		verifySignature(nsfResource);
		RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile) nsfResource;
		String signerName = file.getUpdatedBy();

		if(checkedSigners.contains(signerName)) return true;
		
		boolean trustedForRestricted = false;
		
		// The signer session and name list are saved and restored in the finally block, so this
		// trust probe never replaces the session the page is using.
		Session activeSignerSession = signerSession;
		long activeSignerUserNameList = signerUserNameList;
		signerSession = null;
		signerUserNameList = 0;
		try {
			// Test the current signer, if no restrictions, then everything is fine
			signerUserNameList = NotesUtil.createUserNameList(signerName);
			signerSession = 
				XSPNative.createXPageSessionExt(signerName,signerUserNameList,false,false,false);
			XSPNative.downgradeXPageRestrictions(signerSession, signerName, null, 0);
			checkedSigners.add(signerName);
			trustedForRestricted = true;
		}catch(NotesException ex) {
			// If security error, then we're done
			if(4488 != ex.id) {
				throw new SecurityException(ex);
			}
		}catch(NException ex) {
			throw new SecurityException(ex);
		}finally {
			// Restore the previous signer session
			recycleSignerSession();
			signerSession = activeSignerSession;
			signerUserNameList = activeSignerUserNameList;
		}
		
		return trustedForRestricted;
	}

	/**
	 * Set the Domino Session User rights based on the signer of the server path if necessary
	 * @param signedNSFResourceName
	 */
	public void setLibrarySignerSessionRights(String signedNSFResourceName) {
		if(!checkedLibraries.contains(signedNSFResourceName)) {
			checkedLibraries.add(signedNSFResourceName);
			NSFComponentModule module = this.getRunningModule();
			// Get the resource for the name
			RuntimeFileSystem rs = module.getRuntimeFileSystem();
			RuntimeFileSystem.NSFResource nsfResource = rs.getResource(signedNSFResourceName);
			if( nsfResource == null || !(nsfResource instanceof RuntimeFileSystem.NSFFile ) ) {
	        	return;
	        }
			if(isClient) {
				clientProcessSignedItem(nsfResource);
			} else {
				serverProcessLibrarySignedResource(signedNSFResourceName,nsfResource);
			}
		}
	}
	
	private void serverProcessLibrarySignedResource (String resourceName, RuntimeFileSystem.NSFResource nsfResource ) {
		verifySignature(nsfResource);
		RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile) nsfResource;
		String signerName = file.getUpdatedBy();
		
		// Leading slashes are stripped and a .jss extension removed before the name reaches the
		// native downgrade call; for example "//lib/util.jss" becomes "lib/util".
		while(resourceName.startsWith("/")) {
			resourceName = resourceName.substring(1);
		}
		int pos = resourceName.lastIndexOf('.');
		if(resourceName.endsWith(".jss")) { //$NON-NLS-1$
			resourceName = resourceName.substring(0,pos);
		}
		
		try {
			boolean restrict = false;
			restrict = XSPNative.downgradeXPageRestrictions(this.currentSession, signerName, resourceName, 0);
			// Restriction only ever tightens here: once isRestricted is true, a library signer
			// cannot clear it.
			if(!isRestricted) {
				isRestricted = restrict;
			}
		} catch (NotesException ex) {
			if(4488 == ex.id) {
				throw this.createDeniedServerAccessEx(ex);
			}else {
				throw new SecurityException(ex);
			}
		}
	}
	
	
	private void clientProcessSignedItem (RuntimeFileSystem.NSFResource nsfResource) {
		String signerName = ((RuntimeFileSystem.NSFFile)nsfResource).getUpdatedBy();
		int noteid = ((RuntimeFileSystem.NSFFile)nsfResource).getNoteID();
		int noteHandle = 0;
		NotesNote designNote = null;
		boolean localPublicAccess = false;
		try {
			if(!checkedSigners.contains(signerName)) {
				checkedSigners.add(signerName);
				if(toplevelXPageSigner == null) {
					toplevelXPageSigner = signerName;
					if(!((RuntimeFileSystem.NSFFile)nsfResource).getPublicAccessSet()) {
						// Pooled notes stay open until recycle, so the handle obtained here is
						// still valid when clientProcessSignedItem uses it below.
						designNote = getPooledNote(noteid);
						noteHandle = designNote.getHandle();
						String publicAccessString = null;
						try {
							publicAccessString = designNote.getItemValueAsString("$PublicAccess");
						} catch (NotesAPIException e) {}
						if (!StringUtil.isEmpty(publicAccessString)) {
							// Only a first character of '1' marks public access; a missing, empty
							// or other value counts as not public.
							if ('1' == publicAccessString.charAt(0)) {
								localPublicAccess = true;
							}
						}
						((RuntimeFileSystem.NSFFile)nsfResource).setPublicAccess(localPublicAccess);
					}
					checkAccess(((RuntimeFileSystem.NSFFile)nsfResource).getPublicAccess());
				}
				if (checkedSigners.size() > 1 && signerSession != null) {
					recycleSignerSession();
				}
			}
			clientProcessSignedItem(noteHandle,noteid);
			// Handle the ECL 
			if(eclHandleSet && nsfResource.getPath().endsWith(".class")) { //$NON-NLS-1$
	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    			AdapterLogger.NOTESCONTEXT.traceDebug("SECCheckECLJavaLoadCapability for "+nsfResource.getPath(), new Object[]{}); //$NON-NLS-1$
	    		}
				boolean allowLoadJavaCode = true;
				// If not an ECL enabled Client...
				try {
					// If the ECL capability check itself fails, loading Java code is refused
					// rather than allowed.
					allowLoadJavaCode = Ces.SECCheckECLJavaLoadCapability(clientEclHandle);
				}catch (NException e) {
					allowLoadJavaCode = false;
				}
				if(!allowLoadJavaCode) {
					throw new NoAccessSignal( );
				}
			}
		} catch (NotesAPIException e) {
		}
	}

	private boolean clientProcessSignedNonXSPItem(RuntimeFileSystem.NSFResource nsfResource) {
	    return true;
	}
	
	/**
	 * Note ID 0 is ignored. Each note's ECL is merged into the top-level ECL at most once per
	 * context, tracked by checkNoteIds.
	 */
	private void clientProcessSignedItem(int inNoteHandle, int noteid) {
		if(noteid == 0) return;
		if(!checkNoteIds.contains(noteid)) {
			checkNoteIds.add(noteid);
			long noteHandle = 0;
			
			try {
				boolean foundInCache = false;
				NSFComponentModule module = getRunningModule();	
				// The ECL handle cache is shared by all contexts of the module, so lookup,
				// creation and graph edges are built under its lock.
				synchronized(module.getEclHandleCache()) {
					long workHandle = module.getEclHandle(noteid);
					if((long) 0 == workHandle) {
						if(inNoteHandle != 0) {
							workHandle = Ces.CESCreateCTXFromNote(inNoteHandle);
						}else {
							noteHandle = getPooledNote(noteid).getHandle();
							workHandle = Ces.CESCreateCTXFromNote(noteHandle);
						}
						module.putEclHandle(noteid, workHandle);
					}else {
						// Handle will be allocated and freed for when context disappears
						foundInCache = true;
					}
					// The first ECL processed becomes the top-level handle; each later ECL is
					// appended to it and the edge is recorded so it is not appended twice.
					if((long) 0 == clientEclHandle) {
						//first element
						topLevelNoteID = noteid;
						clientEclHandle = workHandle;
						if(!foundInCache) {
							module.putTopLevelEclHandle(workHandle);
						}
					}else {
						if (!foundInCache) {
							// Cross product of ECLs created for adding new handle from noteid
							// Establish graph edges
							Ces.CESAppendCtx(clientEclHandle, workHandle , true);  
							module.addHandleToTopLevel(clientEclHandle,workHandle);
						} else {
							// Is there an edge from top level handle to this handle?
							if (!module.topLevelContainsHandle(clientEclHandle,workHandle)) {
							    Ces.CESAppendCtx(clientEclHandle, workHandle, false);
							    module.addHandleToTopLevel(clientEclHandle,workHandle);
							}
						}
					}
				}
				if(currentSession != null)  {
					// The ECL is bound to the native session only once, and only after a session
					// exists; without a session this step is skipped.
					if(!eclHandleSet) {
						eclHandleSet = true;
						XSPNative.setEclHandle(currentSession, clientEclHandle);
					}
					if(currentViewRoot != null){
						Map<String,Object> attributes = TypedUtil.getAttributes(currentViewRoot); 
						if(!attributes.containsKey(s_keyBase+s_keyEclRights)){
							EclRightsContext ECL = new EclRightsContext(topLevelNoteID, fsLastModified);
							attributes.put(s_keyBase+s_keyEclRights,ECL);
						}
					}
				}
			} catch (NotesAPIException ex) {
				throw new SecurityException(ex);
			} catch (NException ex) {
				throw new SecurityException(ex);
			}
		}
	}
	
	/**
	 *  Downgrades the restrictions for a signer and for the top level restriction
	 *  
	 * @param signerName
	 */
	private void downgradeXpageRestrictions(String signerName) {
		if (currentSession != null) {
			try {
				boolean restrict = false;
				if(!isClient) {
					restrict = XSPNative.downgradeXPageRestrictions(currentSession, signerName, null, 0);
				}
				if(!isRestricted && restrict) {
					isRestricted = restrict;
				}
			} catch (NotesException ex) {
				if(4488 == ex.id) {
					throw this.createDeniedServerAccessEx(ex);
				}else {
					throw new SecurityException(ex);
				}
			}
		}
	}

	/**
	 * Manually set the restriction for an XSP run
	 * @param restrict
	 * @throws NotesException
	 */
	public void setRestricted(boolean restrict) throws NotesException{
		XSPNative.setXPageRestrictions(currentSession, null, restrict);
		isRestricted = restrict;
	}
	

	/**
	 * Test if the signer of the resource with the name resourceName is restricted
	 * @param resourceName
	 */
	public boolean isRestrictedSigner(String  resourceName) {
        boolean result = true;
        
		// Get the resource for the name
        NSFComponentModule module = this.getRunningModule();
    	RuntimeFileSystem rs = module.getRuntimeFileSystem();
    	RuntimeFileSystem.NSFResource nsfResource = rs.getResource(resourceName);
        if(nsfResource == null || !(nsfResource instanceof RuntimeFileSystem.NSFFile) ) {
        	return result;
        }

        RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile) nsfResource;
		String signerName = file.getUpdatedBy();
		
		try {
			result = XSPNative.isRestrictedSigner(this.currentSession, signerName);
		}catch(NotesException ex) {
			if(4488 == ex.id) {
				throw this.createDeniedServerAccessEx(ex);
			}else {
				throw new SecurityException(ex);
			}
		}
		return result;
	}
	
	
	/**
	 * Test if a document is editable
	 * @param doc
	 * @return
	 */
	public boolean isDocEditable(Object doc) throws NotesException{
		return XSPNative.isDocEditable((Document)doc);
	}
	
	/**
	 * check for some capability for ECLs
	 */
	public boolean checkEcl(Permission permission) {
		// Without a client ECL handle every permission is denied.
		if((long)0 == clientEclHandle) {
			if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
				AdapterLogger.NOTESCONTEXT.traceDebug("NotesContext checkEcl: 0 == clientEclHandle",new Object[0]);				
			}
			return false;
		}
		try {
			if(permission instanceof java.io.FilePermission){
				String actions = permission.getActions();
				// Each requested action is checked separately, and read, write and delete share
				// the same capability code. A failed check throws NException, which the catch
				// below turns into false.
				if(actions.indexOf("execute") != -1){ //$NON-NLS-1$
					Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 1024,
							(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				}
				if(actions.indexOf("read") != -1){ //$NON-NLS-1$
					Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 8,
							(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				}
				if(actions.indexOf("write") != -1){ //$NON-NLS-1$
					Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 8,
							(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				}
				if(actions.indexOf("delete") != -1){ //$NON-NLS-1$
					Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 8,
							(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				}
				return true;
			} else if(permission instanceof java.net.SocketPermission || permission instanceof java.net.NetPermission 
					|| permission instanceof javax.net.ssl.SSLPermission || ((permission instanceof java.lang.RuntimePermission) && permission.getName().startsWith("setFactory"))){ //$NON-NLS-1$
				Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 0,
						(short) 1, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				return true;
			} else if(permission instanceof java.util.PropertyPermission          ){
				Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 128,
						(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				return true;
			} else if(permission instanceof java.lang.RuntimePermission && permission.getName().startsWith("accessClassInPackage")){ //$NON-NLS-1$
				// Grant permission to access sun.beans.infos and sun.util packages
				String name = permission.getName();
				// The package name follows the first dot, e.g. "accessClassInPackage.sun.util"
				// gives "sun.util"; only the two packages listed are allowed.
				String pkg = name.substring( name.indexOf(".")+1 ); //$NON-NLS-1$
				if(pkg.equals("sun.beans.infos") || pkg.equals("sun.util") ) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
					AdapterLogger.NOTESCONTEXT.traceDebug("NotesContext checkEcl: No permission for " + permission.toString(),new Object[0]);				
				}
				return false;
			} else if(permission instanceof java.lang.RuntimePermission && 
					(permission.getName().startsWith("getClassLoader") || permission.getName().startsWith("createClassLoader") || permission.getName().startsWith("loadLibrary."))){ //$NON-NLS-1$
				Ces.ExecutionCapabilityExt2(clientEclHandle, (short) 512,
						(short) 0, (short) 0, permission.getName() + " " + permission.getActions(), (short) 0); //$NON-NLS-1$
				return true;
			}
			if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
				AdapterLogger.NOTESCONTEXT.traceDebug("NotesContext checkEcl: No permission for " + permission.toString(),new Object[0]);				
			}
			return false;
		}catch (NException ex) {
			return false;
		}
	}
	
	/**
	 * Returns the UserName for the signer as a session
	 * @return
	 */
	public Session getSessionAsSigner() throws SecurityException {
		return getSessionAsSigner(false);
	}

	/**
	 * Returns a full admin session
	 * @return
	 */
	public Session getSessionAsSignerFullAdmin() throws SecurityException {
		return getSessionAsSigner(true);
	}

	/**
	 * On the client the user's own session is returned. On the server a signer session is built
	 * only when exactly one signer has been checked; with zero or several signers the result is
	 * null, so callers must handle null.
	 */
	public Session getSessionAsSigner(boolean fullAdminRequested) throws SecurityException {
		Session result = null;
		
		if(isClient) {
			result = currentSession;
		}else if(signerSession != null) {
			result = signerSession;
		} else if(toplevelXPageSigner != null && 1 == checkedSigners.size()) {
			// Open a new session
			if(0L == signerUserNameList) { 
				try {
					signerUserNameList = NotesUtil.createUserNameList(toplevelXPageSigner);
				} catch (NException ex) {
					throw new SecurityException(ex);
				}
			}
			// Allow reuse of signer session for server processing only
			boolean enforceAccess = false;
            boolean previewServer = false;
            if(api != null) {
            	enforceAccess = api.getEnforceAccess();
            	previewServer = api.getPreviewServer();
            }
		    if( 0L != signerUserNameList ) {
				try {
					signerSession = XSPNative.createXPageSessionExt(
							toplevelXPageSigner, signerUserNameList, enforceAccess, previewServer, fullAdminRequested);
				} catch (NotesException ex) {
					throw new SecurityException(ex);
				}
		    }
			// Set the Context Database to be the same as was is currentSession
			lotus.domino.Database currDB = null;
			try {
				currDB = signerSession.getDatabase(
					currentSession.getServerName(),
					currentSession.getCurrentDatabase().getFilePath());
				if (currDB != null) {
					long currDBhdl = XSPNative.getDBHandle(currDB);
					XSPNative.setContextDatabase(signerSession, currDBhdl);
				}
			} catch (NotesException e) {
	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    			AdapterLogger.NOTESCONTEXT.traceDebug(
	    					"Interal APIs failed to set signerSession context Database to use current Database "+currDB,new Object[0]); //$NON-NLS-1$
	    		}
			}
            // The no-recycle flag keeps the session alive past ordinary recycle calls;
            // recycleSignerSession clears it before recycling, and that order must be kept.
            BackendBridge.setNoRecycle(signerSession, signerSession, true);
            
			result = signerSession;
		}
		
		return result;
	}
	
	/**
	 *  Recycle a signer session if it exists
	 */
	private void recycleSignerSession() {
		if(signerSession != null) {
			try {
				BackendBridge.setNoRecycle(signerSession, signerSession,false);
				signerSession.recycle();
			} catch (NotesException e) {
	    		if(AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
	    			String debugMsg = ""; //$NON-NLS-1$
	        		AdapterLogger.NOTESCONTEXT.traceDebugp(this,"recycleSignerSession",e,debugMsg ); //$NON-NLS-1$
	        	}
			}
			signerSession = null;
		}
		if(0L != signerUserNameList) {
			try {
				Os.OSMemFree(signerUserNameList);
			} catch (NException e) {
			}
			signerUserNameList = 0;
		}
	}
	
    /**
     * Signature data kept until a session exists to verify it
     */
    private final static class SignatureInfo  {
    	int noteID;
    	String signerName;
    	String filePath;
    }

	/**
	 * verify an nsf resource signature
	 */
	private void verifySignature (RuntimeFileSystem.NSFResource nsfResource) {
		if(!isClient) {
			RuntimeFileSystem.NSFFile file = (RuntimeFileSystem.NSFFile) nsfResource;
			String signerName = file.getUpdatedBy();
			int noteid = file.getNoteID();
			NSFComponentModule module = this.getRunningModule();
			// Signatures seen before the session exists are queued in the module and verified in
			// bulk the first time a session is present.
			if (null == currentSession || module.getVerifiedNoteSignature(noteid)) {
				if(null == currentSession) {
					// currentSession has not been created yet
					// save note id, signer name to verify the signature later
					SignatureInfo workInfo = new SignatureInfo();
					workInfo.noteID = noteid;
					workInfo.signerName = signerName;
					workInfo.filePath = file.getPath();
					module.addUnVerifiedSignature(workInfo);
				}
				return;
			}
			// Verify the signatures saved before the session existed
			ArrayList<Object> unverifiedSignatures = module.getUnVerifiedSignatures();
			if (unverifiedSignatures.size() > 0) {
				Iterator<Object> it = unverifiedSignatures.iterator();
				while (it.hasNext()) {
					SignatureInfo workInfo = (SignatureInfo) it.next();
					// The verified-note set is shared per module, so a note whose signature was
					// checked by another context is skipped.
					if (!module.getVerifiedNoteSignature(workInfo.noteID)) {
						verifySignature(workInfo.noteID, workInfo.filePath, workInfo.signerName);
						module.addVerifiedNoteSignature(workInfo.noteID);
					}
				}
			}
			verifySignature(noteid, file.getPath(), signerName);
			module.addVerifiedNoteSignature(noteid);
		}
	}
	
	private void verifySignature (int noteid, String resourceName, String signerName) throws SecurityException {
		if(!isClient) {
			long noteHandle = 0;
			try {
				noteHandle = getPooledNote(noteid).getHandle();
				NsfNote.NSFNoteCheckSignature(noteHandle, signerName);
			}catch(NotesAPIException ex) {
				verifySigError(resourceName,ex);
			}catch(NException ex) {
				verifySigError(resourceName,ex);
			} 
		}
	}

	private void verifySigError (String resourceName, Exception ex) {
		throw new SecurityException(StringUtil.format(ResourceHandler.getString("NotesContext.Errorverifyingsignatureforreso.1"), new Object[] {resourceName}), ex); //$NON-NLS-1$
	}

	// Keep track of access privileges for a user.
	// This is re-set for every session.
	private static class AccessPrivileges {
		String userName;
		Integer useAccessPrivileges; // 0 = not allowed, 1 = allowed, 2 = use ACLs
	}
	
	// Check if a user is allowed to call an XPage
	private void checkAccess (boolean xpPublicAccess) {
		// The outcome for a user is cached in the HTTP session under one key and reused only when
		// it was stored for the same principal name; a null name on either side forces a fresh
		// check.
		publicAccess = xpPublicAccess;
        AccessPrivileges privileges = null;
		// Check the session cache - this method is only called on server or XPiNC
		if (this.httpRequest != null) {
			privileges = (AccessPrivileges) this.httpRequest.getSession(true).getAttribute(PUBLIC_USER_ACCESS_KEY);
			if (privileges != null) {
				if (this.principal.getName() == null || privileges.userName == null || this.principal.getName().compareTo(privileges.userName) != 0) {
					privileges = null;
				}
			}
		}else {
			Platform.getInstance().log("Internal warning: Check access being called outside of a request");
		}

		if (privileges == null) {
			if (this.currentSession == null || this.currentDatabase == null) {
				Platform.getInstance().log("Internal warning: Check access being called without a valid session/database");
				return;
			}
			// Determine if the user is allowed to access the db
			try {
				privileges = new AccessPrivileges();
				// A local database on the client without uniform access relies on the ACL alone,
				// so public access rules are skipped.
				if (this.isClient && StringUtil.isEmpty(this.currentDatabase.getServer()) && !this.currentDatabase.getACL().isUniformAccess()) {
					privileges.useAccessPrivileges = 2;
				}
				if (privileges.useAccessPrivileges == null) {
					String user = this.currentSession.getEffectiveUserName();
					dbACLS = this.currentDatabase.queryAccess(user);
					dbAccessPrivileges = this.currentDatabase.queryAccessPrivileges(user);
					
					// A user without access may still open pages marked for public access if the
					// ACL grants the public-read privilege.
					if (dbACLS == lotus.domino.ACL.LEVEL_NOACCESS) {
					    // 0x40: read public documents privilege
					    if ((dbAccessPrivileges & 0x40) != 0) {
					        privileges.useAccessPrivileges = 1;
					    } else {
					        privileges.useAccessPrivileges = 0;
					    }
					} else {
						privileges.useAccessPrivileges = 2;
					}
				}

	            // Store the session if possible
	            if (this.httpRequest != null) {
	            	privileges.userName = this.principal.getName();
	                this.httpRequest.getSession(true).setAttribute(PUBLIC_USER_ACCESS_KEY, privileges);
	            }
			}catch(NotesException e) {
				throw new SecurityException(e);
			}
		}
		// Should we actually use public access privileges?
		if (privileges.useAccessPrivileges == 0 || (privileges.useAccessPrivileges == 1 && !this.publicAccess)) {
	    	if (isClient) {
	    		throw new SecurityException(StringUtil.format(getNoAccessStringErr(), new Object[0]));
	    	}
	    	else {
	    		throw new NoAccessSignal(StringUtil.format(getNoAccessStringErr(), new Object[0]));
	    	}
	    }
		
	}
	
	private String getNoAccessStringErr() {
		return ResourceHandler.getString( "NotesContext.Userdoesnothavesufficientrightsto" ); //$NON-NLS-1$
	}
	
	public boolean getPublicAccess() {
		return publicAccess;
	}
	
	public int getDBACLS() {
		return dbACLS;
	}
	
	public int getDBAccessPrivileges() {
		return dbAccessPrivileges;
	}
	
	private void getPublicAccessSetting (RuntimeFileSystem.NSFFile file) {
		NotesNote designNote = null;
		boolean localPublicAccess = false;
		try {
			NotesDatabase db = getNotesDatabase();
			designNote = db.openNote(file.getNoteID(), 1);
			String publicAccessString = null;
			try {
				publicAccessString = designNote.getItemValueAsString("$PublicAccess");
			} catch (NotesAPIException e) {
			}
			if (!StringUtil.isEmpty(publicAccessString)) {
				if ('1' == publicAccessString.charAt(0)) {
					localPublicAccess = true;
				}
			}
			file.setPublicAccess(localPublicAccess);
		}catch (NotesAPIException ex) {
			throw new SecurityException(ex);
		} finally {
			if (designNote != null) {
				try {
					designNote.recycle();
				} catch (NotesAPIException e) {
				}
			}
		}
	}
	
	
	//////////////////////////////////// clone the current session
	SessionCloner getSessionCloner() {
		if(isClient) {
			return new ClientSessionCloner(this);
		}
		
		String principalName = principal!=null?principal.getName():"anonymous";
		return new ServerSessionCloner(this, principalName, null);
	}
	
	SessionCloner getDesignerSessionCloner(boolean fullAdminAccess) {
		if(isClient) {
			return new ClientSessionCloner(this); // fullAdminAccess ignored
		}
		// A designer session cloner exists only when exactly one signer has been checked;
		// otherwise null is returned.
		if(toplevelXPageSigner != null && 1 == checkedSigners.size()) {
			return new ServerSessionCloner(this, toplevelXPageSigner, fullAdminAccess);
		}
		return null;
	}
	
    static class ClientSessionCloner extends SessionCloner {
    	protected ClientSessionCloner(NotesContext ctx) {
    	}
    	@Override
		protected Session createSession () throws NotesException {
			return lotus.domino.NotesFactory.createSession();
		}
    }

    static class ServerSessionCloner extends SessionCloner {
    	private String name;
    	private boolean enforceAccess;
    	private boolean previewServer;
    	private Boolean fullAdminAccess;
    	private boolean restricted;
    	private long hList;
    	
    	protected ServerSessionCloner(NotesContext ctx, String name, Boolean fullAdminAccess) {
    		this.name = name;
    		// Without a native API context the cloner runs as a preview server with no access
    		// enforcement and no admin rights or restriction. A null fullAdminAccess selects the
    		// plain session factory.
    		if(ctx.api == null) {
            	enforceAccess = false;
                previewServer = true;
                this.fullAdminAccess = false;
                restricted = false;
    		} else {
                enforceAccess = ctx.api.getEnforceAccess();
                previewServer = ctx.api.getPreviewServer();
                this.fullAdminAccess = fullAdminAccess;
                restricted = ctx.isRestricted();
    		}
    	}
    	
    	public boolean isRestricted() {
    		return restricted;
    	}
    	
    	@Override
		protected Session createSession () throws NotesException {
			try {
				// Each createSession allocates a new name list; a previous list is not freed here,
				// only the latest one in recycle.
				hList = NotesUtil.createUserNameList(name);
			} catch (NException ex) {
				throw new SecurityException(ex);
			}
			if(fullAdminAccess == null) {
				return XSPNative.createXPageSession(name, hList, enforceAccess, previewServer);
			} else {
				return XSPNative.createXPageSessionExt(
						name, hList, enforceAccess, previewServer, fullAdminAccess);
			}
		}
    	
    	@Override
		public void recycle() throws NotesException {
    		if(hList != 0) {
    			try {
					Os.OSMemFree(hList);
				} catch (NException e) {
					// too bad, too late...
				}
    			hList = 0;
    		}
    		super.recycle();
    	}
    }
    
}
