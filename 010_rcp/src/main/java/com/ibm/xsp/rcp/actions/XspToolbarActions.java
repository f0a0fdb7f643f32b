package com.ibm.xsp.rcp.actions;

import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;
import com.ibm.xsp.rcp.util.RcpUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

 /**
   * 
   * 
   * Navigation toolbar commands (home, back, forward, stop)
   * 
   */

public class XspToolbarActions implements IWorkbenchWindowActionDelegate,IActionDelegate2 {
    
    private IWorkbenchWindow window=null;
    private static final String ONEUI_HOME_ACTION_ID = "oneuitheme.com.ibm.xsp.rcp.actions.home";
    private static final String ONEUI_BACK_ACTION_ID = "oneuitheme.com.ibm.xsp.rcp.actions.back";
    private static final String ONEUI_FORWARD_ACTION_ID = "oneuitheme.com.ibm.xsp.rcp.actions.forward";
    private static final String ONEUI_STOP_ACTION_ID = "oneuitheme.com.ibm.xsp.rcp.actions.stop";
    private static final String HOME_ACTION_ID = "defaulttheme.com.ibm.xsp.rcp.actions.home";
    private static final String BACK_ACTION_ID = "defaulttheme.com.ibm.xsp.rcp.actions.back";
    private static final String FORWARD_ACTION_ID = "defaulttheme.com.ibm.xsp.rcp.actions.forward";
    private static final String STOP_ACTION_ID = "defaulttheme.com.ibm.xsp.rcp.actions.stop";
    /**
     * Set by init(IAction). Both init overloads call init() because the window and the action may
     * arrive in either order, and flipping needs both.
     */
    private IAction action=null;
    
    /**
     * The action has been activated. The action can be launched from a menu or a
     * toolbar.
     * 
     * @param action
     *            the action proxy
     */
    public void run(IAction action) {
        // focus on correct part
        IWorkbenchPart part=window.getPartService().getActivePart();
        if(!(part instanceof XspViewPart)){
        	return;
        }
        
        XspXulRunnerBrowser browser=((XspViewPart)part).getWebBrowser();
        if(browser==null) {
            return;
        }
        
        // nav buttons
        String id=action.getId();
        // Home goes through the view part rather than the browser.
        if(HOME_ACTION_ID.equals(id) ||ONEUI_HOME_ACTION_ID.equals(id)) {
            ((XspViewPart)part).home();
        } else if (BACK_ACTION_ID.equals(id) || ONEUI_BACK_ACTION_ID.equals(id)) {
            browser.back();
        } else if (FORWARD_ACTION_ID.equals(id) || ONEUI_FORWARD_ACTION_ID.equals(id)) {
            browser.forward();
        } else if (STOP_ACTION_ID.equals(id) || ONEUI_STOP_ACTION_ID.equals(id)) {
            browser.stop();
        }
        
    }
    
    /**
     * Selection in the workbench has changed. Update the back/forward action enablement
     */
    public void selectionChanged(IAction action, ISelection selection) {
    	// focus on correct part
    	IWorkbenchPart part=window.getPartService().getActivePart();
    	// Enablement is left unchanged when no XspViewPart or browser is active.
    	if(!(part instanceof XspViewPart)){
    		return;
    	}
    	
    	XspXulRunnerBrowser browser=((XspViewPart)part).getWebBrowser();
    	if(browser==null) {
    		return;
    	}
    	
    	String id=action.getId();
        // The history count includes the current page. A count of 1 means only the shown page
        // exists, so Back stays disabled.
        if((BACK_ACTION_ID.equals(id)) || ONEUI_BACK_ACTION_ID.equals(id)) {
        	// Check if you can go back
        	// Generally if we have more than one hit in the list of url's, indicates
        	// we have a valid url to go back to.
            action.setEnabled(browser.getBackListCount()>1);
        } else if (FORWARD_ACTION_ID.equals(id) || ONEUI_FORWARD_ACTION_ID.equals(id)) {
            action.setEnabled(browser.isForwardEnabled());
        }
    }
    
    public void dispose() {
    }
    
    /**
     * Initialize the action.
     */
    public void init(IWorkbenchWindow window)
    {
    	this.window=window;
    	init();
    }
    
    void init(){
    	if(window==null || action==null){
    		return;
    	}
    	
		// If the window is in a "right to left" orientation, flip the images
		// that represent forward and back
    	if((window.getShell().getStyle() & SWT.RIGHT_TO_LEFT)!=0) {
            String id=action.getId();
            if(BACK_ACTION_ID.equals(id) || FORWARD_ACTION_ID.equals(id) || ONEUI_BACK_ACTION_ID.equals(id) || ONEUI_FORWARD_ACTION_ID.equals(id)) {
            	
            	// This is deferred to the UI thread, and the images are read from the action when
            	// the runnable executes.
            	Display.getDefault().asyncExec(new Runnable() {
    				public synchronized void run() {
    	            	ImageDescriptor imageDesc;
    	    			ImageDescriptor imageDescDisabled;
    	            	if(BACK_ACTION_ID.equals(id) || ONEUI_BACK_ACTION_ID.equals(id)) {
    	                    // left arrows need to be flipped
    	                    if(flipped_back==null) {
    	                        flipped_back=RcpUtil.flip(action.getImageDescriptor());
    	                        flipped_disabled_back=RcpUtil.flip(action.getDisabledImageDescriptor());
    	                    }
    	                    imageDesc=flipped_back;
    	                    imageDescDisabled=flipped_disabled_back;
    			        } else  {
    	                    // right arrows need to be flipped
    	                    if(flipped_forward==null){
    	                        flipped_forward=RcpUtil.flip(action.getImageDescriptor());
    	                        flipped_disabled_forward=RcpUtil.flip(action.getDisabledImageDescriptor());
    	                    }
    	                    imageDesc=flipped_forward;
    	                    imageDescDisabled=flipped_disabled_forward;
    	                }
    	                action.setImageDescriptor(imageDesc);
    	                action.setDisabledImageDescriptor(imageDescDisabled);
    				}
    			});
    		}
    	}
    }
    /**
     * The cached flipped icon images.
     */
    private static ImageDescriptor flipped_back=null;
    private static ImageDescriptor flipped_disabled_back=null;
    private static ImageDescriptor flipped_forward=null;
    private static ImageDescriptor flipped_disabled_forward=null;

	public void init(IAction action) {
		this.action=action;
		init();
	}

	/**
	 * Event details are ignored, so this behaves exactly like run().
	 */
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

}
