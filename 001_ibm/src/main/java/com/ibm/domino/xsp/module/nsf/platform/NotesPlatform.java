package com.ibm.domino.xsp.module.nsf.platform;

import COM.ibm.JEmpower.applet.XPagesSecurityManager;

import com.ibm.designer.runtime.domino.bootstrap.util.StringUtil;
import com.ibm.domino.napi.c.C;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.domino.xsp.bridge.websrv.servlets.DispatcherServlet;
import com.ibm.domino.xsp.module.nsf.ModuleClassLoader;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.domino.ResourceHandler;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

import lotus.notes.JavaSecurityManagerExtender;
import lotus.notes.JavaSecurityManagerExtenderFramework;
import lotus.notes.JavaSecurityThreadInfo;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

public class NotesPlatform extends AbstractNotesDominoPlatform implements JavaSecurityManagerExtender {
	
	/**
	 * The name of the Notes platform, as checked by "Platform.isPlatform(NOTES_PLATFORM)".
	 */
	static public final String NOTES_PLATFORM = "Notes";
	
	/**
	 * The name of the default node for RCP preferences
	 */
	private final static String DEFAULT_NODE = "com.ibm.xsp.rcp";
	
	/**
	 * The Active count of open XPages Applications.
	 */
	static private int activeXPagesCount = 0;

	/**
	 * ThreadLocal variable used for controlling recursion into this class.
	 */
	static ThreadLocal<Boolean> threadLocalAreRecursing = new ThreadLocal<Boolean>() {
		@Override protected Boolean initialValue() {
	        return false;
	    }
	};
	/**
	 * The threadGroupAccessCount is used to resolve a synchronization problem. If we delete
	 * the last XPages thread we first do a count of how many threads there are in the ThreadGroup.
	 * Then we do the threadGroup.enumerate. Once complete we do the this.getThreadGroupAccess again.
	 * If we have an incorrect count on the list of threads we do not do certain actions. 
	 */
	
	// Feature flag that turns off the XPages Java security manager.
	private static final String DISABLE_XPAGES_JAVA_SECURITY_MANAGER = "disableXPagesJavaSecurityManager" ;
	
	private long bumpThreadGroupAccessCount = 0;

	/**
	 * Default constructor.
	 */
	public NotesPlatform() {
	}

	@Override
	public String getName() {
		return NOTES_PLATFORM;
	}
	
	@Override
	public boolean isPlatform(String platformId) {
		if( NOTES_PLATFORM.equals(platformId) ) {
			return true;
		}
		return super.isPlatform(platformId);
	}
	
	@Override
	public void log(Throwable e) {
		DispatcherServlet.log(e);
	}
	
	@Override
	public void log(String message) {
		DispatcherServlet.log(message);
	}
	
	// If the ECL doesn't allow the permission to pass, then throw a SecurityException
	// on this thread.
	@Override
	public void checkPermission(Permission permission) throws SecurityException {
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if (ctx != null) {
			if (!ctx.checkEcl(permission)) {
				String msg = ResourceHandler.getString("NotesPlatform.ECLPermissionDenied");
				msg = StringUtil.format(msg, permission.toString());
				throw new SecurityException(msg);
			}

			return;
		}

		String msg = ResourceHandler.getString("NotesPlatform.NotesContextcannotbenullforECLper");
		msg = StringUtil.format(msg, permission.toString());
		throw new SecurityException(msg);
	}

	// Check for recursion into this encapsulate method.
	// If recursing then return false.
	// A return of true means there is a current NotesContext or the thread's
	// context class loader is a ModuleClassLoader.
	@Override
	public boolean isRegisteredAppActive() {
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if (ctx != null) {
			return true;
		}

		// If inside of this isRegisteredAppActive method
		// then avoid recursion by returning a false
		if (threadLocalAreRecursing.get()) {
			return false;
		}

		// The flag is set only around the privileged lookup, so a permission check that re-enters
		// this method on the same thread returns false instead of recursing.
		threadLocalAreRecursing.set(true);
		ClassLoader CL = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>(){
		    @Override public ClassLoader run(){
				Thread t = Thread.currentThread();
				return t.getContextClassLoader();
			}
		});
		
