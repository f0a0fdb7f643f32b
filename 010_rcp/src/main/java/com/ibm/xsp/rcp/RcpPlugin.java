/*
 * Activates the XPages client plug-in and offers helpers for class loading, resource lookup and
 * app preloading. start starts the shared web bundle, publishes the web container manager as an
 * HttpSettingListener, and opens trackers for the topology and switcher services. It also drops a
 * window's XSP tab menu manager when that window closes, waits until a dedicated thread has
 * initialized Notes, then restores perspectives. stop signals that thread to end Notes, saves
 * perspectives and unregisters preload sessions. doPreload gathers apps from notes.ini and managed
 * preferences and requests each over loopback HTTP with its own session and conversation ID; the
 * static preload array and ID lists are matched by index.
 */
package com.ibm.xsp.rcp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.NullOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.domino.xsp.module.nsf.NSFService;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.managedsettings.preferences.ManagedSettingsPreferences;
import com.ibm.rcp.topology.TopologyHandler;
import com.ibm.rcp.ui.launcher.SwitcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.xsp.rcp.listeners.XspTabMenuListener;
import com.ibm.xsp.rcp.util.RcpUtil;
import com.ibm.xsp.rcp.xphandler.PerspectiveManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import lotus.domino.NotesThread;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.util.tracker.ServiceTracker;

public class RcpPlugin extends AbstractUIPlugin {

	private static final boolean ENABLE_PRELOAD = true;
	
    /**
     * Session IDs for preloaded apps, appended by initSessionIDs; entry i belongs to preloads[i]
     * and to entry i of _conversationIDs, and stop unregisters them pairwise.
     */
    private static ArrayList<String>  _sessionIDs=new ArrayList<String>();
	private static ArrayList<String>  _conversationIDs=new ArrayList<String>();
	/**
	 * Apps to preload as set by doPreload; stays null when no app list was built, in which case
	 * stop has nothing to unregister.
	 */
	private static String[] 		  preloads;

	public static final String PLUGIN_ID = "com.ibm.xsp.rcp"; //$NON-NLS-1$
	public static final String WEB_CONTAINER_BUNDLE_ID = "com.ibm.pvc.webcontainer"; //$NON-NLS-1$
	public static final String WEB_CONTAINER_SHARED_BUNDLE_ID = "com.ibm.pvc.sharedbundle"; //$NON-NLS-1$
	
	private ServiceTracker	_topologyHandlerTracker;
	private ServiceTracker	_switcherServiceTracker;
	
	// The shared instance
	private static RcpPlugin	plugin;

	/**
	 * Kept from start; getBundleContext and getDispatcherService read it, so they need start to
	 * have run.
	 */
	private BundleContext bundleContext;

	/**
	 * Owns Notes initialization for the plug-in's lifetime; null until start creates it.
	 */
	private NotesInitTermThread _initTermThread=null;
	/**
	 * Keyed weakly by the caller's class loader; the value is also a weak reference because the
	 * saved loader holds a strong reference to that key, which would otherwise keep the entry
	 * alive.
	 */
	private Map<ClassLoader,WeakReference<ClassLoader>> webContextClassLoaders;
	private IDispatcherService dispatcherService=null;

	/**
	 * The constructor
	 */
	public RcpPlugin() {
		webContextClassLoaders = new WeakHashMap<ClassLoader,WeakReference<ClassLoader>>();
		// getDefault returns this instance until stop clears it.
		plugin = this;
	}

	/**
	 * Thread that initializes Notes on start and terminates it once stop is requested.
	 */
	private class NotesInitTermThread extends Thread{
		
		/**
		 * Both flags are read and written only while holding this thread object's monitor, and
		 * each change is followed by notify so the waiting side rechecks its loop condition.
		 */
		private boolean _isTerminated = false;
		private boolean _isInitialized = false;

		/**
		 * The thread starts as soon as it is constructed; callers then use handleStart to wait for
		 * initialization.
		 */
		NotesInitTermThread(){
			start();
		}
		
