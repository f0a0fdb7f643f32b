/*
 * Builds a menu item whose action sends a load-design command for a named database to an IPC
 * dispatcher service. getItem creates the action and wraps it in this item. The constructor stores
 * the looked-up service in a static field, so all instances share it, and each construction that
 * finds the service overwrites it. When the action runs, the database name comes from data stored
 * on the parent menu under the key xspnsf, not from the view part.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.common.requests.ExecuteCommandRequest;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * When selected, it opens the current page in Notes/Designer.
 *  
 *
 */
public class XspOpenInDesignerActionItem extends ActionContributionItem {
	/**
	 * Set by the constructor; the action built in getItem does not read it.
	 */
	XspViewPart _xspViewpart = null;
	private static final int LOAD_DESIGN_CMD_ID = 1610744010;

	private static IDispatcherService _notesDispatcherService;

	public static final String OPEN_IN_DESIGNER_MENU ="com.ibm.xsp.rcp.openInDesigner";
	public static final String XSP_NSF_NAME = "xspnsf";

	public XspOpenInDesignerActionItem(XspViewPart viewpart, Action action) {
		super(action);
		// get the IPC dispatcher service
		RcpPlugin.getDefault();
		BundleContext ctx = RcpPlugin.getBundleContext();

		ServiceReference servRef = ctx.getServiceReference(IDispatcherService.class.getName());
		if (servRef != null) {
			// This is static, so a lookup that finds no service keeps whatever an earlier instance
			// stored.
			_notesDispatcherService = (IDispatcherService)ctx.getService(servRef);
		}
		_xspViewpart = viewpart;
	}
	
	public static IContributionItem getItem(XspViewPart viewpart) {
	    Action a=new Action() {
	        @Override
	        public void runWithEvent(Event event) {
	            // Only clicks that come from a MenuItem go further; events from any other widget
	            // are ignored.
	            Widget item=event.widget;
	            if(!(item instanceof MenuItem)){
	                return;
	            }
	            MenuItem menuItem=(MenuItem)item;
	            Menu menu=menuItem.getParent();

	            // Whoever fills the menu must set this key beforehand; if the value is missing or
	            // not a String, no command is sent.
	            Object xsp=menu.getData(XSP_NSF_NAME);
	            if(xsp instanceof String) {
	                ExecuteCommandRequest req = new ExecuteCommandRequest(LOAD_DESIGN_CMD_ID);
	                req.addParameter(XSP_NSF_NAME,((String)xsp)+"");
	                if (_notesDispatcherService != null) {
	                    _notesDispatcherService.postMessage(req.toXmlString());
	                }
	            }
	        }
        };
        a.setId(XspOpenInDesignerActionItem.OPEN_IN_DESIGNER_MENU);
        // The label text is read from the plugin's resource bundle under this key.
        a.setText(RcpPlugin.getResourceString("str.action.openindesigner"));
        return new XspOpenInDesignerActionItem(viewpart,a);
	}
}
