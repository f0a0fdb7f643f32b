/*
 * Action delegate for the view-source and browser-config buttons, acting on the browser of the
 * active XspViewPart. init must run first, because it stores the window that run uses to find the
 * active part. run chooses its behaviour by action id and accepts two ids for each button.
 * selectionChanged can switch the view-source button's enablement from a selected XspInformation.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.xsp.rcp.XspInformation;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Development (view source, show config) toolbar button actions from the
 * app-development perspective.
 * 
 *
 */
public class XspDevelopmentActions implements IWorkbenchWindowActionDelegate {
    private IWorkbenchWindow window=null;
    
    public void run(IAction action) {
        // focus on correct part
        IWorkbenchPart part=window.getPartService().getActivePart();
        if(!(part instanceof XspViewPart)){
            return;
        }
        
        // If the part has no browser yet, the call ends without any effect.
        XspXulRunnerBrowser browser=((XspViewPart)part).getWebBrowser();
        if(browser==null) {
            return;
        }
        
        // Ids other than the four constants below match neither branch, so nothing happens. For
        // view-source with a current URL U, the browser loads "view-source:" followed by U.
        String id=action.getId();
        if(viewSourceAction.equals(id) || oneUIviewSourceAction.equals(id)) {
            // view-source
            // will only work if the new "view-source" protocol has been loaded
            // in the browsers xulrunner profile directory
            browser.setUrl("view-source:"+browser.getUrl());
        } else if (showConfigAction.equals(id)|| oneuiShowConfigAction.equals(id)) {
            // show the browser configuration page
            browser.setUrl("about:config");
        }
    }
    
    private static final String viewSourceAction = "defaulttheme.com.ibm.xsp.rcp.actions.viewsource";
    private static final String oneUIviewSourceAction = "oneuitheme.com.ibm.xsp.rcp.actions.viewsource";
    private static final String showConfigAction = "defaultheme.com.ibm.xsp.rcp.actions.showconfig";
    private static final String oneuiShowConfigAction = "oneuitheme.com.ibm.xsp.rcp.actions.showconfig";

    public void selectionChanged(IAction action, ISelection selection) {
        String id=action.getId();
        // Only this one view-source id is tested here; other ids and non-structured selections
        // leave enablement as it was.
        if(viewSourceAction.equals(id) && (selection instanceof IStructuredSelection)){
            IStructuredSelection s=(IStructuredSelection)selection;
            Object o=s.getFirstElement();
            if(o instanceof XspInformation) {
                XspInformation info=(XspInformation)o;
                // The button is enabled exactly when the first selected element has a URL. An
                // empty selection yields a null first element, fails the instanceof test and
                // changes nothing.
                action.setEnabled(info.getUrl()!=null);
            }
        }
    }

    /**
     * Nothing needs releasing; the delegate holds only the window reference set by init.
     */
    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.window=window;
    }

}
