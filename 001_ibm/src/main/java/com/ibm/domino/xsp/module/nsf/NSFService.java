/*
 * Routes HTTP requests whose path names a database, either as a ".nsf" file path or as a
 * 16-hex-digit replica ID with an optional "server!!" prefix, to an NSFComponentModule that is
 * loaded on first use and then cached. doService is the entry point. On the client platform it
 * runs each request on a small pool of Notes-initialized threads and waits for the result; on
 * other platforms it calls doServiceInternal directly. doServiceInternal resolves the module name,
 * loads the module through loadModule, fills in the welcome page, checks trusted RCP sessions, and
 * calls module.doService, rebuilding the module and its dependents when a restart is signalled.
 * The instance modules map is guarded by this, while the static rcpSessions map is guarded by
 * NSFService.class and is created only on the "Notes" platform.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.commons.util.QuickSort;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.adapter.util.PageNotFoundException;
import com.ibm.designer.runtime.domino.bootstrap.BootstrapEnvironment;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.C;
import com.ibm.domino.napi.c.Ces;
import com.ibm.domino.napi.c.Nsf;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.domino.xsp.module.nsf.platform.NotesPlatform;
import com.ibm.xsp.context.Conversation;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.page.compiled.PageToClassNameUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import lotus.domino.NotesThread;

import sun.net.www.protocol.xspnsf.Handler;

/**
 * NSF service.
 */
public class NSFService extends HttpService {
    /**
     * Wraps one request so it can run on a pool thread. call returns the exception instead of
     * throwing it, so doService can rethrow it with its original type on the calling thread; a
     * null result means the request finished without an exception.
     */
    class NsfServiceRequest implements Callable<Exception> {
        NSFService service;
        String contextPath;
        String path;
        HttpSessionAdapter     sessionAdapter;
        HttpServletRequestAdapter    servletRequestAdapter;
        HttpServletResponseAdapter   servletResponseAdapter;
        
        NsfServiceRequest(
                          NSFService service,
                          String contextPath,
                          String path,
                          HttpSessionAdapter     sessionAdapter,
                          HttpServletRequestAdapter    servletRequestAdapter,
                          HttpServletResponseAdapter   servletResponseAdapter
                          ) {

            this.service = service;
            this.contextPath = contextPath;
            this.path = path;
            this.sessionAdapter = sessionAdapter;
            this.servletRequestAdapter = servletRequestAdapter;
            this.servletResponseAdapter = servletResponseAdapter;
        }
        
        /**
         * Only Exception subclasses are caught; an Error escapes the task and reaches doService as
         * an ExecutionException from Future.get. The boolean result of doServiceInternal is not
         * passed back.
         */
        public Exception call() {
            try { 
                service.doServiceInternal(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter);
            }
            catch (ServletException ex) {
                return ex;
            }
            catch (IOException ex) {
                return ex;
            }
            catch (Exception ex) {
                return ex;
            }
            return null;
        }
        
    }

    /**
     * Names the profiler block that times createNSFModule inside loadModule, used only when
     * Profiler.isEnabled() is true.
     */
    private static final ProfilerType profilerCreateNSFModule = new ProfilerType("NSF: Load Module");

    /**
     * Session attribute key under which unregisterSession reads a Map from conversation id to
     * Conversation.
     */
    private static final String CONVERSATION_KEY = "com.ibm.xsp.conversation.id";
    
    // Is the file system case insensitive?
    public static final boolean FILE_CASE_INSENSITIVE = (System.getProperty("os.name", "")).toLowerCase().indexOf("windows") >= 0;
    private static final String DISABLE_XPAGES_CONTAINER_SECURITY = "disableXPagesContainerSecurity";

    /**
     * Cache of loaded modules, keyed by module name with backslashes turned into forward slashes.
     * On case-insensitive file systems callers lowercase the name first. Writes happen under the
     * lock on this; loadModule, getModules, getDebugModuleCount and clearEcls read it without that
     * lock.
     */
    private HashMap<String,NSFComponentModule> modules = new HashMap<String, NSFComponentModule>();
    /**
     * Matches any character that is not a hex digit, so find() returning true means a 16-character
     * candidate is not a replica ID.
     */
    private static Pattern patternRepId = java.util.regex.Pattern.compile("[^0-9a-fA-F]");
    
    // Use the largest timeout so that the app don't get unloaded automatically on timeout.
    private static long PRELOADED_APP_TIMEOUT = Long.MAX_VALUE;

    /**
     * The default pool size, which is also the smallest thread count initThreads accepts from a
     * property.
     */
    private static final int DEFAULT_NUMBER_NSF_POOL_THREADS     = 8;
    /**
     * Smallest keep-alive, in seconds, that initThreads accepts from the timeout property.
     */
    private static final int DEFAULT_NSF_POOL_MIN_THREAD_TIMEOUT = 10;
    /**
     * Default keep-alive in seconds for idle pool threads above the single core thread.
     */
    private static final int DEFAULT_NSF_POOL_THREAD_TIMEOUT     = 180;
    
