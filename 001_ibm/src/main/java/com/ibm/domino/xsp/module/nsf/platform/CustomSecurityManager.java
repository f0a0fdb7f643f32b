package com.ibm.domino.xsp.module.nsf.platform;

import COM.ibm.JEmpower.applet.AppletGroup;
import COM.ibm.JEmpower.applet.AppletSecurity;

import com.ibm.commons.Platform;
import com.ibm.domino.xsp.module.nsf.ModuleClassLoader;
import com.ibm.xsp.domino.ResourceHandler;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.PropertyPermission;

import lotus.domino.AgentLoader;
import lotus.notes.AgentThreadGroup;
import lotus.notes.JavaSecurityManagerExtender;
import lotus.notes.JavaSecurityManagerExtenderFramework;

public class CustomSecurityManager extends SecurityManager implements JavaSecurityManagerExtenderFramework {

	/**
	 * Feature that disables the XPages Java agent security
	 */
	private static final String DISABLE_XPAGES_JAVA_AGENT = "disableXPagesJavaAgentSecurity";
	private static Boolean xPagesJavaAgentSecurityEnabled = null;
	
  private JavaSecurityManagerExtender xsmx = null;
  private static AppletSecurity asm = null;
  private Hashtable<String, String> propkeys;
  private long bumpThreadGroupAccessCount;
  private static Class<?> agentThreadGroupClass; 

  static {

	  // If we've been told to disable this feature, then do so
    if (isXPagesJavaAgentSecurityEnabled()) {

      // make sure the native library is loaded before the applet security is used
      AppletGroup.XPagesInitLoadLibrary();
      CustomSecurityManager.setAgentThreadGroupClass(CustomSecurityManager.klass("lotus.notes.AgentThreadGroup"));

      // Preload the applet security class
      CustomSecurityManager.klass("COM.ibm.JEmpower.applet.AppletSecurity");
      getAppletSecurityManager();
    }
  }

  public CustomSecurityManager() {
    fillPropKeys();
  }

  /**
   * Obtains the state of the xpages java agent security.
   * When the disabling feature is not found, the security is enabled.
   * Only when the feature is present and enabled is the security disabled.
   * @return true = enabled, false = disabled
   */
  private static boolean isXPagesJavaAgentSecurityEnabled() {
	  // The feature flag is read once and cached for the life of the class.
	  if( xPagesJavaAgentSecurityEnabled == null ) {
		  xPagesJavaAgentSecurityEnabled = !new Boolean(Platform.getInstance().isFeatureEnabled(DISABLE_XPAGES_JAVA_AGENT)); 
	  }
	  return xPagesJavaAgentSecurityEnabled;
  }
  
  private synchronized void bumpThreadGroupAccessCount(int i) {
    bumpThreadGroupAccessCount += i;
  }

  public synchronized long getThreadGroupAccessCount() {
    return bumpThreadGroupAccessCount;
  }

  public void checkAccess(ThreadGroup g) {
    super.checkAccess(g);
    if ((xsmx != null) && (xsmx.isRegisteredAppActive())) {
      bumpThreadGroupAccessCount(1);
    }
  }

  public static void setAgentThreadGroupClass(Class<?> agentThreadGroupClass) {
    CustomSecurityManager.agentThreadGroupClass = agentThreadGroupClass;
  }

  public static Class<?> getAgentThreadGroupClass() {
    return agentThreadGroupClass;
  }

  private static Class<?> klass(String name) {
    try {
      return Class.forName(name);
    } catch (Exception e) {
      return null;
    }
  }

  private static AppletSecurity getAppletSecurityManager() {
    if (asm == null)
      asm = new AppletSecurity();
    return asm;
  }

  public void checkPermission(Permission perm) {
    checkPermission(perm, null);
  }

  public void checkPermission(Permission perm, Object context) throws SecurityException {
    if (xsmx != null) {
      // Extender checks apply only while a registered application is active and the thread is not
      // a Java agent thread; with no extender registered nothing is checked.
      if (xsmx.isRegisteredAppActive() && !isJavaAgentThread()) {
        try {
          if (context == null)
            super.checkPermission(perm);
          else
            super.checkPermission(perm, context);
        } catch (SecurityException e) {
          // Failed reads of the listed logging and locale properties are let through instead of
          // being passed to the extender.
          if ((perm instanceof PropertyPermission) && (perm.getActions().equalsIgnoreCase("read"))
              && (perm.getName().startsWith("lotus.domino.logging.simplelog.log.lotus") || propkeys.get(perm.getName()) != null))
            return;
          xsmx.checkPermission(perm);
        }
      } else if (isJavaAgentThread()) {
        // if we're a java agent thread, we shouldn't trigger the XPages Applet
        // Security Manager
        // but we do want some kind of reasonable handling (eg block System.exit
        // and some other nasty stuff!)
        try {
          // Java agent threads are checked by the applet security manager, not the XPages
          // extender.
          if (context == null)
            getAppletSecurityManager().checkPermission(perm);
          else
            getAppletSecurityManager().checkPermission(perm, context);
          return;
        } catch (SecurityException ex) {
          throw ex;
        }

      }
    }
  }

  /**
   * Inner class used by doPrivileges
   */
  private class ThreadInfo {
    private ClassLoader threadContextClassLoader;
    private ThreadGroup threadThreadGroup;

    /**
     * @return the threadContextClassLoader
     */
    public ClassLoader getThreadContextClassLoader() {
      return threadContextClassLoader;
    }

    /**
     * @param threadContextClassLoader
     *            the threadContextClassLoader to set
     */
    public void setThreadContextClassLoader(ClassLoader threadContextClassLoader) {
      this.threadContextClassLoader = threadContextClassLoader;
    }

