/*
 * Provides the Notes/Domino platform object. Its constructor reads the program, data, shared and
 * user folders from the bootstrap environment and derives the XSP, theme, resource, HTML, icon and
 * JS folders from them. It then loads xsp.properties, installs the Domino Dojo factory and sets up
 * the JavaScript debugger. Global resource names are mapped to files by prefix, and getProperty
 * checks xsp.properties first, then bootstrap properties, then the inherited environment. As agent
 * security extender, it picks a restricted or unrestricted context from the current NotesContext
 * and the thread's context class loader, and checkPermission refuses every permission when the
 * current session is restricted.
 */
package com.ibm.domino.xsp.module.nsf.platform;

import com.ibm.commons.Platform;
import com.ibm.commons.log.LogMgr;
import com.ibm.commons.platform.WebAppServerPlatform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.designer.runtime.Application;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.bootstrap.BootstrapEnvironment;
import com.ibm.domino.xsp.module.nsf.ModuleClassLoader;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.JSContext;
import com.ibm.xsp.application.DesignerApplicationEx;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;
import com.ibm.xsp.designer.DesignerLogger;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.domino.context.DominoDojo;
import com.ibm.xsp.model.domino.DominoUtils;

import java.io.File;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Properties;

import lotus.domino.NotesException;
import lotus.notes.AgentSecurityContext;
import lotus.notes.AgentSecurityManagerExtender;