    /**
     * Set once by initThreads from the bootstrap property; when true, client requests run on the
     * caller's thread instead of the pool, and nothing here resets it.
     */
    private static boolean disableThreadPool = false;
    /**
     * True whenever the platform is not "Domino"; it decides whether doService uses the thread
     * pool and whether initThreads and termThreads do anything.
     */
    private static boolean isClient;
    
    /**
     * Upper bound on the number of pool threads, so it is also the most client requests that can
     * run at once.
     */
    private static int concurrentThreads = DEFAULT_NUMBER_NSF_POOL_THREADS;
    private static int threadTimeout     = DEFAULT_NSF_POOL_THREAD_TIMEOUT;
    
    /**
     * File extensions that isXspUrl accepts. addHandledExtensions replaces the whole array rather
     * than changing it in place, so a reader that already holds the old array sees consistent
     * contents.
     */
    private static String[] handledExtensions = new String[]{".iwidget",".iwidget.xml"};

	static {
		// Installs the xspnsf URL protocol handler for the platform. The server and the client
		// each set a different Handler class, and only the branch that runs touches its class.
		if( Platform.getInstance().isPlatform("Domino") ) {
			DominoInit.init();
			isClient = false;
		} else {
			NotesInit.init();
			isClient = true;
		}
		
		// The trusted session map exists only on the "Notes" platform; when it stays null,
		// doServiceInternal skips its RCP session checks.
		if( Platform.getInstance().isPlatform("Notes") ) {
			rcpSessions = new HashMap();
		}
	}
	
    /**
     * Points the bridge protocol handler at the client URL instance.
     */
    static class NotesInit {
    	public static void init() {
    		com.ibm.domino.xsp.bridge.websrv.protocol.Handler.xspnsfHandler = NotesClientURL.getClientInstance();
    	}
    }
    
    /**
     * Points the xspnsf protocol handler at the server URL instance.
     */
    static class DominoInit {
    	public static void init() {
    		Handler.xspnsfHandler = DominoServerURL.getDominoServerURL();
    	}
    }
	
    public NSFService(LCDEnvironment env) {
        super(env);
    }

    public int getPriority() {
        return 99;
    }
    
    public ClassLoader getServiceClassLoader() {
        return NotesClientClassLoader.getInstance();
    }
    
    /**
     * Copies the modules under the lock so that destroying or expiring modules can run without
     * holding it. The sort puts a module ahead of the module it uses as its template. For an
     * extension E whose template is T, compare(E,T) returns -1 and compare(T,E) returns 1, so E is
     * handled before T. Unrelated modules are ordered by name.
     */
    private List<NSFComponentModule> getSortedModuleList() {
        List<NSFComponentModule> moduleList = new ArrayList<NSFComponentModule>();
        synchronized (this) {
	        for (Iterator<NSFComponentModule> iter = modules.values().iterator(); iter.hasNext();) {
	            moduleList.add(iter.next());
	        }
        }
        
        // Sort the moduleList so that the extension module is in front of the template module
        new QuickSort.JavaList(moduleList) {
            public int compare(Object o1, Object o2) {
                final NSFComponentModule m1 = (NSFComponentModule)o1;
                final NSFComponentModule m2 = (NSFComponentModule)o2;
                if (m1.getTemplateModule() == m2) {
                    return -1;
                }
                if (m2.getTemplateModule() == m1) {
                    return 1;
                }
                return StringUtil.compareTo(m1.getModuleName(),m2.getModuleName());
            }
        }.sort();
        
        return moduleList;
    }

    /**
     * Collects only the direct dependents of parent, meaning modules whose template is exactly
     * parent. Modules further down the chain are not included.
     */
    private List<NSFComponentModule> getDependsModuleList(NSFComponentModule parent) {
        List<NSFComponentModule> moduleList = new ArrayList<NSFComponentModule>();
        synchronized (this) {
	        for (Iterator<NSFComponentModule> iter = modules.values().iterator(); iter.hasNext();) {
	        	NSFComponentModule m = iter.next();
                if (m.getTemplateModule() == parent) {
                    moduleList.add(m);
                }
	        }
        }
        return moduleList;
    }
    
    /**
     * Normalises the key the same way loadModule does. Its callers here hold the lock on this.
     */
    private NSFComponentModule removeModule(String moduleName) {
    	return modules.remove(moduleName.replace('\\','/'));
    }