    /**
     * @return the threadThreadGroup
     */
    public ThreadGroup getThreadThreadGroup() {
      return threadThreadGroup;
    }

    /**
     * @param threadThreadGroup
     *            the threadThreadGroup to set
     */
    public void setThreadThreadGroup(ThreadGroup threadThreadGroup) {
      this.threadThreadGroup = threadThreadGroup;
    }
  }

  /**
   * The ThreadLocal that indicates if we are checking for a Java agent thread
   * recursively.
   */
  static ThreadLocal<Boolean> threadLocalAreRecursing = new ThreadLocal<Boolean>() {
    protected Boolean initialValue() {
      return false;
    };
  };

  /**
   * Check if we are starting from a Java agent based java thread
   * 
   * @return true if we are starting from a Java agent based java thread
   */
  private boolean isJavaAgentThread() {
	  // avoid the doPrivileged checks & setting the threadlocal
	  // if we've been told to disable the XPages Java Agent Security
	  if( !isXPagesJavaAgentSecurityEnabled() )
	    return false;
	
	  // The thread-local guard stops recursion, since the privileged lookup below can itself call
	  // back into checkPermission.
	  if (threadLocalAreRecursing.get())
      return false;
    threadLocalAreRecursing.set(true);
    ThreadInfo ti = AccessController.doPrivileged(new PrivilegedAction<ThreadInfo>() {
      public ThreadInfo run() {
        ThreadInfo ti = new ThreadInfo();

        Thread t = Thread.currentThread();
        ti.setThreadContextClassLoader(t.getContextClassLoader());
        
          if (ti.getThreadContextClassLoader() instanceof AgentLoader ||
        		  ti.getThreadContextClassLoader() instanceof ModuleClassLoader) {
        	  // get thread group
        	  // default to the current thread group
              ThreadGroup tg = t.getThreadGroup();
        	  // get parent thread group
        	  while (tg.getParent() != null) {
        		  // exit once we've found an agent thread group
        		  if (tg instanceof AgentThreadGroup)
        			  break;
        		  tg = tg.getParent();
        	  }
          ti.setThreadThreadGroup(tg); 
        }  
        return ti;
      }
    });
    // The guard is cleared after the lookup; an exception inside it would leave it set and make
    // later checks on this thread report no agent thread.
    threadLocalAreRecursing.set(false);
    if (ti.getThreadThreadGroup() instanceof AgentThreadGroup) {
      // we've detected a Java Agent Thread
      return true;
    }
    return false;
  }

  public boolean isJavaSecurityManagerExtenderRegistered(JavaSecurityManagerExtender xsmx) {
    if (this.xsmx == xsmx)
      return true;
    return false;
  }

  public void registerJavaSecurityManagerExtender(JavaSecurityManagerExtender xsmx) {
    int i;
    // Registration is accepted only when the two frames right after this class are NotesPlatform,
    // so other callers cannot replace the extender.
    Class cls_array[] = getClassContext();
    for (i = 0; (i < cls_array.length) && !cls_array[i].getName().equals("com.ibm.domino.xsp.module.nsf.platform.CustomSecurityManager"); i++)
      ;
    if ((i >= cls_array.length - 2) || !cls_array[i + 1].getName().equals("com.ibm.domino.xsp.module.nsf.platform.NotesPlatform")
        || !cls_array[i + 2].getName().equals("com.ibm.domino.xsp.module.nsf.platform.NotesPlatform")) {
      throw new SecurityException(ResourceHandler.getString("CustomSecurityManager.RegisterXPagesJavaSecurityManager"));
    }
    this.xsmx = xsmx;
  }

  public void removeJavaSecurityManagerExtender(JavaSecurityManagerExtender xsmx) {
    if (this.xsmx == xsmx) {
      int i;
      Class cls_array[] = getClassContext();
      for (i = 0; (i < cls_array.length) && !cls_array[i].getName().equals("com.ibm.domino.xsp.module.nsf.platform.CustomSecurityManager"); i++)
        ;
      if ((i >= cls_array.length - 2) || !cls_array[i + 1].getName().equals("com.ibm.domino.xsp.module.nsf.platform.NotesPlatform")
          || !cls_array[i + 2].getName().equals("com.ibm.domino.xsp.module.nsf.platform.NotesPlatform"))
        throw new SecurityException(ResourceHandler.getString("CustomSecurityManager.RemoveXPagesJavaSecurityManagerEx"));
      this.xsmx = null;
    }
  }

  private void fillPropKeys() {
    this.propkeys = new Hashtable<String, String>();
    String dummy = "dummyValue";
    this.propkeys.put("lotus.domino.logging.LogFactory", dummy);
    this.propkeys.put("lotus.domino.logging.Log", dummy);
    this.propkeys.put("lotus.domino.logging.log", dummy);
    this.propkeys.put("lotus.domino.logging.simplelog.showlogname", dummy);
    this.propkeys.put("lotus.domino.logging.simplelog.showShortLogname", dummy);
    this.propkeys.put("lotus.domino.logging.simplelog.showdatetime", dummy);
    // This key is already added above; the duplicate put has no effect.
    this.propkeys.put("lotus.domino.logging.simplelog.showlogname", dummy);
    this.propkeys.put("lotus.domino.logging.simplelog.defaultlog", dummy);
    this.propkeys.put("user.region", dummy);
    this.propkeys.put("user.language", dummy);
    this.propkeys.put("lotus.domino.showJavaAgentTID", dummy);
    this.propkeys.put("java.protocol.handler.pkgs", dummy);
  }
}