		threadLocalAreRecursing.set(false);
		// No NotesContext on the thread: only a module class loader as context loader marks XPages
		// code as running.
		if (CL instanceof ModuleClassLoader)
			return true;
		else
			return false;
		

	}

	// Same check as above, using the thread information passed in by the security manager.
	public boolean isRegisteredAppActive(JavaSecurityThreadInfo ti, Permission perm) {

		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if (ctx != null) {
			return true;
		}

		// if XPages Java thread is running then return TRUE
		ClassLoader cl = ti.getThreadContextClassLoader();
		if (cl instanceof ModuleClassLoader)
			return true;

		return false;

	}

	
	
	// Called when an XPages View is opened.
	synchronized public void openingXPagesViewPart() {
		bumpActiveXPagesCount(1);
	}
	
	// Called when an XPages View is closed.
	synchronized public void closingXPagesViewPart() {
		bumpActiveXPagesCount(-1);
		// On macOS the security manager is left in place when a view closes.
		if (!Platform.getOS().equals(Platform.OS_MACOSX)) {
			removeXPagesSecurityManager();
		}
	}
	
	
	// Called when an NFS service is started.
	synchronized public void startingNFSService() {
		addXPagesSecurityManager();
	}
	
	
	// Installs an XPagesSecurityManager, or the Mac security manager on macOS,
	// and registers this platform as its extender.
	synchronized public void addXPagesSecurityManager() {

		String macosSecurityManagerInitErrorMsg = ResourceHandler.getString("NotesPlatform.FailedtoinitializeMacSecurityMana");

		// The disable flag is only honoured when the C code compile version check is false
		if( ! C.getCCodeCompileVersion() ) {
			if (com.ibm.commons.Platform.getInstance().isFeatureEnabled( DISABLE_XPAGES_JAVA_SECURITY_MANAGER )) {
				return;
			}
		}

		SecurityManager SM = System.getSecurityManager();
		if (SM == null) {
			if (Platform.getOS().equalsIgnoreCase(Platform.OS_MACOSX)) {
				try {
					Class<?> clazz = Class.forName("COM.ibm.JEmpower.applet.AppletGroup");
					Method method = clazz.getMethod("MacSecurityManager");
					method.invoke(null);
				} catch (ClassNotFoundException e) {
					throw new SecurityException(macosSecurityManagerInitErrorMsg);
				} catch (NoSuchMethodException e) {
					throw new SecurityException(macosSecurityManagerInitErrorMsg);
				} catch (IllegalAccessException e) {
					throw new SecurityException(macosSecurityManagerInitErrorMsg);
				} catch (InvocationTargetException e) {
					throw new SecurityException(macosSecurityManagerInitErrorMsg);
				}
			}
			else {
					System.setSecurityManager(new XPagesSecurityManager());
			}
			// Read back the security manager that was actually installed.
			SM = System.getSecurityManager(); 
		}

		if (SM instanceof JavaSecurityManagerExtenderFramework) {
			JavaSecurityManagerExtenderFramework mngr = (JavaSecurityManagerExtenderFramework) SM;
			if (mngr.isJavaSecurityManagerExtenderRegistered(this)) {
				// Normal Case: simply return as it is already initialized
				return;
			} else {				
				// Called once before registering; the recursion guard keeps it from looping if it
				// triggers a permission check.
				isRegisteredAppActive();
				mngr.registerJavaSecurityManagerExtender(this);
				// continue
			}
		} else {
			// A security manager is installed but it is not a JavaSecurityManagerExtenderFramework.
			throw new SecurityException(ResourceHandler.getString("NotesPlatform.UnexpectedJavaSecurityManageralre"));
		}
	}
	
	/**
	 * Bump the active count of the XPages views open in this environment.
	 * This method must be called with a positive number when opening a view
	 * and with a negative number when closing one, to be able to know
	 * if there is no XPages view anymore in this environment.
	 */

	synchronized private void bumpActiveXPagesCount(int count) {
		// Clamped at zero so an unmatched close cannot make later opens look like none are active.
		activeXPagesCount += count;
		if (activeXPagesCount < 0) {
			activeXPagesCount = 0;
		}
	}
	
	// Access the activeXPagesCount. Any open XPages windows or XPages background tasks.
	synchronized private int getActiveXPagesCount() {
		return activeXPagesCount;
	}
	
	// Incremented by checkAccess() for each XPages thread, so that a change during
	// the thread enumeration can be detected.
	synchronized private void bumpThreadGroupAccessCount(int i) {
		bumpThreadGroupAccessCount += i;
	}

	// The getThreadGroupAccessCount() is called to determine if the count has
	// changed. A change in count means that the enumerated list of active
	// XPages threads is not valid.
	synchronized public long getThreadGroupAccessCount() {
		return bumpThreadGroupAccessCount;
	}
	
	/**
	 * checkAccess(). Add: if( current-java-thread is XPages) increment bumpThreadGroupAccessCount
	 */
	
	public void checkAccess(JavaSecurityThreadInfo ti, ThreadGroup theThreadGroup) {
		// Call bumpThreadGroupAccessCount() for an XPages thread
		if( ti != null ) {
			if( ti.getThreadContextClassLoader()!= null) {
				if (ti.getThreadContextClassLoader() instanceof ModuleClassLoader) {
					bumpThreadGroupAccessCount(1);
				}
			}
		}
	}
	
	
	
	/**
	 * Removes the manager only when no XPages view is counted, no enumerated thread has a module
	 * class loader, the access count is unchanged across the enumeration, and the disable flag
	 * does not apply.
	 */
	synchronized public void removeXPagesSecurityManager() {
		boolean removeXPagesSecurityManager = false;

		if (getActiveXPagesCount() == 0) {

			if (System.getSecurityManager() != null) {

				removeXPagesSecurityManager = true; // need to verify before removing it!

				if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
					AdapterLogger.NOTESCONTEXT.traceDebug("Last XPages window - Running XPages thread check.");
				}

				// Check whether any thread in this group still runs XPages code.
				ThreadGroup tg = Thread.currentThread().getThreadGroup();
				// The 1000 spare slots let growth during enumeration be detected: if even the last
				// slot is filled, the list may be truncated and removal is refused.
				int arraySize = tg.activeCount() + 1000; // reserve some space
				Thread[] ta = new Thread[arraySize];

				// If threads pass through checkAccess() while enumerating, the snapshots
				// differ and the enumerated list cannot be trusted.
				long snapshot1 = this.getThreadGroupAccessCount();

				tg.enumerate(ta);

				long snapshot2 = this.getThreadGroupAccessCount();

				if (ta[ta.length - 1] != null) {
					// Can not remove XPages Security Manager
					if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
						AdapterLogger.NOTESCONTEXT.traceDebug("Last XPages window - Thread list grown by 1000.");
					}
					removeXPagesSecurityManager = false;
				}

				if (snapshot1 == snapshot2) {
					// The last slot is excluded from the scan, and the first null marks the end of
					// the enumerated threads.
					for (int i = 0; i < ta.length - 1; i++) {
						final Thread t = ta[i];
						if (ta[i] == null) {
							break;
						}

						// The context loader of another thread is read in a privileged block so
						// this check does not itself fail a permission check.
						ClassLoader CL = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>(){
						    @Override public ClassLoader run(){
						    	return t.getContextClassLoader();
							}
						});

						if (CL instanceof ModuleClassLoader) {
							// Can not remove XPages Security Manager
							removeXPagesSecurityManager = false;
							if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
								AdapterLogger.NOTESCONTEXT
										.traceDebug("Last XPages window - Found: Thread=" + t.getName() + "(" + t.getId() + ")"
												+ "Group=" + tg.getName() + ".");
							}
							break;
						}
					}
				} else {
					if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
						AdapterLogger.NOTESCONTEXT.traceDebug("Last XPages window - Snapshots do not match.");
					}
					// Can not remove XPages Security Manager
					removeXPagesSecurityManager = false;
				}
			}
		}

		// The disable flag is only honoured when the C code compile version check is false
		if( ! C.getCCodeCompileVersion() ) {
			if ( com.ibm.commons.Platform.getInstance().isFeatureEnabled( DISABLE_XPAGES_JAVA_SECURITY_MANAGER )) {
				removeXPagesSecurityManager = false;
			}
		}

		if (removeXPagesSecurityManager) {
			SecurityManager SM = System.getSecurityManager();

			if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
				AdapterLogger.NOTESCONTEXT.traceDebug("Last XPages window - Remove XPages Security Manager.");
			}

			if (SM != null) {
				if (SM instanceof JavaSecurityManagerExtenderFramework) {
					JavaSecurityManagerExtenderFramework mngr = (JavaSecurityManagerExtenderFramework) SM;
					mngr.removeJavaSecurityManagerExtender(NotesPlatform.this);
					/*
					 * For OS MAC Keep the Security Manager installed.
					 */
					if (!Platform.getOS().equals(Platform.OS_MACOSX)) {
						// The manager is cleared only when it is the extender framework this class
						// installs, and never on macOS.
						System.setSecurityManager(null);
					}
				}
			}
		}

		if (AdapterLogger.NOTESCONTEXT.isTraceDebugEnabled()) {
			AdapterLogger.NOTESCONTEXT.traceDebug("XPages window - Closed XPages.");
		}
	}

	@Override
	public InputStream getGlobalResource(String name) {
		return super.getGlobalResource(name);
	}
	
	/**
	 * Feature flags.
	 */
	@Override
	public boolean isFeatureEnabled(String id) {
		// This flag is always reported off on this platform, whatever the preferences say.
		if(StringUtil.equals(id,"enableAdvStateMgr")) {
			return false;
		}
		if(StringUtil.isEmpty(id)) {
			return false;
		}
		
		String node = DEFAULT_NODE;
		// An id such as "node/flag" is split into preference node "node" and key "flag"; without a
		// slash the default node is used.
		if(id.indexOf("/")!=-1) {
			String[] part = StringUtil.splitString(id, '/', true);
			node = part[0];
			id = part[1];
		}
		
		return isFeatureEnabled(node,id);
	}
	
	/**
	 * An empty node falls back to the default node; an empty id or a missing preference gives
	 * false.
	 */
	public boolean isFeatureEnabled(String nodeId, String id) {
		if(StringUtil.isEmpty(nodeId)) {
			nodeId = DEFAULT_NODE;
		}
		if(StringUtil.isEmpty(id)) {
			return false;
		}
		IPreferencesService prefSvc = Platform.getPreferencesService();
		return prefSvc.getBoolean(nodeId, id, false, null);
	}
	
}
