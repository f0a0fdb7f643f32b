/*
 * Drives a browser refresh toolbar button and its drop-down menu, acting on the web browser of the
 * active workbench part when that part is an XspViewPart. The workbench calls init first to store
 * the window that getWebBrowser later reads. run refreshes that browser, and selectionChanged
 * enables clear-history according to needFlushCache. Each getMenu call builds a fresh menu holding
 * the clear and refresh items. When used as a command handler, execute instead flushes the cache
 * of a browser taken from the triggering SWT event's widget, and dispose releases whichever menus
 * were built.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * This class is used to handle the display of the toolbar refresh button for
 * RCP applications.
 */
public class XspToolbarRefreshAction extends AbstractHandler implements IWorkbenchWindowPulldownDelegate2 {

	/**
	 * Set by init and dereferenced in getWebBrowser, so init must run before run, selectionChanged
	 * or the clear action can fire.
	 */
	private IWorkbenchWindow window;
	/**
	 * Created on the first menu build and then reused by both menus; its run calls back into
	 * run(IAction), so the menu item refreshes the same browser as the button.
	 */
	private IAction refreshAction = null;
	private IAction clearAction;
	private Menu pullDownMenu = null;
	private Menu childMenu = null;

	public XspToolbarRefreshAction() {
		super();
		// Built once per instance and shared by both menus, so the enabled state set in
		// selectionChanged carries over to whichever menu shows it next.
		clearAction = new Action(RcpPlugin.getResourceString("str.commands.clear.history")) {
			@Override
			public void run() {
				XspXulRunnerBrowser webBrowser = getWebBrowser();
				if (webBrowser != null) {
					webBrowser.flushCache();
				}
			}
		};
		clearAction.setActionDefinitionId("com.ibm.xsp.rcp.commands.clearHistory");
	}

	private void initSubItems(Menu menu) {
		// Index -1 appends, so clear-history is always listed before refresh.
		new ActionContributionItem(clearAction).fill(menu, -1);

		if (refreshAction == null) {
			refreshAction = new Action(RcpPlugin.getResourceString("str.refresh.text")) { //$NON-NLS-1$
				@Override
				public void run() {
					// The qualified this calls the outer run(IAction) rather than the anonymous
					// Action's own run.
					XspToolbarRefreshAction.this.run(this);
				}
			};
		}
		new ActionContributionItem(refreshAction).fill(menu, -1);
	}

	@Override
	public void run(IAction action) {
		XspXulRunnerBrowser webBrowser = null;
		webBrowser = getWebBrowser();
		if (webBrowser != null) {
			webBrowser.refresh();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		XspXulRunnerBrowser webBrowser = null;
		webBrowser = getWebBrowser();
		if (webBrowser != null) {
			// When no XspViewPart is active, the enabled state is left as it was last set.
			clearAction.setEnabled(webBrowser.needFlushCache());
		}
	}

	@Override
	public void dispose() {
		if (pullDownMenu != null) {
			pullDownMenu.dispose();
			pullDownMenu = null;
		}
		if (childMenu != null) {
			childMenu.dispose();
			childMenu = null;
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public Menu getMenu(Control parent) {
		// Each call rebuilds the menu; disposing the previous one keeps at most one live pull-down
		// menu, which dispose later releases.
		if (pullDownMenu != null) {
			pullDownMenu.dispose();
		}
		pullDownMenu = new Menu(parent);
		initSubItems(pullDownMenu);
		return pullDownMenu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		// Same rebuild pattern as the pull-down menu, kept in a separate field so the two menus
		// never dispose each other.
		if (childMenu != null) {
			childMenu.dispose();
		}
		childMenu = new Menu(parent);
		initSubItems(childMenu);
		return childMenu;
	}

	XspXulRunnerBrowser getWebBrowser() {
		// Any other active part, including none at all, fails the instanceof test and yields null,
		// which every caller checks.
		IWorkbenchPart part = window.getPartService().getActivePart();
		XspXulRunnerBrowser web = null;
		if (part instanceof XspViewPart) {
			return ((XspViewPart) part).getWebBrowser();
		}
		return web;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Only an SWT Event whose widget is the browser itself leads to a flush; any other trigger
		// or widget leaves browser null, and the command does nothing and returns null.
		Object src = event.getTrigger();
		XspXulRunnerBrowser browser = null;
		if (src instanceof Event) {
			Event ev = (Event) src;
			Object o = ev.widget;
			if (o instanceof XspXulRunnerBrowser) {
				browser = (XspXulRunnerBrowser) o;
			}
		}
		if (browser != null) {
			browser.flushCache();
		}
		return null;
	}
}