public abstract class AbstractNotesDominoPlatform 
	extends WebAppServerPlatform 
	implements AgentSecurityManagerExtender {
	
	/**
	 * Joined with subpaths under the data directory to build the server, HTML, icon and JS folders
	 * in the constructor.
	 */
	public static final String DOMINO_ROOT_PREFIX = "domino";
	
    // Resource URL root for the resources of the domino platform
    public static final String DOMINO_RESOURCE_ROOT  = "/.ibmxspres/domino";

	// Property for background java debugging
	public static final String PROP_JAVADEBUG = "JavaEnableDebug";
	/**
	 * The JavaScript debugger is enabled only when this variable and PROP_JAVADEBUG are both "1".
	 */
	public static final String PROP_JAVASCRIPTDEBUG = "JavaScriptEnableDebug";
	
    // The application finder, for providing the contextual NSF application object
    private Application.IApplicationFinder appFinder;
	
    // Locations
    private File installationDirectory;
    private File dataDirectory;
    private File sharedDataDirectory;
    private File userDataDirectory;
    private File propertiesDirectory;
    private File xspDirectory;
    private File nsfDirectory;
	private File styleKitsDirectory;
    private File serverDirectory;
    private File dominoDirectory;
    private File notesIconsDirectory;
    private File jsDirectory;
    /**
     * Assigned near the end of the constructor, so getProperty checks it for null before using it.
     */
    private Properties xspProperties;

	/**
	 * Static and shared by every instance. It stays null here and is assigned by a subclass's
	 * static initializer, such as the one in DominoPlatform.
	 */
	protected static AgentSecurityContext ASC_restricted;
	protected static AgentSecurityContext ASC_unrestricted;
	
	/**
	 * Casts the global Platform instance, so this fails with ClassCastException if the installed
	 * platform is not a subclass of this one.
	 */
	public static AbstractNotesDominoPlatform getInstance() {
		return (AbstractNotesDominoPlatform)Platform.getInstance();
	}

    public AbstractNotesDominoPlatform() {
        // Propagate the XPagesDev environment setting
        String devMode = DominoUtils.getEnvironmentString("XPagesDev");
        // Only a non-empty XPagesDev value is copied; an absent or empty one leaves
        // xsp.extlib.dvlp untouched.
        if(StringUtil.isNotEmpty(devMode)) {
            putProperty("xsp.extlib.dvlp",devMode);
        }
        
        // initialize the paths of all content
    	BootstrapEnvironment boot = BootstrapEnvironment.getInstance();
        
    	installationDirectory = boot.getNotesProgramDir();
    	dataDirectory = boot.getNotesDataDir();
    	sharedDataDirectory = boot.getSharedDataDir();
    	userDataDirectory = boot.getUserDataDir();
    			
        // The properties folder hangs off the data directory, while the xsp, nsf and themes chain
        // below hangs off the installation directory.
        propertiesDirectory = new File(dataDirectory,"properties");
        xspDirectory = new File( installationDirectory, "xsp" );
    	nsfDirectory = new File( xspDirectory , "nsf" );
    	styleKitsDirectory = new File( nsfDirectory, "themes" );

    	// The '/' characters are replaced with the platform separator, so on Windows
    	// "domino/java/xsp" becomes "domino\java\xsp" under the data directory.
    	serverDirectory = new File(dataDirectory,StringUtil.replace(DOMINO_ROOT_PREFIX+"/java/xsp",'/',File.separatorChar));
    	dominoDirectory = new File(dataDirectory,StringUtil.replace(DOMINO_ROOT_PREFIX+"/html",'/',File.separatorChar));
    	notesIconsDirectory = new File(dataDirectory,StringUtil.replace( DOMINO_ROOT_PREFIX+"/icons",'/',File.separatorChar));
    	jsDirectory = new File(dataDirectory,DOMINO_ROOT_PREFIX+"/js/");
    	
    	// Runs only after every directory field is assigned, because the /properties/ name it
    	// reads maps to the properties folders set above.
    	xspProperties = loadStaticProperties();
        
    	// Install the Domino Dojo Factory
    	DominoDojo.installDominoFactory( jsDirectory );
    	// Initialize the library factory
		DojoLibraryFactory.initializeLibraries();
    	
    	// Initialize JSEngine
        initJSEngine();
    }
    
    protected void initJSEngine() {
		// Both checks must pass. For example, JavaEnableDebug=1 with JavaScriptEnableDebug unset
		// leaves the flag false, and no debugger runtime is installed.
		JSContext.ENABLE_JSDEBUGGER = isJavaDebugEnabled() && isJavaScriptDebugEnabled();
		if( JSContext.ENABLE_JSDEBUGGER ) {
	        if( DominoLogger.CORE.isInfoEnabled() ) {
	        	DominoLogger.CORE.infop(this,"initJSEngine",ResourceHandler.getLoggingString("info.AbstractNotesDominoPlatform.JavaScriptDebuggingisenabledresul"));
	        }
			JSContext.setDebuggerRuntime(new JSDebuggerRuntime());
		}
    }

    /**
     * Returns true only when the trimmed value is exactly "1". A value of " 1 " gives true, while
     * "true", "yes" or an absent variable give false.
     */
    protected boolean isJavaDebugEnabled() {
		// Debug is enabled by setting the "JavaEnableDebug" variable to 1
		String s = DominoUtils.getEnvironmentString(PROP_JAVADEBUG);
		if(s!=null) {
			return StringUtil.equals(s.trim(),"1");
		}
		return false;
    }

    protected boolean isJavaScriptDebugEnabled() {
		// Debug is enabled by setting the "JavaScriptEnableDebug" variable to 1
		String s = DominoUtils.getEnvironmentString(PROP_JAVASCRIPTDEBUG);
		if(s!=null) {
			return StringUtil.equals(s.trim(),"1");
		}
		return false;
    }

     public File getInstallationDirectory() {
        return installationDirectory;
    }

    public File getDataDirectory() {
        return dataDirectory;
    }

    public File getSharedDataDirectory() {
        return sharedDataDirectory;
    }

    public File getUserDataDirectory() {
        return userDataDirectory;
    }

    public File getXspDirectory() {
        return xspDirectory;
    }

    public File getNsfDirectory() {
        return nsfDirectory;
    }

    public File getStyleKitsDirectory() {
        return styleKitsDirectory;
    }

    public File getDataPropertiesDirectory() {
        return propertiesDirectory;
    }

    public File getDominoJsDirectory() {
        return jsDirectory;
    }

    /**
     * Resolved on each call from the current default Dojo library, not cached. Returns null when
     * that library is not file-based.
     */
    public File getDojoDirectory() {
		DojoLibrary lib = DojoLibraryFactory.getDefaultLibrary(false);
		if(lib instanceof DominoDojo.DominoFileLibrary) {
			return ((DominoDojo.DominoFileLibrary)lib).getDirectory();
		} else {
			return null;
		}
    }

    /**
     * This is the folder that both /server/ and /global/ resource names map to.
     */
    public File getXspResourcesDirectory() {
        return serverDirectory;
    }

    public File getDominoHtmlDirectory() {
        return dominoDirectory;
    }

    public File getNotesIconsDirectory() {
        return notesIconsDirectory;
    }

    /**
     * Returns the same folder as getNsfDirectory.
     */
    public File getResourcesDirectory() {
        return nsfDirectory;
    }
    
    
	
	/**
	 * Resolution rules. A restricted context gives ASC_restricted. An unrestricted context keeps
	 * ASC_unrestricted unless the loader is a ModuleClassLoader with an untrusted class chain.
	 * With no context, a ModuleClassLoader gives ASC_restricted and any other loader gives null.
	 */
	public AgentSecurityContext getSecurityContext() {
		NotesContext c = NotesContext.getCurrentUnchecked();
		AgentSecurityContext ASC = null;
		if( c != null ) {
			ASC = c.isRestricted() ? ASC_restricted : ASC_unrestricted;
			// An unrestricted context may still have to be downgraded for untrusted code
			if( !c.isRestricted() ) {
				// Read inside doPrivileged so that getting the context class loader does not
				// depend on the permissions of the code currently on the stack.
				ClassLoader CL = (ClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						Thread t = Thread.currentThread();
						return t.getContextClassLoader();
					}
				});
				// If it is a Module Class Loader, we might need to downgrade for security reasons 
				if( CL instanceof ModuleClassLoader ) {
					if( !((ModuleClassLoader)CL).isTrustedClassChain() ) {
						ASC = ASC_restricted;
					}
				}
			}
		} else {
			ClassLoader CL = (ClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					Thread t = Thread.currentThread();
					return t.getContextClassLoader();
				}
			});
			// Without a Notes context, code loaded by a module class loader is restricted
			if( CL instanceof ModuleClassLoader ) {
				ASC = ASC_restricted;
			}
		}

		// This can be null when there is no Notes context and the loader is not a
		// ModuleClassLoader.
		return ASC;
	}

    
    

	/**
	 * Some special facilities
	 */
	@Override
	public Object getObject(String key) {
		// The key must not be null. Only this key is handled here, and every other key goes to the
		// inherited lookup.
		if(key.equals("com.ibm.xsp.designer.ApplicationFinder")) {
			if(appFinder==null) {
				// Built on first request and then reused. The application is resolved on each
				// get() from the calling thread's NotesContext, so one finder serves all threads.
				appFinder = new Application.IApplicationFinder() {
					public Application get() {
						NotesContext ncontext = NotesContext.getCurrentUnchecked();
	                    if(ncontext!=null) {
	                    	ComponentModule rootModule = ncontext.getModule();
							if( rootModule instanceof NSFComponentModule ) {
		                        return ((NSFComponentModule)rootModule).getNotesApplication();
							}
						}
						// Returned when there is no Notes context or when the root module is not
						// an NSFComponentModule.
						return null;
					}
				};                
			}
			return appFinder;
		}
		return super.getObject(key);
	}
	

	public boolean hasSecurityManager() {
		return true;
	}

	/**
	 * Only the session's restricted flag decides the result. The permission is used just for the
	 * denial message, and without a NotesContext nothing is refused.
	 */
	public void checkPermission(Permission permission) throws SecurityException {
		// Check for interdiction
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if(ctx!=null) {
			boolean restricted = false;
			try {
				restricted = ctx.getCurrentSession().isRestricted();
			} catch(NotesException ne) {
				// The NotesException is wrapped in an Error, so it passes through callers that
				// catch only Exception or SecurityException.
				throw new Error(ne);
			}
	        if(restricted) {
	            String msg1 = ResourceHandler.getString("DominoPlatform.Permissionisdeniedasthedesignelem");
	        	msg1 = StringUtil.format(msg1,permission.getName());
	            throw new AccessControlException(msg1,permission);
	        }
		}
	}
	
    
	/////////////////////////////////////////////////////////////////////////////////////////////
	// BEGIN OF FILE ACCESS IMPLEMENTATION
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public InputStream getGlobalResource(String resourceName) {
		// Delegates entirely to the inherited lookup; null means the resource was not found.
		InputStream is = super.getGlobalResource(resourceName);
		if(is!=null) {
			return is;
		}
    	return null;
	}

	/**
	 * Maps a global resource name to a file on disk, tracing the mapping
	 */
	@Override
	public File getGlobalResourceFile(String resourceName) {
		// The mapping is kept in a separate method so one trace line can log the result, including
		// null, whichever branch produced it.
		File file = doGetGlobalResourceFile(resourceName);
    	if(DominoLogger.PLATFORM.isTraceDebugEnabled()) {
    		DominoLogger.PLATFORM.traceDebugp(this,"getGlobalResourceFile","mapping resource to file path: {0} -> {1}",
    				resourceName,file==null?null:file.getPath());
    	}
		return file;
	}

	/**
	 * Maps a global resource name to a file in the matching local directory
	 */
	private File doGetGlobalResourceFile(String resourceName) {
    	// substring(11) strips the 11-character "/stylekits/" prefix, so "/stylekits/oneui/a.css"
    	// becomes themes/oneui/a.css.
    	if(resourceName.startsWith("/stylekits/")) {
    		File file = new File(styleKitsDirectory,resourceName.substring(11));
    		return file;
    	}
    	// "/server/", "/domino/" and "/global/" are all 8 characters long; "/server/" and
    	// "/global/" both resolve into serverDirectory.
    	if(resourceName.startsWith("/server/")) {
    		File file = new File(serverDirectory,resourceName.substring(8));
    		return file;
    	}
    	if(resourceName.startsWith("/domino/")) {
    		File file = new File(dominoDirectory,resourceName.substring(8));
    		return file;
    	}
    	if(resourceName.startsWith("/global/")) {
    		File file = new File(serverDirectory,resourceName.substring(8));
    		return file;
    	}
    	// The search order is user data, then shared data, then the standard folder. For example,
    	// "/properties/xsp.properties" tries <user>/properties/xsp.properties, then
    	// <shared>/properties/xsp.properties. If neither exists, it returns
    	// <data>/properties/xsp.properties even when that file is missing too.
    	if(resourceName.startsWith("/properties/")) {
    		// Search the user data folder
    		if(userDataDirectory!=null) {
        		File file = new File(userDataDirectory,"properties/"+resourceName.substring(12));
        		if(file.exists()) {
	        		return file;
        		}
    		}
    		// Search the shared folder
    		if(sharedDataDirectory!=null) {
        		File file = new File(sharedDataDirectory,"properties/"+resourceName.substring(12));
        		if(file.exists()) {
	        		return file;
        		}
    		}
    		// Finally fallback to the standard directory
    		File file = new File(propertiesDirectory,resourceName.substring(12));
    		return file;
    	}
		// substring(7) strips the 7-character "/icons/" prefix.
		if(resourceName.startsWith("/icons/")) {
    		File file = new File(notesIconsDirectory,resourceName.substring(7));
    		return file;
		}
		// Names that match none of the prefixes are left to the inherited mapping.
		return super.getGlobalResourceFile(resourceName);
	}

	/**
	 * Returns an empty Properties object when the file is absent or cannot be read. A read failure
	 * is only logged at info level, and the stream is always closed.
	 */
	private Properties loadStaticProperties() {
		Properties defaults = new Properties();
		InputStream is = getGlobalResource("/properties/xsp.properties");
		if(is!=null) {
			try {
				defaults.load(is);
			} catch(Exception e) {
		        if(DesignerLogger.APPLICATION.isInfoEnabled()) {
			        String message = "Problem reading the XSP Configuration Settings.";
					DesignerLogger.APPLICATION.infop(DesignerApplicationEx.class, "loadStaticProperties", e, message);
		        }
			} finally {
				StreamUtil.close(is);
			}
		}
        // Errors while tracing are swallowed, so debug logging can never stop the properties from
        // loading.
        if(DesignerLogger.APPLICATION.isTraceDebugEnabled()) {
	        try {
		        LogMgr log = DesignerLogger.APPLICATION;
		        if(!defaults.isEmpty()) {
			        String message = "XSP Configuration Settings:";
					log.traceDebugp(DesignerApplicationEx.class, "loadStaticProperties", message);
					StringBuilder buf = new StringBuilder();
					for(Object key: defaults.keySet()) {
						Object value = defaults.get(key);
						// One buffer is reused and cleared for each key, so every trace line holds
						// a single "key = value" pair.
						buf.delete(0, buf.length());
						buf.append(key).append(" = ").append(value);
						log.traceDebugp(DesignerApplicationEx.class, "loadStaticProperties", buf.toString());
					}
		        } else {
			        String message = "XSP Configuration Settings: None present.";
					log.traceDebugp(DesignerApplicationEx.class, "loadStaticProperties", message);
		        }
	        } catch(Exception e) {
	        }
        }
        return defaults;
	}
	
	/**
	 * An empty xsp.properties value is skipped in favour of later sources. A bootstrap value is
	 * returned even when empty, because only null is rejected there.
	 */
	@Override
	public String getProperty(String key) {
		// Try to get the value from the global configuration
		if(xspProperties!=null) {
			String v = xspProperties.getProperty(key);
			if(StringUtil.isNotEmpty(v)) {
				return v;
			}
		}
		// Then try to get the bootstrap property
		String value = BootstrapEnvironment.getInstance().getBootstrapProperty(key);
		if(value!=null) {
			return value;
		}
		// Finally get the value from the generic environment
		return super.getProperty(key);

	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// END OF FILE ACCESS IMPLEMENTATION
	/////////////////////////////////////////////////////////////////////////////////////////////
}
