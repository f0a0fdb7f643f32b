/*
 * Loads the classes and resources of one NSF application module, which it reaches through its
 * database path. The outer loader skips normal parent delegation and sends every request to an
 * inner URLClassLoader. That inner loader is built from the module's WEB-INF/classes URL and its
 * WEB-INF/lib jar and zip files. The inner loader caches generated "xsp." classes for itself. It
 * stores classes found through extra dependency loaders in a static cache that all instances
 * share. It also records flags, read through the outer getters, for full refresh, non-XPages loads
 * and trusted signer chains. resetDynamicClassLoader swaps in a fresh inner loader with fresh
 * flags, and cleanup releases references, after which the loader must not be used.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.commons.extension.ExtensionManager;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TDiag;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.page.compiled.PageToClassNameUtil;
import com.ibm.xsp.util.ClassLoaderUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.faces.convert.Converter;
import javax.faces.render.Renderer;
import javax.faces.validator.Validator;

import org.apache.commons.logging.LogFactory;

/**
 * This ClassLoader is used by extension manager to load extensions.
 * We need to make sure the context ClassLoader used for extension
 * loading is the same as the one used for loading the converters,
 * or the extension loading code we throw ClassCastException.
 */
public class ModuleClassLoader extends ClassLoader implements ExtensionManager.ApplicationClassLoader {
    private NSFComponentModule module;
	private DynamicClassLoader dynamicClassLoader;
	/**
	 * This code source is used for every class defined from the NSF classes folder. It stays null
	 * if the URL could not be built.
	 */
	private CodeSource classesFolderCodeSource;
	/**
	 * Stays null if building the security context failed in the constructor.
	 */
	private AccessControlContext accessControlContext;
	/**
	 * Extra loaders are searched after the NSF and the jars. The field is null until
	 * setExtraDepends or addExtraDepend is called.
	 */
	private List<ClassLoader> extraDepends;
	
	// Cache the lib classes in a global cache 
	private static final boolean CACHE_LIB_CLASSES = true;

    /**
     * The inner loader is created first. Building its URL list calls NotesContext.getCurrent, so
     * construction needs a current Notes context.
     */
    public ModuleClassLoader(ClassLoader theParent, NSFComponentModule module){
        super( theParent );

        this.module = module;
		this.dynamicClassLoader = new DynamicClassLoader(theParent);
        // Initialize AccessControlContext
        try {
			String dbname = module.getDatabasePath();			
			URL location = NotesURL.createNSFUrl(dbname, "/script/");
			CodeSource cs = new CodeSource( location, (CodeSigner[])null );
			// Grants the code source whatever the installed Policy gives to the database's
			// "/script/" location.
			PermissionCollection pc = Policy.getPolicy().getPermissions(cs);
			ProtectionDomain[] ps = {
				new ProtectionDomain(cs, pc)
			};
			AccessControlContext protectionDomainContext = new AccessControlContext( ps );
			// Failures here and below are logged, not thrown, which leaves the matching field
			// null.
			this.accessControlContext = new AccessControlContext(protectionDomainContext, null);
        }
        catch( Exception ex ) {
        	if(DominoLogger.CORE.isErrorEnabled()) {
        		DominoLogger.CORE.errorp(this, "ModuleClassLoader", ex, ResourceHandler.getLoggingString("err.ModuleClassLoader.ProblemWithJavaScriptSecurityContext"));
        	}
        }
        try {
			String dbname = module.getDatabasePath();			
			URL location = NotesURL.createNSFUrl(dbname, "/WEB-INF/classes/");
			this.classesFolderCodeSource = new CodeSource( location, (CodeSigner[])null );
        }
        catch( Exception ex ) {
         	if(DominoLogger.CORE.isErrorEnabled()) {
        		DominoLogger.CORE.errorp(this, "ModuleClassLoader", ex, ResourceHandler.getLoggingString("err.ModuleClassLoader.ProblemWithJavaWEBINFClassesSecurityContext"));
         	}
        }
    }
    