    /**
     * Only whole paths are checked; a path-info segment always gives false. The suffix is compared
     * just before any '?', and the check is case-sensitive. For "/a.iwidget?x=1", pos is 10 and
     * ".iwidget" is matched at offsets 2 to 9, so the result is true.
     */
    public boolean isXspUrl(String path, boolean pathInfo) {
        if(!pathInfo) {
            int pos = path.indexOf('?');
            if(pos<0) {
                pos = path.length();
            }
            
            for(int i=0, len=handledExtensions.length; i<len; i++) {
                String e = handledExtensions[i];
                if(endsWith(path,e,pos)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Locks the class, ignores a null or empty extension, and ignores one already in the list.
     * Otherwise it swaps in a copy of the array that is one element longer.
     */
    public synchronized static void addHandledExtensions(String extension) {
    	if(StringUtil.isNotEmpty(extension)) {
    		// Do no added an extension twice
    		for(int i=0; i<handledExtensions.length; i++) {
    			if(handledExtensions[i].equals(extension)) {
    				return;
    			}
    		}
            String[] newExtensions = new String[handledExtensions.length+1];
            System.arraycopy(handledExtensions, 0, newExtensions, 0, handledExtensions.length);
            newExtensions[handledExtensions.length] = extension;
            handledExtensions = newExtensions;
    	}
    }
    
    /**
     * Returns the current array itself, not a copy.
     */
    public static String[] getHandledExtensions() {
        return handledExtensions;
    }
    
    /**
     * Checks whether suffix ends exactly at pos. When pos is shorter than the suffix, the start
     * offset is negative and regionMatches returns false.
     */
    private boolean endsWith(String s, String suffix, int pos) {
        int suffixLength = suffix.length();
        return s.regionMatches(pos-suffixLength, suffix, 0, suffixLength);
    }
    
    /**
     * Adds the modules cached at this moment, read without the lock on this.
     */
    public void getModules(List<ComponentModule> list) {
        list.addAll(modules.values());
    }
    public int getDebugModuleCount() {
    	return modules.size();
    }
    /**
     * Adds up the session counts of every cached module at the time of the call.
     */
    public int getDebugSessionCount() {
        int sessionCount = 0;
        for(ComponentModule m: modules.values()) {
            if (m instanceof NSFComponentModule) {
                NSFComponentModule nsf = (NSFComponentModule)m;
                sessionCount += nsf.getSessionCount(); 
            }
        }	    
        return sessionCount;
    }

    /**
     * Destroys modules in dependency order, extension before template. A failure is logged and the
     * loop goes on to the next module. The modules are not removed from the map.
     */
    public void destroyService() {
        List<NSFComponentModule> moduleList = getSortedModuleList();
        for (Iterator<NSFComponentModule> iter = moduleList.iterator(); iter.hasNext();) {
            NSFComponentModule module = iter.next();
            try {
                module.destroyModule();
            } catch(Throwable t) {
                Platform.getInstance().log(t);
            }
        }
    }

    /**
     * Each module first runs its own timeout check. Only modules that then report they have
     * expired are destroyed and removed, under the lock. Iterating over a snapshot lets removal
     * happen during the loop.
     */
    public void checkTimeout(long now) {
        List<NSFComponentModule> moduleList = getSortedModuleList();
        for (Iterator<NSFComponentModule> iter = moduleList.iterator(); iter.hasNext();) {
            NSFComponentModule module = iter.next();
            module.checkTimeout(now);
            if(module.isExpired(now)) {
                String name = module.getModuleName();
                synchronized (this) {
                    try {
                    	module.destroyModule();
                    } catch(Throwable t) {
                        Platform.getInstance().log(t);
                    }
                    removeModule(name);
                }
                if(AdapterLogger.TIMEOUT.isTraceDebugEnabled()) {
                    AdapterLogger.TIMEOUT.traceDebug("Removing timed out module: {0}",module.getModuleName());
                }
            }
        }
    }
    
    /**
     * Returns null unless ".nsf" appears somewhere, ignoring case. The module name is the first
     * path segment without its leading '/': "/x.nsf/page.xsp" gives "x.nsf". An empty segment, or
     * a name loadModule cannot resolve, raises a ServletException.
     */
    public ComponentModule getComponentModule(String pathInfo) throws ServletException {
        // Look for '.nsf'
        if(StringUtil.indexOfIgnoreCase(pathInfo, ".nsf")>=0) {
            int pos = pathInfo.indexOf('/',1);
            String moduleName = pos<0?pathInfo.substring(1):pathInfo.substring(1,pos);
            if(moduleName==null || moduleName.length()==0) {
                throw new ServletException(StringUtil.format(ResourceHandler.getString("NSFService.EmptymodulenameinURLpathInfo0.1"), pathInfo)); //$NON-NLS-1$
            }
            
            String actualModuleName = FILE_CASE_INSENSITIVE ? moduleName.toLowerCase() : moduleName;
            ComponentModule module = loadModule(actualModuleName);
            if(module==null) {
                throw new ServletException(StringUtil.format(ResourceHandler.getString("NSFService.Cannotfindmodule0"), actualModuleName)); //$NON-NLS-1$
            }
            
            return module;
        }
        return null;
    }


    /**
     * Does nothing on the server. A timeout or thread count that cannot be parsed, or that is
     * below its minimum, is ignored and the current value is kept. Any existing pool is shut down
     * before the new one is built.
     */
    public void initThreads( ) {
    	if( isClient ) {
    		BootstrapEnvironment bootstrapEnv = BootstrapEnvironment.getInstance();
    		
    		if( bootstrapEnv != null ){
    			String intervalProp = bootstrapEnv.getBootstrapProperty( "xsp.client.servicethread.timeout" );
    			String threadsProp  = bootstrapEnv.getBootstrapProperty( "xsp.client.servicethread.threads");
    			String disableProp  = bootstrapEnv.getBootstrapProperty( "xsp.client.servicethread.disable");
    			
    			if( StringUtil.isNotEmpty( intervalProp ) ){
    				try {
    					int workTimeout = Integer.parseInt(intervalProp);
    					
    					if( workTimeout >= DEFAULT_NSF_POOL_MIN_THREAD_TIMEOUT ) {
    						threadTimeout = workTimeout;
    					}
    				}
    				catch( Exception e ) {}
    			}
    			
    			if( StringUtil.isNotEmpty( threadsProp ) ) {
    				try {
    					int workThreads = Integer.parseInt(threadsProp);
    					
    					if( workThreads >= DEFAULT_NUMBER_NSF_POOL_THREADS ) {
    						concurrentThreads = workThreads;
    					}
    				}
    				catch( Exception e ) {}    				
    			}
    			
    			if( StringUtil.isNotEmpty( disableProp ) && 
    				  (StringUtil.compareToIgnoreCase( disableProp , "true") == 0 )){ 					
   					disableThreadPool = true;
    			}
    		}
    		
    		termThreads();
    		
    		// Core size 1, up to concurrentThreads threads, and idle threads beyond the core end
    		// after threadTimeout seconds. A SynchronousQueue holds no tasks, so when every thread
    		// is busy, submit throws RejectedExecutionException, which doService wraps in a
    		// ServletException.
    		threadServicePool = new ThreadPoolExecutor(1, concurrentThreads ,  
    				threadTimeout , TimeUnit.SECONDS , 
    				new SynchronousQueue<Runnable>() , new NsfThreadFactory() );
    	}
    }
    
    /**
     * Stops accepting tasks and waits up to 30 seconds for running ones before dropping the pool.
     */
    public void termThreads( ) {
    	if( isClient && (threadServicePool != null)) {    		
    		threadServicePool.shutdown();
    		
    		try {
				threadServicePool.awaitTermination( 30 , TimeUnit.SECONDS );
				
    			threadServicePool = null;
				
			} catch ( InterruptedException e) { }
    	}
    }
    
    /**
     * Each pool thread sets up Notes thread state before its worker loop and tears it down when
     * the thread ends. Every task it runs therefore shares that single setup.
     */
    class NsfServiceThread extends Thread {
    	
    	NsfServiceThread( Runnable r) {
    		super(r);
    	}
    	
    	public void run() {
    		try {
    			NotesThread.sinitThread();
    			
    			super.run();
    		} finally {    			
    			NotesThread.stermThread();
    		}
    	}
    }
    
    /**
     * Makes every pool thread an NsfServiceThread.
     */
    class NsfThreadFactory implements ThreadFactory {    	
    	public Thread newThread(Runnable r) {
    		Thread thread = new NsfServiceThread(r);
    		
    		return thread;
    	}
    }
    
    /**
     * Null on the server; on the client it is built by the first pooled request or by initThreads.
     */
    private ThreadPoolExecutor threadServicePool;
    
    /**
     * On the client with the pool enabled, the caller blocks until the pooled task finishes, then
     * rethrows its result. ServletException and IOException pass through unchanged. An exception
     * whose class name contains "PageNotFoundException" is rebuilt as PageNotFoundException with
     * only its message; anything else is wrapped in a ServletException. This path returns true
     * whenever no exception occurs.
     */
    public boolean doService(String contextPath, 
                             String path, 
                             HttpSessionAdapter     sessionAdapter,
                             HttpServletRequestAdapter    servletRequestAdapter,
                             HttpServletResponseAdapter   servletResponseAdapter)
        throws ServletException, IOException {
    	
    	if( isClient ) {
    		if( disableThreadPool ) {
    			return doServiceInternal(contextPath, 
						                path,
						                sessionAdapter,
						                servletRequestAdapter,
						                servletResponseAdapter
						                );
    		} else {
	    		if( threadServicePool == null ) {
	    			initThreads();
	    		}
	    		
	    		NsfServiceRequest task = new NsfServiceRequest( this, 
	    				                      contextPath, 
	    				                      path,
	    				                      sessionAdapter,
	    				                      servletRequestAdapter,
	    				                      servletResponseAdapter );        
	    		
	    		try { 
	    			Future<Exception> res = threadServicePool.submit(task);
	    			
	    			// Future.get blocks until the task completes, so the request keeps the calling
	    			// thread busy while the pool thread does the work.
	    			Exception e = res.get();		    			
	    			
	    			if( e != null ){
	    				if( e instanceof ServletException ) { 
	    					throw (ServletException) e;
	    				}
	    				else if( e instanceof IOException){
	    					throw (IOException) e;
	    				} else {
	    					String exName = e.getClass().getName();
	    					
	    					int indexOfPageFoundException = exName.indexOf("PageNotFoundException");
	    					
	    					if( indexOfPageFoundException >= 0 ){
	    						throw new PageNotFoundException(e.getMessage());
	    					} else {
		    					throw new ServletException(e);
	    					}
	    				}
	    			}
	
	    			return true;
	    			
	    		} catch ( RejectedExecutionException e) {
	    			throw new ServletException(e);
	    			
	    		} catch ( NullPointerException  e) {
	    			throw new ServletException(e);
	    			
	    		} catch ( ExecutionException e) {
	    			throw new ServletException(e);
	    			
				} catch (InterruptedException e) {
	    			throw new ServletException(e);
				}
	    	}
    	}
    	else {
    		return doServiceInternal(contextPath, 
					                path,
					                sessionAdapter,
					                servletRequestAdapter,
					                servletResponseAdapter
					                );
    	}
    }
   
    
    /**
     * Accepts "/name.nsf/...", "/REPLICAID/...", "/server!!REPLICAID/..." and
     * "/name__REPLICAID.nsf/...". Returns false for a path that is neither a ".nsf" path nor a
     * 16-character replica segment. After resolving and loading the module, it splits the path
     * into the module context path and the path inside the module, then hands over to
     * module.doService.
     */
    private boolean doServiceInternal(String contextPath, 
                               String path, 
                               HttpSessionAdapter     sessionAdapter,
                               HttpServletRequestAdapter    servletRequestAdapter,
                               HttpServletResponseAdapter   servletResponseAdapter)
        throws ServletException, IOException {

        String repid = null;
        String moduleName = null;
        int pos = 0;
        int repidPos;
        boolean notRepid;
        String serverName = "";
        int nsfPos = StringUtil.indexOfIgnoreCase(path, ".nsf");
        
        // We should only see something like /dbname.nsf or /replicaID/...uri...  here
        if (nsfPos < 0) {
            // Without ".nsf", the first segment is the replica candidate. For
            // "/srv!!0123456789ABCDEF/p.xsp", pos is 22, serverName becomes "srv" and repid
            // becomes the 16 hex digits.
            pos = path.indexOf('/', 1);
            if (pos <= 0) {
            	pos = path.length();
            }
            repid = path.substring(1, pos);
            // An optional server name precedes the replica ID, separated by "!!"
            if(StringUtil.isNotEmpty(repid) && repid.contains("!!")) {
            	serverName = repid.substring(0, repid.indexOf("!!"));
            	repid = repid.substring(repid.indexOf("!!")+2,repid.length());
            }
            // Any candidate not exactly 16 characters long is discarded, which makes the method
            // return false on the next test.
            if(16 != repid.length()) {
            	repid = null;
            }
        } else {
            // pos points just past ".nsf", where the module name ends.
            pos = nsfPos + 4;
        }
        
        if((nsfPos < 0) && (repid == null)) {
            return false;
        }
        
        // Try to find an application ID
        if(nsfPos>=0){
        	 // For "/app__0123456789ABCDEF.nsf", moduleName is "app__0123456789ABCDEF.nsf" and
        	 // repidPos is 3. Because nsfPos is an index into path, substring(5, 22) takes the 16
        	 // digits plus the '.' that follows them.
        	 moduleName = pos >= path.length()? path.substring(1):path.substring(1, pos);
             repidPos = moduleName.indexOf("__"); //$NON-NLS-1$
        }
        else{
        	repidPos = -1;
        }
        notRepid = true;
        if((moduleName!=null) && (repid==null) && (repidPos >= 0)) {
        	// If layout had __ in the address, it will always be get the replicaID now
        	repid = moduleName.substring(repidPos+2, nsfPos);
        }
        if (repid != null) {
        	// Check if there is a trailing '.'
        	int periodPos = repid.indexOf('.');
        	// Cuts at the first '.', which turns the 17-character "0123456789ABCDEF." from the
        	// "__" form into the 16-digit ID.
        	if(periodPos>0) {
        		repid = repid.substring(0,periodPos);
        	}
        	// notRepid stays true unless the candidate is 16 characters with no non-hex character.
        	// Only then is the name looked up by replica ID.
        	if(16 == repid.length()) {
        		// Make sure it is not a part of the moduleName
        		Matcher matcher = patternRepId.matcher(repid);
        		notRepid = matcher.find();
        	}
        }

        if(!notRepid && repid != null) {
            try {
                // Replaces the name with the database found for the replica ID on serverName,
                // which is "" when the path had no "!!" part. A lookup failure leaves the name
                // null, which leads to a ServletException.
                moduleName = Nsf.NSFDbLocateByReplicatIDExtended(repid,serverName);
            }
            catch (NException ex) {
                moduleName = null;
            }
        }

        if (moduleName != null && moduleName.length() != 0) {
            String actualModuleName = FILE_CASE_INSENSITIVE ? moduleName.toLowerCase() : moduleName;
            NSFComponentModule module = loadModule(actualModuleName);
            if(module==null) {
                throw new PageNotFoundException(StringUtil.format(ResourceHandler.getString("NSFService.Cannotfindthemodule0"), actualModuleName)); //$NON-NLS-1$
            }
            
            // When nothing, or only a single '/', follows the module part, the welcome page is
            // appended. For "/mydb.nsf" with welcome page "/home.xsp", path becomes
            // "/mydb.nsf/home.xsp", and pos still marks the end of "/mydb.nsf".
            if((pos >= path.length()) || ((pos+1 >= path.length()) && (path.charAt(pos) == '/'))) {
                String welcomePage = module.getWelcomePage(actualModuleName);
                if(StringUtil.isEmpty(welcomePage)) {
                	throw new PageNotFoundException(ResourceHandler.getString("NSFService.NowelcomepageisavailablefortheNSF")); //$NON-NLS-1$
                }
                if(!path.endsWith("/")) {
                    path += "/";
                }
                if(welcomePage.startsWith("/")) {
                    welcomePage = welcomePage.substring(1);
                }
                path += welcomePage;
            }

			String moduleContextPath;
			String modulePath;
			// Splits at pos. "/mydb.nsf/home.xsp" gives module context path contextPath +
			// "/mydb.nsf" and module path "/home.xsp".
			if(pos>=path.length()) {
				moduleContextPath = contextPath;
				modulePath = "";
            } else {
            	moduleContextPath = contextPath + path.substring(0,pos);
            	modulePath = path.substring(pos);
            }

            // In RCP we create a set of trusted http sessions. If a request comes in that is trusted i.e one that we have returned
            // a session to then that request should be honoured otherwise throw a security exception.
            if ((this.rcpSessions!= null) && modulePath.indexOf(".xsp")>=0){
            	String sessionId = sessionAdapter.getId();
            	RCPSession rcpSession = this.rcpSessions.get(sessionId);
            	// If container security is disabled, skip the trusted session checks.
            	if (!C.getCCodeCompileVersion() && Platform.getInstance().isFeatureEnabled(DISABLE_XPAGES_CONTAINER_SECURITY)) {
            		if (rcpSession !=null)
            			rcpSession.module = module;
            	} else {
	            	if (rcpSession == null)
	            		throw new ServletException(ResourceHandler.getString("NSFService.Therequestisnotcomingfromatrusted"));
	            	else{
	            		if(!StringUtil.equalsIgnoreCase(module.getDatabasePath().replace('\\', '/'), rcpSession.dbPath.replace('\\', '/'))){
	            			throw new ServletException(ResourceHandler.getString("NSFService.ThisRichClientpartisnotallowedtoa"));
	            		} else
	            			rcpSession.module = module;
	            	}
            	}
            }

            // Take care of restart exception
            while(true) {
                try {
                	// On the "Notes" platform the platform instance is cast to NotesPlatform and
                	// notified before each attempt.
                	if (Platform.getInstance().getName().equals("Notes")){
                		NotesPlatform notesPlatform = (NotesPlatform) Platform.getInstance();
                		notesPlatform.startingNFSService();
                	}
                    module.doService(moduleContextPath, modulePath, sessionAdapter, servletRequestAdapter, servletResponseAdapter);
                    break;
                }
                catch(ComponentModule.RestartModuleSignal signal) {
                    synchronized (this) {
                    	// Read before the module is destroyed so that a preloaded module keeps its
                    	// never-expiring timeout after the reload.
                    	long appTimeout = module.getApplicationTimeoutMs(); // Save infinite timeout

                        // Direct dependents are destroyed and removed first, then the module
                        // itself. All of this happens under the lock, so no other request can load
                        // a stale copy in between.
                        List<NSFComponentModule> moduleList = getDependsModuleList(module);
                        for (Iterator<NSFComponentModule> iter = moduleList.iterator(); iter.hasNext();) {
                        	NSFComponentModule m = iter.next();
                            String name = m.getModuleName();
                            try {
                            	m.destroyModule();
                            } catch(Throwable t) {
                                Platform.getInstance().log(t);
                            }
                            removeModule(name);
                        }

                        module.destroyModule();
                        removeModule(actualModuleName);
                        
                        // Reload the module and keep the app timeout
                        module = loadModule(actualModuleName);
                        // Only the preloaded value is restored; any other timeout comes from the
                        // freshly loaded module.
                        if (appTimeout == PRELOADED_APP_TIMEOUT) {
                        	module.setApplicationTimeoutMs( appTimeout );
                        }
                    }
                }
            }
        } else {
            throw new ServletException(StringUtil.format(ResourceHandler.getString("NSFService.EmptymodulenameinURLpathInfo0"), path)); //$NON-NLS-1$
        }
        
        return true;
    }
    

    // Load the module 
    public NSFComponentModule loadModule(String name) throws ServletException {
        // A cached module is returned without taking the lock. Otherwise only names ending in
        // ".nsf" are created, and the map is checked again under the lock so that two threads do
        // not both create the module. A null result from createNSFModule is not cached, so the
        // next call tries again.
        String mapName = StringUtil.replace(name,'\\','/');
        NSFComponentModule m = modules.get(mapName);
        if(m!=null) {
            return m;
        }
        // Use the file ending to recognize files
        if(StringUtil.endsWithIgnoreCase(name, ".nsf")) {
            synchronized (this) {
                m = modules.get(mapName);
                if(m==null) {
                    if(Profiler.isEnabled()) {
                        ProfilerAggregator agg = Profiler.startProfileBlock(profilerCreateNSFModule,name);
                        long ts = Profiler.getCurrentTime();
                        try {
                            m = createNSFModule(name);
                        } finally {
                            Profiler.endProfileBlock(agg, ts);
                        }
                    } else {
                        m = createNSFModule(name);
                    }
                    if(m!=null) {
                        modules.put(mapName,m);
                    }
                }
                return m;
            }
        }
        return null;
    }
    
    /**
     * Returns null, without initialising anything, when the database does not exist. The name is
     * passed as both of the module's name arguments.
     */
    protected NSFComponentModule createNSFModule(String name) throws ServletException {
        NSFComponentModule m = new NSFComponentModule(getEnvironment(), this, name, name);
        if(!m.exists()) {
            return null;
        }
        m.initModule();
        return m;
    }
      
    // Preload a module to avoid unloading.
    public void preloadModule(String name) throws ServletException {
        // Applies the same lowercasing as the request paths. The Long.MAX_VALUE timeout keeps the
        // module from ever counting as expired, and the restart path in doServiceInternal carries
        // it over.
        String actualModuleName = FILE_CASE_INSENSITIVE ? name.toLowerCase() : name;
        NSFComponentModule m = loadModule(actualModuleName);
        if(m!=null) {
        	m.setApplicationTimeoutMs( PRELOADED_APP_TIMEOUT );
        }
    }
    
    // Because IiopThreads handle every request from a session, the session cannot be in the thread.
    private static HashMap<String, RCPSession> rcpSessions;
    
    /**
     * Class to keep track of how many times a particlular remote Http session has been registered.
     *
     */
    private static class RCPSession {
    	// The number of times this session id has been registered.
    	int rcpReferences;
    	// The module this session has been used in. This can be used on a server side to tell if this
    	// sessionid has already been registered.
    	NSFComponentModule module;
    	// Also keep track of the dbPath for the Http session. 
    	String dbPath;
    	
    	/**
    	 * The path is URL-decoded as UTF-8, for example "my%20db.nsf" becomes "my db.nsf", so it
    	 * can be compared with the module's database path. If decoding throws
    	 * UnsupportedEncodingException, the raw string is kept.
    	 */
    	RCPSession(String dbPath) {
    		try {
    			this.dbPath = URLDecoder.decode(dbPath, "UTF-8");
    		}
    		catch(UnsupportedEncodingException ex) {
    			this.dbPath = dbPath;
    		}
    	}
    }
    
    /**
     * Register the Http session is not already there 
     * @param sessionId
     * @param dbpath
     */
    public static void registerSession(String sessionId,String dbpath) {
        // The first registration creates the entry with a count of 0, and each later one adds 1,
        // so the count is the number of registrations minus one. The dbpath of a later
        // registration is ignored.
        synchronized(NSFService.class) {
        	RCPSession rcpSession = rcpSessions.get(sessionId); 
        	if (rcpSession==null) {
        		rcpSession = new RCPSession(dbpath);
        		rcpSessions.put(sessionId,rcpSession);
        	} else {
        		rcpSession.rcpReferences++;
        	}
        }    		    	
    }
    
    /**
     * Unregister the Http session if there are no other registrations
     * @param sessionId
     * @param conversationId
     */
    public static void unregisterSession(String sessionId,String conversationId) {
        // Each call removes conversationId from the session's conversation map, if the session has
        // been used by a module. The entry and the module's HttpSession are removed only when the
        // count is 0; otherwise the count is decremented. Two registrations therefore need two
        // unregistrations: 1 becomes 0, and then the entry is removed.
        synchronized(NSFService.class) {
        	
        	RCPSession rcpSession = rcpSessions.get(sessionId); 
        	if(rcpSession!=null){// If there is no session there is nothing to do
        		if (rcpSession.module != null) { // If the session was not used then there are no conversations
        			HttpSession session = rcpSession.module.getSession(sessionId);
        			if (null != session) {
        				Map<String,Conversation> cmap = (Map)session.getAttribute(CONVERSATION_KEY);
        				if (null != cmap) {
        					cmap.remove(conversationId);
        				}
        			}
        		}
        		if (rcpSession.rcpReferences == 0) { // If there are no references to this session then remove it from the map
        			
        			rcpSessions.remove(sessionId);
        			if (rcpSession.module!= null) // If the session was not used then there is no session to destroy.
        				rcpSession.module.removeSession(sessionId);
        		} else { // If there are references just decrement the reference count.
        			rcpSession.rcpReferences--;
        		}
        	}
        }        	
    }
    
    /**
     * Fetch the number of sessions
     */
    public static int getSessionCount() {
        // Counts distinct registered session IDs, not registrations.
        return rcpSessions.size();
    }
    
	/**
	 * Check if the session enable Porperty Broker check is enabled. If it does not succeed 
	 * warn the user with ResourceHandler.getString("NotesContext.BrowserPropertyBrokerCheck");
	 * 
	 * @param	sessionId id of the http session to check.
	 * @param	XPageName name of the XPage we want to get information from.
	 * @param	propId execution capability we are searching
	 * @return	true if the session enable property broker check is enabled in the given XPage.
	 */    
    public static boolean isSessionEnablePropertyBroker(String sessionId, final String XPageName, final short propId) {
        // Runs the check under the same class lock that guards registration, so the session entry
        // cannot be removed during the check.
        boolean ret = false;
        synchronized(NSFService.class) {
        	ret = checkSessionEnablePropertyBroker(sessionId,XPageName,propId);
        } 
        return ret;
    }
    
    /**
     * Returns false for an unknown session, or when the page's class file is not an NSF file. For
     * a class name "a.b.C", the resource looked up is "WEB-INF/classes/a/b/C.class". It returns
     * true when the note has a nonzero ECL handle and the capability call completes without an
     * NException.
     */
    private static boolean checkSessionEnablePropertyBroker(String sessionId, final String XPageName, final short propId){
    	boolean ret = false;
    	
    	RCPSession rcpSession = rcpSessions.get(sessionId);
        if (rcpSession != null) { 
            // Native calls follow, so Notes thread state is set up here and always torn down in
            // the finally block.
            NotesThread.sinitThread();
            try {
            	// Get the class name for this page
            	String className = PageToClassNameUtil.getClassNameForPage(XPageName);
            	//Get the class file name
            	String classFileName = "WEB-INF/classes/" + className.replace('.', '/') + ".class"; //$NON-NLS-1$ //$NON-NLS-2$
            	RuntimeFileSystem rt = rcpSession.module.getRuntimeFileSystem();
            	RuntimeFileSystem.NSFResource res = rt.getResource(classFileName);
            	//If the resource is null or not an NSFFile it go independent of this test.
            	if (res !=null && res instanceof RuntimeFileSystem.NSFFile){
		            try	{
		            	long clientHandle = rcpSession.module.getEclHandle(((RuntimeFileSystem.NSFFile)res).getNoteID());
		            	if(0L != clientHandle) {
		            		//get the execution control search for xpage property in the file
		            		
		            		//ret it true if there is the property side and enabled for the request handle.
		            		Ces.ExecutionCapabilityExt2(clientHandle, (short) 0, propId, (short) 0, ResourceHandler.getString("NotesContext.BrowserPropertyBrokerCheck"), (short) 0);
		            		ret = true;
		            	}
		            } catch (NException e) {
		            	ret = false;
		            }
            	}
            }
            finally {
                NotesThread.stermThread();
            }
    	}
    	return ret;
    }

    /**
     * Frees the ECL handles of every module cached at the time of the call, iterating without the
     * lock on this.
     */
    public void clearEcls(){
    	 for (Iterator<NSFComponentModule> iter = modules.values().iterator(); iter.hasNext();) {
             NSFComponentModule module = iter.next();
             module.freeEclHandles();
    	 }
    }
}
