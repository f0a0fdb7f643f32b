/*
 * Adds "open in new window" and "open in designer" entries to perspective tab context menus
 * through one shared listener. addMenuManager and removeMenuManager keep a static table that maps
 * each menu manager to its workbench window. menuAboutToShow acts only on registered managers
 * whose SWT menu carries PERSPECTIVE_ID data. It looks up that perspective's XspViewPart, installs
 * a global handler that opens the page in a new window, and then inserts, shows or hides the
 * designer item. menuAboutToHide takes the designer item out of the switcher action bars' menu
 * manager again, so the next show finds no item and inserts a fresh one when needed.
 */
package com.ibm.xsp.rcp.listeners;

import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.actions.XspOpenInDesignerActionItem;
import com.ibm.xsp.rcp.xphandler.OpenXPHandler;
import com.ibm.xsp.rcp.xphandler.PerspectiveManager;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchWindow;

public class XspTabMenuListener implements IMenuListener2 {

	/**
	 * Created on the first getInstance call and shared by every registered manager, so adding and
	 * removing always use the same listener object.
	 */
	private static XspTabMenuListener s_menuListener;

	/**
	 * Keys are menu managers and values are their workbench windows; a raw Hashtable, so lookups
	 * rely on the managers' equals.
	 */
	private static final Hashtable s_menuManagers = new Hashtable(2);

	private static final String PERSPECTIVE_ID = "PERSPECTIVE_ID";

	public static IMenuListener getInstance() {
		if (s_menuListener == null) {
			s_menuListener = new XspTabMenuListener();
		}
		return s_menuListener;
	}

	public static void addMenuManager(IMenuManager menuManager,
			IWorkbenchWindow window) {
		// A manager that is already registered is skipped, so the listener is never added to it
		// twice.
		if (!s_menuManagers.containsKey(menuManager)) {
			menuManager.addMenuListener(getInstance());
			s_menuManagers.put(menuManager, window);
		}
	}

	/**
	 * Scans the table and stops at the first manager whose window matches, so each call removes at
	 * most one manager even if several share the window.
	 */
	public static void removeMenuManager(IWorkbenchWindow window) {
		Enumeration e = s_menuManagers.keys();
		IMenuManager menuMgrFound = null;
		while (e.hasMoreElements()) {
			IMenuManager menuMgr = (IMenuManager) e.nextElement();
			IWorkbenchWindow menuWin = (IWorkbenchWindow) s_menuManagers
					.get(menuMgr);
			if (window.equals(menuWin)) {
				menuMgrFound = menuMgr;
				break;
			}
		}
		if (menuMgrFound != null) {
			menuMgrFound.removeMenuListener(getInstance());
			s_menuManagers.remove(menuMgrFound);
		}
	}

	public void menuAboutToShow(IMenuManager manager) {
		// Managers that were not registered through addMenuManager are ignored.
		if (!s_menuManagers.containsKey(manager)) {
			return;
		}

		Menu menu = ((MenuManager) manager).getMenu();
		if (menu == null)
			return;

		// Menus without this data key are not perspective tabs and are left unchanged.
		Object perspIdObj = menu.getData(PERSPECTIVE_ID);
		if (perspIdObj == null)
			return;
		String fullPerspId = (String) perspIdObj;
		final XspViewPart viewpart = PerspectiveManager.getView(fullPerspId);
		Object isGroupTabObj = menu.getData("IS_GROUPTAB");
		// The value is parsed from its string form: "true" in any letter case gives true, and
		// anything else or no value gives false. Grouped tabs get no new-window action.
		boolean isGrouped = isGroupTabObj == null ? false : Boolean.valueOf(isGroupTabObj.toString()).booleanValue();
		if (viewpart != null && !isGrouped) {
			Action xspOpenInNewWindowAction = new Action() {
				public void run() {
					OpenXPHandler.openXPageInNewWindow(viewpart.getBrowserWrapper());
				}
			};
			
			// set global action to show contribution item in menu manager
			IActionBars actionBars = RcpPlugin.getDefault().getSwitcherService()
					.getActionBars(RcpPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow(),
							menu.getData(PERSPECTIVE_ID).toString());
			
			// Returning here also skips the designer-item handling below.
			if (actionBars == null)
				return;

			// The handler registered under "openInNewWindow" backs the contribution item found
			// next; updateActionBars pushes it out before the lookup.
			actionBars.setGlobalActionHandler("openInNewWindow", xspOpenInNewWindowAction);
			actionBars.updateActionBars();
			
			IContributionItem contrItem = manager.find("openInNewWindow");
			
			contrItem.setVisible(true);
			((ActionContributionItem)contrItem).getAction().setEnabled(true);
		}

		IContributionItem openInDesignerItem = manager.find("com.ibm.xsp.rcp.openInDesigner");

		IActionBars actionBars = RcpPlugin.getDefault().getSwitcherService()
		.getActionBars(RcpPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow(),
				menu.getData(PERSPECTIVE_ID).toString());

		if (actionBars == null)
			return;
		
		IMenuManager menuMgr = actionBars.getMenuManager();

		boolean visible = false;
		// Without a view part, visible stays false, so an existing designer item is hidden and
		// disabled; with one, the NSF name is also stored on the menu under "xspnsf".
		if(viewpart != null) {
			visible = viewpart.getBrowserWrapper().canOpenInDesigner();
			menu.setData("xspnsf", viewpart.getBrowserWrapper().getNSFName());
		}
		// The item is created only when missing and needed, and is placed after the
		// "openInNewWindow" entry in the action bars' menu manager.
		if (openInDesignerItem == null && visible) {
			openInDesignerItem = XspOpenInDesignerActionItem.getItem(viewpart);
			menuMgr.insertAfter("openInNewWindow", openInDesignerItem);
		}

		if(openInDesignerItem!=null) {
			openInDesignerItem.setVisible(visible);
			((ActionContributionItem)openInDesignerItem).getAction().setEnabled(visible);

			// update(true) rebuilds the SWT items, so the new visibility and enabled state show in
			// the menu that is opening.
			manager.update(true);
		}
	}

	public void menuAboutToHide(IMenuManager manager) {
		Menu menu = ((MenuManager) manager).getMenu();
		// Unlike menuAboutToShow, this method does not check the registration table.
		if (menu == null || menu.getData(PERSPECTIVE_ID) == null)
			return;
		
		IContributionItem openInDesignerItem = manager.find("com.ibm.xsp.rcp.openInDesigner");
		
		IActionBars actionBars = RcpPlugin.getDefault().getSwitcherService()
		.getActionBars(RcpPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow(),
				menu.getData(PERSPECTIVE_ID).toString());

		if (actionBars == null)
			return;

		IMenuManager menuMgr = actionBars.getMenuManager();

		// Removing the item on hide means the next show inserts it again only if the view can open
		// in the designer.
		if (openInDesignerItem != null) {
			menuMgr.remove(openInDesignerItem);
		}
	}
}