    public void cleanup() {
	    // After cleanup, getters and load methods that delegate to the inner loader hit a null
	    // reference, so the loader must be discarded.
	    cleanupReferences(dynamicClassLoader);    		       

        // Release the LogFactory so that it does not keep a reference to this ClassLoader
        LogFactory.release(this);
        
        // No longer needed
        module = null;
        dynamicClassLoader = null;
        accessControlContext = null;
        extraDepends = null;
    }
    
    /**
     * Only drivers whose class was defined by exactly this loader are deregistered. Drivers from
     * parent loaders are left alone. A failed deregistration is logged and the loop goes on.
     */
    protected static void cleanupReferences(ClassLoader classLoader) {
        if(classLoader==null) {
            return;
        }

        // Unregister JDBC drivers loaded by this ClassLoader
        java.util.Enumeration drivers = java.sql.DriverManager.getDrivers();
        while ( drivers.hasMoreElements() ) {
            java.sql.Driver driver = (java.sql.Driver)drivers.nextElement();
            ClassLoader cl = driver.getClass().getClassLoader();
            if(cl == classLoader){
                try {
                	java.sql.DriverManager.deregisterDriver( driver );
                } 
                catch ( java.sql.SQLException e ) {
                    Platform.getInstance().log( "Error while deregistering JDBC driver {0}, {1}", driver.getClass(), e.getMessage() );
                }
            }
        }    
             
        // Flush the Introspector cache
        java.beans.Introspector.flushCaches();
    }
    
    public AccessControlContext getAccessControlContext() {
    	return accessControlContext;
    }

	/**
	 * The new inner loader rebuilds its URL list and starts with an empty xsp cache. Its flags
	 * return to defaults: fullRefresh false, nonXPagesClassLoaded false, trustedClassChain true.
	 * The static libClasses cache is not cleared.
	 */
	public void resetDynamicClassLoader() {	
		// Release the old ClassLoader
	    cleanupReferences(dynamicClassLoader);    		       		
		// Reinitialize the ClassLoader		
		dynamicClassLoader = new DynamicClassLoader(getParent());
	}
	
	public ClassLoader getDynamicClassLoader() {
		return dynamicClassLoader;
	}	
	
	public boolean forceFullRefresh(){
		// The flags belong to the current inner loader, so a reset clears them.
		return dynamicClassLoader.fullRefresh;
	}
	
	public boolean nonXPagesClassLoaded(){
		return dynamicClassLoader.nonXPagesClassLoaded;
	}
	
	public boolean isTrustedClassChain() {
		return dynamicClassLoader.trustedClassChain;
	}

	@Override
    public Enumeration<URL> getResources(String resName) throws IOException {
    	return dynamicClassLoader.getResources(resName);
    }
	
	@Override
	public URL getResource(String resName) {
		return dynamicClassLoader.getResource(resName);
	}
	