		/**
		 * Blocks the caller until run has finished the Notes init attempt; an interrupt is printed
		 * and the wait resumes, so this returns only once _isInitialized is true.
		 */
		public synchronized void handleStart(){
         	while(!_isInitialized){
         		try {
                  wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
         	}
		}

		/**
		 * Runs Notes init and, later, Notes termination on this same thread, holding the monitor
		 * except while inside wait so handleStart and handleStop can enter.
		 */
		public synchronized void run(){
			try{	
				NotesThread.sinitThread();                  		
			}catch (Throwable ex) {
				if (RcpLogger.RCP.isTraceDebugEnabled()) {
					String throwableStr = "";
			    	RcpLogger.RCP.traceDebugp(this, "start", ex, throwableStr);
				}
			}
			// Set even when init threw, so start is never left waiting after a failed init.
			_isInitialized = true;
			this.notify();
			while(!_isTerminated){
          		try {
                   wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (_isTerminated) {
				try {
					NotesThread.stermThread();
				} catch (Throwable ex) {
					if (RcpLogger.RCP.isTraceDebugEnabled()) {
						String throwableStr = "";
				    	RcpLogger.RCP.traceDebugp(this, "stop", ex, throwableStr);
					}
				}
			}
		}

		/**
		 * Only sets the flag and wakes run; it returns before stermThread has actually completed.
		 */
		public synchronized void handleStop() {
			_isTerminated = true;
			this.notify();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		if (RcpLogger.RCP.isInfoEnabled()) {
			RcpLogger.RCP.infop(this, "start", ResourceHandler.getLoggingString("info.RcpPlugin.Loading0plugin"), new Object[]{PLUGIN_ID});
		}
		
		bundleContext = context;
		
		// A missing or failing shared bundle is logged inside startWebBundle, so start carries on.
		startWebBundle(WEB_CONTAINER_SHARED_BUNDLE_ID);
		
		// The returned registration is used only for the log message below.
		ServiceRegistration serviceReg = context.registerService(HttpSettingListener.class
				.getName(), WebContainerManager.getInstance(), null);
		
		// Create the topology handler tracker
		_topologyHandlerTracker = new ServiceTracker(context, TopologyHandler.class.getName(), null);
		// Once open, getTopologyHandler returns the tracked service, or null if none is
		// registered.
		_topologyHandlerTracker.open();


		if (RcpLogger.RCP.isInfoEnabled()) {
			RcpLogger.RCP.infop(this, "start", ResourceHandler.getLoggingString("info.RcpPlugin.Gotaservice0"), new Object[]{serviceReg.getClass().getName()});
		}

		// Create the switcher service tracker
		_switcherServiceTracker = new ServiceTracker(context, SwitcherService.class.getName(), null);
		_switcherServiceTracker.open();
		
		// Add a listener to remove the XSP menu manager
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.addWindowListener(new IWindowListener() {
			public void windowActivated(final IWorkbenchWindow window) {
			}

			public void windowDeactivated(IWorkbenchWindow window) {
			}

			// Only closing matters: the menu manager kept for that window is removed; the other
			// callbacks do nothing.
			public void windowClosed(IWorkbenchWindow window) {
				XspTabMenuListener.removeMenuManager(window);
			}

			public void windowOpened(IWorkbenchWindow window) {
			}
		});
		// Constructing the thread starts it; handleStart then holds start until Notes init has
		// been attempted, before perspectives are restored.
		_initTermThread = new  NotesInitTermThread();
		_initTermThread.handleStart();
        PerspectiveManager.restore();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

		// Null when start failed before creating the thread.
		if(_initTermThread !=null){
 			_initTermThread.handleStop();
 		}

         // Save perspectives
         PerspectiveManager.save();

		super.stop(context);
		
		// From here getDefault returns null, so static helpers that go through it, such as
		// getBundleContext, cannot be used after stop.
		plugin = null;

		// Unregister the sessions opened for preloading
		if(preloads !=null && preloads.length > 0){
			// Entry i of both ID lists was added for preloads[i] by doPreload, so the loop walks
			// them by the preload count.
			for(int i=0; i< preloads.length; i++){
				NSFService.unregisterSession(_sessionIDs.get(i), _conversationIDs.get(i));
			}
		}

	}

	/**
	 * Returns the plugin install directory (useful to load resources dynamically, see doc below)
	 * 
	 * <pre>
	 * String str = RcpPlugin.getPluginFolder()+&quot;/data.xml&quot;;
	 * FileInputStream fis = new FileInputStream(str);
	 * </pre>
	 * 
	 * @return <b>String</b> - the plugin install path, if unknown, null
	 */
	public static String getPluginFolder() {
		// getEntry("/") gives the bundle's root URL and FileLocator.toFileURL turns it into a
		// file: URL, so the returned path is a local file system path; any IOException yields
		// null.
		URL relativePath;
		try {
			// Find the absolute file path on disk.
			relativePath = getDefault().getBundle().getEntry("/"); //$NON-NLS-1$
			URL absolutePath = FileLocator.toFileURL(relativePath);
			return absolutePath.getPath();
		} catch (IOException e) {
			if (RcpLogger.RCP.isTraceDebugEnabled()) {
				String throwableStr = "Error resolving absolute path";
		    	RcpLogger.RCP.traceDebugp(RcpPlugin.class, "getPluginFolder", e, throwableStr);
			}
			return null;
		}
	}
	
	/**
	 * Gets a toolbar image from this bundle.
	 * 
	 * @param key
	 * @return the toolbar image, if not found, it will return null
	 */
	public static Image getToolBarImage(String key) {
		URL url = null;
		Image image = null;
		try {
			// key is a bundle-relative entry path; a missing entry or a runtime failure gives
			// null. Each call creates a new SWT Image, which the caller must dispose.
			url = getBundleContext().getBundle().getEntry(key);
			if (null != url) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				image = desc.createImage();
			}
		} catch (RuntimeException e) {
			if (RcpLogger.RCP.isTraceDebugEnabled()) {
				String throwableStr = "Unable to return image for key '{0}'"; //$NON-NLS-1$
		    	RcpLogger.RCP.traceDebugp(RcpPlugin.class, "getToolBarImage", e, throwableStr, key); //$NON-NLS-1$
			}
		}
		
		return image;
	}

	/**
	 * Returns the shared instance.
	 */
	public static RcpPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves path inside this plug-in through AbstractUIPlugin.imageDescriptorFromPlugin.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static BundleContext getBundleContext() {
		// Works only while the plug-in is active: bundleContext is null before start, and
		// getDefault is null after stop.
		return getDefault().bundleContext;
	}
	
	/**
	 * A bundle that is not installed is skipped silently; any start failure is traced and written
	 * to the plug-in log rather than thrown.
	 */
	private static void startWebBundle(String bundleID) {
		// Start the web bundle
		if (RcpLogger.RCP.isInfoEnabled()) {
			RcpLogger.RCP.infop(RcpPlugin.class, "startBundle", ResourceHandler.getLoggingString("info.RcpPlugin.Startingbundle0"), new Object[]{bundleID});
		}
		try {
			Bundle bundle = Platform.getBundle(bundleID);
			if (null != bundle) {
				startBundle(bundle);
			}
		} catch (Exception e) {
			if (RcpLogger.RCP.isTraceDebugEnabled()) {
				String throwableStr = "Unable to start the Web Http Service"; //$NON-NLS-1$
		    	RcpLogger.RCP.traceDebugp(RcpPlugin.class, "startWebBundle", e, throwableStr);
			}
			RcpPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, PLUGIN_ID, 0, ResourceHandler.getString("RcpPlugin.UnabletostarttheWebHttpService"), e)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Starts the main web container bundle, which start itself does not start; only the shared
	 * bundle is started there.
	 */
	public static void startWebContainer() {
		startWebBundle(WEB_CONTAINER_BUNDLE_ID);
	}

	/**
	 * Returns at once if the bundle is uninstalled, starting or active, tested as a bit mask
	 * against its state.
	 */
	private static void startBundle(Bundle bundle) throws BundleException {
		// Make sure that the bundle is not uninstalled, starting or already started
		if ((bundle.getState() & (Bundle.UNINSTALLED | Bundle.STARTING | Bundle.ACTIVE)) != 0)
			return;
		try {
			// Asking for a class that cannot exist makes the framework try to resolve the bundle
			// first; the resulting ClassNotFoundException, or IllegalStateException for an
			// uninstalled bundle, is ignored.
			bundle.loadClass("zzz.this.is.a.class.to.provoke.eclipse.lazystart.zzz");
		} catch (ClassNotFoundException e) {

		} catch (IllegalStateException e) {
			
		}

		// Still INSTALLED after that means resolution failed.
		if (bundle.getState() == Bundle.INSTALLED) // Bundle just installed
			throw new BundleException("Bundle did not resolve");

		if (bundle.getState() == Bundle.RESOLVED) {
			// The empty locale gives raw, untranslated manifest headers; Eclipse-LazyStart takes
			// precedence over Eclipse-AutoStart.
			Dictionary d = bundle.getHeaders("");
			String lazy = (String) d.get("Eclipse-LazyStart");
			if (lazy == null)
				lazy = (String) d.get("Eclipse-AutoStart");
			// Only an exact case-insensitive "true" counts as lazy, so a value such as "true;
			// exceptions=..." leads to a direct transient start, not recorded as persistent. A
			// lazy bundle still only RESOLVED here is treated as a failed start.
			if (!"true".equalsIgnoreCase(lazy)) { // no lazy start declared
				try {
					bundle.start(Bundle.START_TRANSIENT);
				} catch (BundleException ex) {
					throw ex;
				}
			} else
				throw new BundleException(
						"Start of bundle marked for lazy start failed");
		}
	}

	/**
	 * Without bCreate this returns null when nothing is cached; without bSave a new loader is
	 * built on every call. A saved loader is held weakly, as it holds its web context's loader.
	 */
	public ClassLoader getWebContextClassLoader(final ClassLoader currentClassLoader, boolean bCreate, boolean bSave) {
		// A saved loader may already have been collected, in which case this is null and, with
		// bCreate, a new one is built.
		WeakReference<ClassLoader> saved = webContextClassLoaders.get(currentClassLoader);
		ClassLoader retClassLoader = saved != null ? saved.get() : null;
		if(bCreate && retClassLoader == null) {
			// Created with the default parent loader, but loadClass below bypasses the parent
			// entirely.
			retClassLoader = new ClassLoader() {
				protected Enumeration findResources(String name) throws IOException {
					// Bundle.getResources yields null when nothing matches; the fallback then
					// returns the default, empty result.
					Enumeration urls = RcpPlugin.getDefault().getBundle().getResources(name);
					return urls != null ? urls : super.findResources(name);
				}
				protected URL findResource(String name) {		
					// Searches this bundle and its Require-Bundle chain before the caller's
					// loader.
					URL url = RcpPlugin.this.findResource(name);
					if (url == null){
						url = currentClassLoader.getResource(name);
					}
					return url;
				}
				
				@SuppressWarnings("unchecked")
				public Class loadClass(String className) throws ClassNotFoundException {
					// Try the current class loader first, then fall back to this bundle
					try {
						// The caller's loader wins for any class it can load; only a
						// ClassNotFoundException falls through to this bundle.
						return currentClassLoader.loadClass(className);
					}
					catch(ClassNotFoundException e) {
						return RcpPlugin.getDefault().getBundle().loadClass(className);
					}
				}
			};
			if(bSave) {
				webContextClassLoaders.put(currentClassLoader, new WeakReference<ClassLoader>(retClassLoader));
			}
		}
		return retClassLoader;
	}
		
	protected URL findResource(String resourceName) {
		// A fresh visited set per lookup keeps separate searches independent and stops cycles
		// among required bundles.
		HashSet<String> visitedPlugins = new HashSet<String>();
		URL url = findResource(getDefault().getBundle(),resourceName,visitedPlugins);
		return url;
	}

	/**
	 * Depth-first search: the bundle itself, then each Require-Bundle entry in header order,
	 * recursing into each; the first hit wins, and null means nothing was found or bundle was
	 * null.
	 */
	private URL findResource(Bundle bundle, String resourceName,HashSet<String> visited) {
		if (bundle == null){
			return null;
		}
		
		URL url = bundle.getResource(resourceName);
		
		if (url != null){
			return url;
		}
		
		Dictionary dict = bundle.getHeaders();
		
		Enumeration enumeration = dict.keys();
		
		// Search the required bundles recursively
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			
			if ("Require-Bundle".equalsIgnoreCase(key)){
				String values = (String) dict.get(key);
    				
				StringTokenizer st = new StringTokenizer(values,",");
				
				while(st.hasMoreTokens()){
					String pluginId = st.nextToken();
					// visited holds the token as written, attributes included, so the same bundle
					// listed with different attributes is visited again.
					if (!(visited.contains(pluginId))){
						visited.add(pluginId);
						// A required bundle that is not installed gives null from
						// Platform.getBundle, which the recursive call returns as no match.
						Bundle reqBundle = Platform.getBundle(getBundleId(pluginId));
						url = findResource(reqBundle,resourceName,visited);
						if (url!=null)		return url;
					}
				}
			}
		}
		
		return null;
	}
	
	private String getBundleId(String pluginId){
		// Cuts the token at its first semicolon, so "org.eclipse.ui;bundle-version=3.0" becomes
		// "org.eclipse.ui"; a token without one is returned unchanged.
		int iIndex=pluginId.indexOf(";");
		
		if (iIndex==-1)		return pluginId;
		
		return pluginId.substring(0, iIndex);
	}

	public TopologyHandler getTopologyHandler() {
		// Null when no TopologyHandler is registered; the tracker is only created in start.
		TopologyHandler topologyHandler =  (TopologyHandler)_topologyHandlerTracker.getService();
		return topologyHandler;
	}
	
	public SwitcherService getSwitcherService() {
		SwitcherService switcherService =  (SwitcherService)_switcherServiceTracker.getService();
		return switcherService;
	}
	
	/**
	 * Looks the key up in this bundle's localization resource bundle and falls back to the key
	 * itself when it is missing.
	 */
	public static String getResourceString(String key) {
		try {
			ResourceBundle bundle = Platform.getResourceBundle(getDefault()
					.getBundle());
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
	
	/**
	 * Random source for the session IDs allocated for preloading.
	 */
	private static SecureRandom _randGenerator = new SecureRandom();
	/**
	 * Appends one new ID: 16 random bytes hashed with SHA-1 to 40 hex characters and prefixed with
	 * "ID-", giving 43 characters. Callers pick up the new ID by its position in the list.
	 */
	public static void initSessionIDs(){
		// Locks on the interned PLUGIN_ID string, so the append is serialized with any other code
		// that synchronizes on the same constant.
		synchronized (PLUGIN_ID) {
			byte[] randomNumber = new byte[16];
	
			_randGenerator.nextBytes(randomNumber);
			String sessID = DigestUtils.shaHex(randomNumber);
			String sessionId="ID-"+sessID;
	    	_sessionIDs.add(sessionId);
		}
	}

	public static String[] getPreloads() {
		// Returns the stored array itself, not a copy.
		return preloads;
	}

	public static void setPreloads(String[] preloads) {
		RcpPlugin.preloads = preloads;
	}

	public static ArrayList<String> getSessionIDs() {
		// Returns the live list; doPreload and initSessionIDs add to it directly.
		return _sessionIDs;
	}

	public static ArrayList<String> getConversationIDs() {
		return _conversationIDs;
	}

	/**
	 * Both preload paths send their requests to the local web container over plain HTTP on the
	 * loopback address.
	 */
	private static final String scheme = "http";
	private static final String server = "127.0.0.1";

	public static void doPreload() {
			String message=null;
			// With XPages disabled nothing is preloaded; the warning names disabled Java when that
			// is the case, otherwise the plug-in customization.
			if(XspBrowserWrapper.isXPagesDisabled()) {
				 message = (XspBrowserWrapper.isJavaDisabled()) ? ResourceHandler.getLoggingString("warn.RcpPlugin.JavaIsDisabledInNotes") : ResourceHandler.getLoggingString("warn.RcpPlugin.XPagesIsDisabledByPluginCustomization");
				if (RcpLogger.PRELOAD.isWarnEnabled()) {
					RcpLogger.PRELOAD.warnp(plugin, "doPreload", message); //$NON-NLS-1$
				}
				return;
			}else {
				// XPages preferences from notes.ini
				// XPagesPreload=<0 or 1> enables app preload
				   boolean	   TRACE=false; // Detailed trace is enabled here
				   ManagedSettingsScope mss = new ManagedSettingsScope();
				   // XPagesPreloadTrace=1 turns on console tracing, XPagesPreloadDB holds a
				   // comma-separated app list, and XPagesPreload=1 asks for a generic preload used
				   // only when no app list results.
				   IEclipsePreferences notesIniPrefs = (IEclipsePreferences)mss.getNode("com.ibm.notes.desktopsets");
				   // preloadTraceXspPref = 1 ? then Trace
				   int preloadTraceXspPref  = notesIniPrefs.getInt("XPagesPreloadTrace", 0); // 0 no trace
				   if(preloadTraceXspPref == 1) {TRACE = true;}
				   // Comma separated list of apps to preload
				   String preloadAppsPref = notesIniPrefs.get("XPagesPreloadDB", null);
			
				   if (StringUtil.isNotEmpty(preloadAppsPref)) {
					   // Backslashes become slashes and a trailing comma is added so later entries
					   // can be appended directly; a missing list becomes the empty string.
					   preloadAppsPref = StringUtil.replace(preloadAppsPref, '\\', '/');
					   preloadAppsPref += ",";
				   }else {
					   preloadAppsPref = "";
				   }
				   
				   int preloadXspPref  = notesIniPrefs.getInt("XPagesPreload", 0);
				   
				   // Add the apps from the plugin preferences
				   ManagedSettingsPreferences eclipseWorkspacePrefs = (ManagedSettingsPreferences)mss.getNode(PLUGIN_ID);
				   String[] allkeys=null;
					try {
						allkeys = eclipseWorkspacePrefs.keys();
					}catch (BackingStoreException e) {
						allkeys=null;
					}
				    for (String key : allkeys) {
				    	// Each matching value is split on '|': slot 0 is the database path, 1 an
				    	// optional server, 3 an optional XPage; slot 2 is not read. For example
				    	// "apps/db.nsf|srv|x|home" gives "srv!!apps/db.nsf/home.xsp", and fewer
				    	// than two slots give nothing.
				    	if (key.startsWith(PLUGIN_ID+".perf.preload")) {
				        	String value = eclipseWorkspacePrefs.get(key, null);
				        	// if not empty		
						if (StringUtil.isNotEmpty(value)) {
								String[] preloadsEntry = StringUtil.splitString(value,'|',true);
								int slots=preloadsEntry.length;
								String preloadApp = ""; // same syntax as the notes.ini entry
								if (slots >=2) {
									if(StringUtil.isNotEmpty(preloadsEntry[1])) {
										preloadApp = preloadsEntry[1] + "!!";
									}
									preloadApp += preloadsEntry[0];
								}
								if(slots >= 4) { 
									String  XPage = preloadsEntry[3]; //XPage
									if(StringUtil.isNotEmpty(XPage)){
										// Case-insensitive, so "Home.XSP" is kept as is.
										if(! XPage.toLowerCase().endsWith(".xsp")) {
											XPage += ".xsp";
										}
										preloadApp += "/" +XPage;
									}
								}
								if(StringUtil.isNotEmpty(preloadApp)) {
									preloadApp = StringUtil.replace(preloadApp, '\\', '/');
									// The duplicate test is a case-insensitive substring search
									// over the whole list, so an app whose text already appears
									// inside another entry is also left out.
									if (! preloadAppsPref.toLowerCase().contains(preloadApp.toLowerCase())) {
										preloadAppsPref += preloadApp + ",";
									}
								}
							}
						}
					}
					if (StringUtil.isNotEmpty(preloadAppsPref)) {
						// Drops the final comma so the split gives no trailing empty entry.
						if(preloadAppsPref.endsWith(",")) {preloadAppsPref = preloadAppsPref.substring(0,preloadAppsPref.length()-1);}// removes the trailing comma
						setPreloads(StringUtil.splitString(preloadAppsPref,',',true)); // save preload db list
						if(TRACE) {
						       java.lang.System.out.println("Apps to preload: " + preloadAppsPref);
						}
					}else { // XPages Generic
						// With no app list, XPagesPreload=1 only fetches the /xsp root and
						// discards the body; either way the method returns without registering
						// sessions, leaving preloads unchanged.
						if(preloadXspPref == 1) {
							int port = WebContainerManager.getInstance().getPort();
							String preloadURL = scheme+"://"+server+ ":" + port + "/xsp";
							try {
								URL u = new URL(preloadURL);
								URLConnection c = u.openConnection();
								InputStream is = c.getInputStream();
								try {
									StreamUtil.copyStream(is, new NullOutputStream());
								} finally {
									is.close();
								}
							} catch (Exception e) {
								if (RcpLogger.PRELOAD.isTraceDebugEnabled()) {
									String throwableStr = "Failed to preload " + preloadURL; //$NON-NLS-1$
							    	RcpLogger.PRELOAD.traceDebugp(plugin, "doPreload", e, throwableStr); //$NON-NLS-1$
								}
							}
						}
						return;
					}
				// One pass per preload entry: allocate a conversation ID and a session ID,
				// register the session for the target NSF, then request the page.
				int i=0;
				while(i< getPreloads().length){
				   String conversationId=XspBrowserWrapper.allocateConversationId(); // one conversation for each XPage
				   getConversationIDs().add(conversationId);
				   initSessionIDs();
				   String sessionId = getSessionIDs().get(i);
				   int port = WebContainerManager.getInstance().getPort();
				   String preloadURL = scheme+"://"+server+ ":" + port + "/xsp" + "/" + getPreloads()[i];
				   // Unless the disableHeaderSessionID feature is on, the combined session and
				   // conversation value travels in the X_SID request header; otherwise it is
				   // appended to the URL.
				   boolean enableHeaderSessionID = ! com.ibm.commons.Platform.getInstance().isFeatureEnabled("disableHeaderSessionID");
				   String magicId = RcpUtil.encodeSessionConversationIDs(sessionId, conversationId);
				   if(!enableHeaderSessionID){
					   // If the session ID header is disabled, pass the IDs in the URL
					   preloadURL = RcpUtil.appendSessionId(preloadURL, magicId);
				   }
				   String nsfName = RcpUtil.extractNSFNameFromUrl(preloadURL);
				   // The NSF name comes from the final URL, and the session is registered before
				   // the request is made; stop unregisters it.
				   NSFService.registerSession(sessionId, nsfName);
				   if(TRACE) {
					   java.lang.System.out.println("About to preload #"+ i + " " + nsfName);
				   }
				   try {
					URL u = new URL(preloadURL);
					// Timing is taken in the finally block, so a duration is logged even when
					// reading the response fails; the body is read to the end into a
					// NullOutputStream and discarded.
					long startTs = System.currentTimeMillis();
					URLConnection c = u.openConnection();
					if(enableHeaderSessionID) {
						c.setRequestProperty("X_SID", magicId);
					}
					InputStream is = c.getInputStream();
					try {
						StreamUtil.copyStream(is, new NullOutputStream());
					} finally {
						long endTs = System.currentTimeMillis();
						if (RcpLogger.PRELOAD.isInfoEnabled()) {
							RcpLogger.PRELOAD.info("Preloading NSF {0} module took {1}ms", nsfName, Long.toString(endTs-startTs));
						}
						if(TRACE) {
						      java.lang.System.out.println(StringUtil.format("Preloading NSF {0} module took {1}ms", nsfName, Long.toString(endTs-startTs)));
						}
						is.close();
					}
				   }catch (Exception e) {
					// A failure is only traced, and the loop moves on to the next app.
					if (RcpLogger.PRELOAD.isTraceDebugEnabled()) {
					String throwableStr = "Failed to preload " + preloadURL; //$NON-NLS-1$
					RcpLogger.PRELOAD.traceDebugp(plugin, "doPreload", e, throwableStr); //$NON-NLS-1$
					}
				   }
				   i++;
				 }
			    }
			}
		
	public IDispatcherService getDispatcherService() {
		// Looked up on first call and cached; while no service is registered this returns null and
		// later calls look again.
		if (dispatcherService == null) {
			ServiceReference reference = bundleContext.getServiceReference(IDispatcherService.class.getName());
			if (reference != null) {
				Object obj = bundleContext.getService(reference);
				dispatcherService = (IDispatcherService)obj;
			}
		}
		return dispatcherService;
	}
}
