/*
 * Specialises the Domino platform for the server. Its static block creates the restricted and
 * unrestricted agent security contexts that the base class hands out. Its constructor registers
 * the instance as extender when the installed security manager is an AgentSecurityManager. Log
 * calls reach the native log through XspCmdManager methods that are looked up by reflection on
 * first use.
 */
package com.ibm.domino.xsp.module.nsf.platform;

import com.ibm.commons.log.LogMgrFactory;
import com.ibm.commons.log.jdk.JdkLogMgrFactory;
import com.ibm.commons.util.TDiag;
import com.ibm.xsp.webapp.FacesServlet;

import java.lang.reflect.Method;

import javax.faces.context.FacesContext;

import lotus.notes.AgentSecurityContext;
import lotus.notes.AgentSecurityManager;

public class DominoPlatform extends AbstractNotesDominoPlatform {
	
	public static final String DOMINO_PLATFORM = "Domino";
	
	/**
	 * Set to true after the first lookup attempt even if it fails, so a failed lookup is never
	 * retried and later log calls do nothing.
	 */
	private static boolean logLoaded;
	private static Method logMessage;
	private static Method logException;
	
	static  {
		ASC_restricted = new AgentSecurityContext(null, true);
		ASC_unrestricted = new AgentSecurityContext(null, false);
	}
	
    public DominoPlatform() {
    	// Hook the extended security manager
        SecurityManager SM = System.getSecurityManager();
        if(SM instanceof AgentSecurityManager) {
        	((AgentSecurityManager)SM).setAgentSecurityManagerExtender(this);
        }
    }

    public void log(String message) {
    	// Call our xspCmdManager log utility to write message to native log
        loadLogMethods();
		if(logMessage!=null) {
	        try {
	        	// Invokes a static method with a null receiver; any failure is swallowed so
	        	// logging never throws.
	        	logMessage.invoke(null, message);
	        } catch(Throwable e) {
	        }
		}
    }

    public void log(Throwable ex) {
    	// Call our xspCmdManager log utility to write message to native log
        loadLogMethods();
		if(logException!=null) {
	        try {
	        	Throwable t = ex;
				// The plain exception text is also written to the console before the exception is
				// wrapped and logged.
				TDiag.console(ex.toString());
				// Wrap the exception as an extended servlet exception before logging it
				if( !(t instanceof FacesServlet.ExtendedServletException) ) {
					t = new FacesServlet.ExtendedServletException(FacesContext.getCurrentInstance(),t);
				}
	        	logException.invoke(null, t);
	        } catch(Throwable e) {
	        }
		}
    }

    private static void loadLogMethods() {
    	if(!logLoaded) {
            try {
            	Class<?> c = Class.forName("com.ibm.domino.xsp.bridge.http.engine.XspCmdManager");
            	logMessage = c.getMethod("log", String.class);
            	logException = c.getMethod("log",Throwable.class);
            } catch(Throwable e) {
            }
            logLoaded = true;
    	}
    }

    @Override
    public String getName() {
    	return DOMINO_PLATFORM;
    }
    @Override
    public boolean isPlatform(String name) {
    	// The comparison is exact and case-sensitive, and any other name is decided by the
    	// superclass.
    	if(DOMINO_PLATFORM.equals(name)) {
    		return true;
    	}
    	return super.isPlatform(name);
    }
    
    /* (non-Javadoc)
	 * @see com.ibm.commons.platform.WebAppServerPlatform#createLogMgrFactory()
	 */
	protected LogMgrFactory createLogMgrFactory() {
		JdkLogMgrFactory wlf = new JdkLogMgrFactory();
		return wlf;
	}
	
	@Override
	public boolean isFeatureEnabled(String featureId)
	{
		
		// Adds nothing to the inherited feature check.
		return super.isFeatureEnabled(featureId);
	}
	
}