	/**
	 * Both loadClass forms end in the inner loader, so the outer loader's parent never answers
	 * directly.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Do not use the ClassLoader delegation here
	    Class<?> c = dynamicClassLoader.loadClass(name);
	    if (resolve) {
            resolveClass(c);
	    }
	    return c;
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Check if the classfile exists in the NSF or in the clases folder
		// If it is not here, fall back to the class loader delegation
		final String classFileName = name.replace('.', '/')+".class";
		URL url = dynamicClassLoader.findResource(classFileName);
		Class<?> c = null;
		// A class found under an "xspnsf" URL goes straight to the inner loader.
		// ClassLoader.loadClass(String) calls the overridden two-argument form, so the other
		// branch reaches the inner loader as well.
		if(url!=null && url.getProtocol().startsWith("xspnsf")) {
			c = dynamicClassLoader.loadClass(name, false);
		} else {
			c = super.loadClass(name);		
		}
		return c;
	}

	
    public Enumeration<URL> findApplicationResources(String resName) throws IOException {
    	return dynamicClassLoader.findApplicationResources(resName);
    }	

    public String getFileFromClassName(String className) {
        // For example, "a.b.C" maps to "WEB-INF/classes/a/b/C.class".
        String classFileName = "WEB-INF/classes/" + className.replace('.', '/') + ".class";
        return classFileName;
    }
    public String getClassNameFromXsp(String pageName) {
    	return PageToClassNameUtil.getClassNameForPage(pageName);
    }
    
	/**
	 * The classes folder URL comes first in the list, and each jar or zip in WEB-INF/lib follows
	 * it. The inner loader uses a length above one to mean jars exist. Signer session rights are
	 * set for each archive before its URL is added.
	 */
	private static URL[] createURLs(NSFComponentModule module){
		ArrayList<URL> urls = new ArrayList<URL>();
        try {
	        String dbname = module.getDatabasePath();            
	        urls.add(NotesURL.createNSFUrl(dbname, "/WEB-INF/classes/"));
	        RuntimeFileSystem fs = module.getRuntimeFileSystem();        
	        Set<String> res = fs.listPathForServlets("/WEB-INF/lib/");   
	        if(res!=null && !res.isEmpty()) {
	            String s;
	            for(Iterator<String> it = res.iterator(); it.hasNext();){
	                s = it.next();
	                if(s.endsWith(".jar") || s.endsWith(".zip")) {
	                    // Set the signer rights up
	                    NotesContext ctx = NotesContext.getCurrent();
	                    ctx.setSignerSessionRights(s);
	                    
		                if( org.eclipse.core.runtime.Platform.getOS().equalsIgnoreCase( "macosx" ) ) {
		                    String javaVersion = System.getProperty( "java.version" );
		                    if( javaVersion != null && javaVersion.startsWith( "1.5" ) ) {
		                        // On macosx with a Java version starting "1.5", the first "!!" in
		                        // the database path becomes "__". Because dbname is reassigned,
		                        // the change carries over to every later archive URL.
		                        dbname = dbname.replaceFirst( "!!", "__" );
		                    }
		                }                    
	                    urls.add(NotesURL.createNSFUrl(dbname,s));
	                }
	            }
	        }
        }catch(Exception e){
            // Any exception ends the scan, but the URLs gathered so far are still returned. The
            // error is only traced when debug tracing is on.
            if(AdapterLogger.CLASSLOADER.isTraceDebugEnabled()) {
            	String debugMsg = "";
                AdapterLogger.CLASSLOADER.traceDebugp(ModuleClassLoader.class, "createURLs",  e, debugMsg);        	
            }
        }
        return urls.toArray(new URL[urls.size()]);		
	}
	
	/**
	 * This cache is static and shared by every ModuleClassLoader, so a class found in one module's
	 * dependency loaders is returned to all modules. Access is synchronized on the map. Neither
	 * cleanup nor reset clears it.
	 */
	private static HashMap<String,Class<?>> libClasses = new HashMap<String,Class<?>>();

    private class DynamicClassLoader extends URLClassLoader {
    	private boolean hasJars;
    	private HashMap<String,Class<?>> xspClasses = new HashMap<String,Class<?>>();
    	private boolean fullRefresh;
        private boolean nonXPagesClassLoaded;
        /**
         * Once the signer check fails this becomes false, and it stays false until the inner
         * loader is replaced.
         */
        private boolean trustedClassChain = true;	// Note: variable only has meaning in the context of a non-xpages class

    	public DynamicClassLoader(ClassLoader theParent){
    		super(createURLs(module),theParent);

    		URL[] urls = getURLs();
    		// we have jars if there's more than just the classes folder there
    		this.hasJars = urls.length > 1;
    	}

		/**
		 * The lookup order is: prohibited names are rejected; "xsp." classes come from this
		 * loader's cache or findClass; then the shared lib cache; then normal delegation. After
		 * that, signer rights are applied. A hit in the lib cache returns early and skips the
		 * signer step.
		 */
		@Override
	    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
	        Class<?> c = null;
	        if( ClassLoaderUtil.checkProhibitedClassNames(className) ) {
	            throw new ClassNotFoundException(className);
	        }

