/*
 * Pulldown toolbar action that prints, or opens page setup for, the browser of whichever
 * XspViewPart is active when a command runs. The button itself prints. getMenu builds a two-item
 * dropdown once and caches it until dispose. The button and both menu items all reach the browser
 * through getViewPart, which needs the window stored by init. They do nothing when the active part
 * is not an XspViewPart or has no browser.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.ResourceHandler;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;

/**
 * Print toolbar button action from the app-development perspective.
 * Supports a dropdown with:
 * - page setup
 * - print
 * 
 *
 */
public class XspToolbarPrintAction implements IWorkbenchWindowPulldownDelegate {
    private IWorkbenchWindow window=null;

    public void run(IAction action) {
        if(getWebBrowser()!=null)
    		getWebBrowser().print();
    }
    
    public void selectionChanged(IAction action, ISelection selection) {
    }

	/**
	 * Created lazily by getMenu and owned here. dispose releases it and sets the field to null, so
	 * the next getMenu call builds a new menu.
	 */
	Menu menu = null;
	public void dispose() {
		if(menu!=null) {
			menu.dispose();
			menu=null;
		}
	}

	/**
     * Initialize the action.
     */
    public void init(IWorkbenchWindow window)
    {
    	this.window=window;
    }

	/**
	 * Once a menu is cached, the parent passed on later calls is ignored.
	 */
	public Menu getMenu(Control parent) {
		if(menu!=null) {
			// previously created and cached
			return menu;
		}
		
		menu=new Menu(parent);
		
		// page setup
		Action clearData=new Action(ResourceHandler.getString("XspViewPart.PageSetup")) {
			@Override
			public void run() {
				// page setup
				if(getWebBrowser()!=null)
		    		getWebBrowser().showPageSetupDialog();
			}
		};
		ActionContributionItem item=new ActionContributionItem(clearData);
		// Index -1 appends the item, so page setup comes first and print second.
		item.fill(menu,-1);
		
		// print action
		item= new ActionContributionItem(new Action(RcpPlugin.getResourceString("str.print.text")) {
			@Override
			public void run() {
				// Calls the outer run, so the menu's print entry and the toolbar button share the
				// same browser lookup and null check.
				XspToolbarPrintAction.this.run(this);
			}
		});
		item.fill(menu,-1);
		
		return menu;
	}

    XspViewPart getViewPart(){
        // focus on correct part
        IWorkbenchPart part=window.getPartService().getActivePart();
        if(!(part instanceof XspViewPart)){
        	return null;
        }
        
        return (XspViewPart)part;
    }

    XspXulRunnerBrowser getWebBrowser(){
    	XspViewPart part=getViewPart();
    	// Null when the active part is not an XspViewPart or when that part has no browser.
    	return part==null?null:part.getWebBrowser();
    }
}