	        // Generated XPages classes are loaded by this ClassLoader and cached
	        if (className.startsWith( "xsp." )) {
	            c = xspClasses.get( className );
	            if (c==null) {
	                // The second check inside the lock stops two threads from defining the same
	                // class. Defining a class twice in one loader throws a LinkageError.
	                synchronized (this) {
	                    c = xspClasses.get( className );
	                    if (c==null) {
	                        // this will call findClass directly, which will load from NSF or jars.
	                        try {
	                            c = findClass(className);
	                            if (resolve) {
	                                resolveClass(c);
	                            }
	                        }catch(ClassNotFoundException e) {
	                        	// The fallback uses standard delegation, which asks the parent and
	                        	// then calls this findClass again.
	                        	c = super.loadClass(className, resolve);
	                        }
	                        if (c!=null) {
	                            xspClasses.put( className, c);
	                        }
	                    }
	                }
	            }
	        }
	        
	        if (c==null && CACHE_LIB_CLASSES){
	        	// Check in the global lib cache
	        	synchronized (libClasses) {
	        		c = libClasses.get(className);
	        	}
	        	if(c!=null){
	        		if (resolve) {
	        			resolveClass(c);
	        		}
	        		return c;
	        	}
	        }
	        
	        if (c==null) {
	            // either not xsp.*, or was not loaded yet, so delegate. (ie - load from parent.)
	            c = super.loadClass(className, resolve);
	        }
	        // Generated classes set signer rights from their classes-folder path every time they
	        // load, including cache hits. Other classes are checked only while the chain is still
	        // trusted.
	        if(className.startsWith("xsp.")) {
                final String classFileName = "WEB-INF/classes/" + className.replace('.', '/') + ".class";
	            
                // For generated classes, use the classes CodeSource - not the signer for the class code source
                NotesContext ctx = NotesContext.getCurrent();
                ctx.setSignerSessionRights( classFileName );
	        } else {
	            // This is a normal Class not in the classes folder.
                // This is most likely a class coming from a jar file or directly from the java libs
                // So we need to validate the signer

	            if (trustedClassChain) {
                    final String classFileName = "WEB-INF/classes/" + className.replace('.', '/') + ".class";

                    NotesContext ctx = NotesContext.getCurrent();
                    this.trustedClassChain = ctx.checkSignerRightsNonXSP( classFileName );
	            }
	        }
	        
	        return c;
	    }

		/**
		 * Searches the NSF classes folder, then the jar URLs, then the extra dependency loaders,
		 * and returns the first class found. The last failure seen becomes the cause of the final
		 * ClassNotFoundException.
		 */
		@Override
		protected Class<?> findClass(String className) throws ClassNotFoundException {
	        if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
	            AdapterLogger.CLASSLOADER.traceDebug("NSFClassLoader: loading class {0}", new Object[]{ className } );
	        }
	        
	        Exception cause = null;
	        // First check the classes folder
	        try {
	            // Start with the runtime
                final String classFileName = "WEB-INF/classes/" + className.replace('.', '/') + ".class";
	            if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
	                AdapterLogger.CLASSLOADER.traceDebug("NSFClassLoader: loading class file name {0}", new Object[]{ classFileName } );
	            }
		        NotesContext ctx = NotesContext.getCurrent();
		        // This IllegalStateException is caught by the handler below and kept as the cause,
		        // so the search moves on to the jars.
		        if( ctx.getRunningModule() != module ) {
		            throw new IllegalStateException( ResourceHandler.getString( "ModuleClassLoader.InternalClassLoadermismatch" ) );
		        }
                RuntimeFileSystem rs = ctx.getModule().getRuntimeFileSystem();
		        if( rs.exists(classFileName) ) {
		            if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
		                AdapterLogger.CLASSLOADER.traceDebug("NSFClassLoader: Loading class file name {0} from NSF", new Object[]{classFileName});
		            }
			        // If we are in the classes folder for an XPage
			        // Then we want to not change any of the signer credentials
	                // For non xsp. classes, we will validate the signer
	                boolean xspClass = className.startsWith("xsp.");
	                if(!xspClass) {
	                    ctx.setSignerSessionRights( classFileName );
	                }
	                
	                byte[] classData = rs.getFileContentAsByteArray(ctx.getNotesDatabase(), classFileName);
	                // The bytes are defined directly with the classes-folder code source, whatever
	                // signer rights were set above.
	                Class<?> c = defineClass( className, classData, 0, classData.length, classesFolderCodeSource );
	                        	        	
	                // Don't do extended checks on xsp classes
	                if(!xspClass) {
	                    // Generated "xsp." classes never set the refresh or non-XPages flags from
	                    // here.
	                    checkFullRefresh(className, c);
	                }
	                return c;
		        } else {
		            if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
		                AdapterLogger.CLASSLOADER.traceDebug("NSFClassLoader: Class file name {0} does not exist", new Object[]{classFileName});
		            }
		        }
	        }catch(Exception ex) {
	        	TDiag.exception(ex);
	            cause = ex;
	        }
	        
			// Then check 'normal' jar files
			try {
				// With only the classes folder URL there are no jars, so this step is skipped.
				if (this.hasJars) {
					// this will call findClass directly, which will load from jars.
					Class<?> c = super.findClass(className);
					checkFullRefresh(className, c);
					return c;
				}
			} catch(ClassNotFoundException ex) {
				cause = ex;
			}
			
	        if (ModuleClassLoader.this.extraDepends!=null) {
		        // Now check among the libraries depended on by the application
		    	for (ClassLoader libLoader : extraDepends) {
		    		try {
		    			// The first extra loader that finds the class wins. That loader's
		    			// ClassNotFoundException is ignored, and the next loader is tried.
		    			Class<?> c = libLoader.loadClass(className);
		    			
                        // Also cache the found class back in the shared library class cache
                        if (CACHE_LIB_CLASSES){
                        	synchronized (ModuleClassLoader.libClasses) {
                        		// The shared cache makes later loads of this name in any module
                        		// return this class at the cache check in loadClass.
                        		ModuleClassLoader.libClasses.put(className, c);
                        	}
                        }

                        return c;
	    			}catch(ClassNotFoundException e) {
	    			}
		        }
		    	if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
            		AdapterLogger.CLASSLOADER.traceDebug("ModuleClassLoader: Class name {0} not in any library depended on by the application", new Object[]{className});
		    	}
	        }
        	
            throw new ClassNotFoundException(StringUtil.format(ResourceHandler.getString("ModuleClassLoader.Cannotfindclass0inNSF"), className), cause);
		}

		/**
		 * Non-"xsp." classes mark that a non-XPages class was loaded. Converters, validators and
		 * renderers also ask for a full refresh. Both flags stay set until reset.
		 */
		private void checkFullRefresh(String className, Class<?> c) {
            if(!className.startsWith("xsp.")){
                this.nonXPagesClassLoaded = true;
            }
		    // Loading a converter, validator or renderer requires a full refresh
		    if(Converter.class.isAssignableFrom(c) || Validator.class.isAssignableFrom(c) || Renderer.class.isAssignableFrom(c)){
		        this.fullRefresh = true;
		    }
		}

		@Override
		public URL findResource(String resName) {
			// With jars present, the URLClassLoader search covers the classes folder URL and every
			// archive. Without jars, the NSF is checked directly. Extra dependency loaders come
			// after either search.
			if (hasJars) {
				URL u = super.findResource(resName);
				if (u!=null) {
					return u;
				}
			} else {
				URL u = findClassesResource(resName);
				if (u!=null) {
					return u;
				}
			}

			if (ModuleClassLoader.this.extraDepends!=null) {
		    	for (ClassLoader libLoader : extraDepends) {
		    		URL url = libLoader.getResource(resName);
		    		if (url!=null) {
		    			return url;
		    		}
		    	}
			}
			
		    return null;
		}
		
		/**
		 * Strips one leading slash, so "/META-INF/a.properties" maps to
		 * "WEB-INF/classes/META-INF/a.properties". Returns null if the file is missing or the URL
		 * is malformed. Throws IllegalStateException if the thread's running module is a different
		 * module.
		 */
		private URL findClassesResource(String resName) {
	    	URL url = null;
            NotesContext ctx = NotesContext.getCurrent();
            if( ctx.getRunningModule() != module ) {
                throw new IllegalStateException( ResourceHandler.getString( "ModuleClassLoader.InternalClassLoadermismatch" ) );
            }
	        if( resName.startsWith("/") ) {
	            resName = resName.substring(1);
	        }
	        String fileName = "WEB-INF/classes/"+resName;
            RuntimeFileSystem rs = ctx.getModule().getRuntimeFileSystem();
            if( rs.exists(fileName) ) {
	            String dbname = module.getDatabasePath();            
	            try{
	            	url = NotesURL.createNSFUrl(dbname,fileName);            
	            }catch(MalformedURLException e) {
	            	url = null;
	            }
	            return url;
	        }
	    	return null;
		}
		
		@Override
		public Enumeration<URL> findResources(String path) throws IOException {
			// Application resources come first, and results from the extra loaders are appended
			// after them.
			Enumeration<URL> resources = findApplicationResources(path);
			
			if (ModuleClassLoader.this.extraDepends!=null) {
				// The combined list is built only when some extra loader has results. Until then
				// the application enumeration is returned untouched.
				List<URL> withExtra = null;
		    	for (ClassLoader libLoader : ModuleClassLoader.this.extraDepends) {
	    			try {
	    				Enumeration<URL> libResources = libLoader.getResources(path);
			    		if (libResources.hasMoreElements()) {
    				        withExtra = concat(withExtra, resources, libResources);
			    		}
	    			}catch(IOException ex) {
	    				if( AdapterLogger.CLASSLOADER.isTraceDebugEnabled() ) {
                            AdapterLogger.CLASSLOADER.traceDebug(ex, "Problem searching for resource {0} in a library ClassLoader", new Object[]{path});
	    				}
	    			}
		    	}
		    	
		    	if (withExtra!=null) {
		    		return Collections.enumeration(withExtra);
		    	}
			}
			
			return resources;
		}
		
	    public Enumeration<URL> findApplicationResources(String path) throws IOException {
	    	Enumeration<URL> e = null;

			// With no jars, the enumeration holds at most the one classes-folder URL.
			if (hasJars) {
	            // This searches in the jars for resources
				e = super.findResources(path);
			} else {
		    	// This searches in the WEB-INF/classes folders
	            URL u = findClassesResource(path);
	            List<URL> l;
	            if (u!=null) {
	                l = new ArrayList<URL>(1);
	                l.add(u);
	            } else {
	                l = Collections.emptyList();
	            }
	            e = Collections.enumeration(l);
			}

			return e;
	    }

    	/**
    	 * On the first call the application resources are drained into a new list. Later calls
    	 * append only the library results to that same list.
    	 */
    	private List<URL> concat(List<URL> withExtra, Enumeration<URL> resources, Enumeration<URL> libResources) {
    	    if (withExtra==null) {
    	    	withExtra = new ArrayList<URL>();
    	    	addAll(withExtra, resources);
    	    }
    	    addAll(withExtra, libResources);
    	    return withExtra;
    	}
    	private void addAll(List<URL> list, Enumeration<URL> items) {
    	    if (items.hasMoreElements()) {
    	    	while (items.hasMoreElements()) {
    	    		URL item = items.nextElement();
    	    		list.add(item);
    	    	}
    	    }
    	}
	}

	/**
	 * Keeps the given list itself, not a copy, so addExtraDepend later appends to the caller's
	 * list.
	 */
	public void setExtraDepends(List<ClassLoader> extraLibs) {
		// This is a list of classloaders, not URLS
		this.extraDepends = extraLibs;
	}
	
	public void addExtraDepend(ClassLoader cl) {
		// The list is created on the first add when none has been set.
		if (extraDepends!=null) {
			extraDepends.add(cl);
		}else{
			extraDepends = new ArrayList<ClassLoader>();
			extraDepends.add(cl);
		}
	}
		
}
