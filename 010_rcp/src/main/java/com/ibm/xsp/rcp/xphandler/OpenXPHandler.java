package com.ibm.xsp.rcp.xphandler;

import com.ibm.rcp.ui.launcher.SwitcherParam;
import com.ibm.rcp.ui.launcher.SwitcherResult;
import com.ibm.rcp.ui.launcher.SwitcherService;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspBrowserWrapper;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.util.RcpUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class OpenXPHandler implements IpcListener, Runnable {

	private static final String NEW_WINDOW_CONTAINER_PERSPID = "com.ibm.rcp.platform.internal.launchInNewWindowpersonality";
	private static final String PERSPID_KEY = "com.ibm.rcp.platform.PersonalityId"; 
		
	private OpenXPRequest _request=null;
	
	public OpenXPHandler(){
		
	}
	
	public OpenXPHandler(OpenXPRequest request){
		_request=request;
	}
	
	/**
	 * This event is invoked if IPC signal from Domino.
	 */
	@Override
	public void handleEvent(IpcEvent event) {
		Object data = event.data;
		// only handle the open XPage event type
		if(event.type!=24){
			return;
		}
		if(data instanceof byte[]){
			byte[] xmlMsg=(byte[])data;
			try{
				_request=new OpenXPRequest(new ByteArrayInputStream(xmlMsg));
				_request.Parse();
				// The view is created on the UI thread through run(). syncExec blocks this IPC
				// thread until the view exists, so _request cannot be replaced while it is in use.
				Display.getDefault().syncExec(this);
			} catch(ParserException e) {
				if( RcpLogger.RCP.isErrorEnabled() ) {
					RcpLogger.RCP.errorp( this, "createXPagesView", e, " failed " , e.getMessage() ); //$NLS-CLSCOB1004-0$
				}
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void run() {
		createXPagesView(null, _request.getUrl(), _request.getTitle(), null, _request.getOpenInNewWindow(), _request.getCanOpenInDesigner());	
	}

	//if it is the Notes personality, this window should be a valid tab container.
	private static boolean isNotesWindow(IWorkbenchWindow win) {
		// The shell's personality id marks a window that can hold XPage tabs.
		return "com.ibm.rcp.platform.personality".equals(win.getShell().getData(PERSPID_KEY));
	}
	
	private static boolean isNewWindowContainer(IWorkbenchWindow win) {
		return NEW_WINDOW_CONTAINER_PERSPID.equals(win.getShell().getData(PERSPID_KEY));
	}
	
	//call me in UI thread
	public static void openXPageInNewWindow(XspBrowserWrapper oldBrowser) {
		createXPagesView(null, null, null, oldBrowser, true, false);
	}
	
	public static String showXPageBrowser(String url, XspBrowserWrapper oldBrowser) {
		return createXPagesView(null, url, oldBrowser.getDatabaseTitle(), oldBrowser, false, false);		
	}
	
	
	//call me in UI thread
	private static IWorkbenchWindow findProperParentWindow(){
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Prefers the active window when it can hold tabs. Otherwise it falls back to the first
		// Notes window, and a new-window container is accepted only if it is active.
		if(activeWindow != null && (isNotesWindow(activeWindow) || isNewWindowContainer(activeWindow))) return activeWindow;
		//Let's find a properly window!
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for(int i=0; i<windows.length; i++) {
			if(isNotesWindow(windows[i])) return windows[i];
		}
		return null;
	}
	
	/**
	 * Create a tab for a given url or caller's browser. If specify a browser, it will move the local browser to a new tab.
	 * 
	 * @param parentWin : the window you want to be a parent
	 * @param url : the url you want to show
	 * @param dbTitle : tab title for the caller's browser
	 * @param oldBrowser : caller's browser
	 * @param openInNewWindow : do we need to open this url in a new window? true: open it a new window.
	 * @return The perspective id
	 */
	private static String createXPagesView(IWorkbenchWindow parentWin, String url, String dbTitle, XspBrowserWrapper oldBrowser, boolean openInNewWindow, boolean canOpenInDesigner){
		String secondId = null;
		String tabTitle = null;
		String rootPerspId = null;
		Shell temporaryParent = null;
		if(url != null) {
			//look for an already open view showing this url
			XspViewPart viewPart = PerspectiveManager.getViewByUrl(url);
			if(viewPart != null) {
				if(openInNewWindow) {
					// Moves the browser of the already-open view into a new window rather than
					// loading the url a second time.
					return createXPagesView(parentWin, null, dbTitle, viewPart.getBrowserWrapper(), true, canOpenInDesigner);
				} 
				//if found, use it directly
				IWorkbenchWindow window = viewPart.getSite().getWorkbenchWindow();
				if(window!=null){
					Shell parentShell=window.getShell();
					// Restores a minimized shell first, so the existing tab is visible once its
					// perspective is shown.
					if(null!=parentShell && parentShell.getMinimized()){
						parentShell.setMinimized(false);
						parentShell.setActive();
						parentShell.forceFocus();
					}
				}
				try {
					IPerspectiveDescriptor perspectiveDescription = RcpUtil.findPerspective(viewPart.getSite().getPage(), viewPart.getId());
					window.getWorkbench().showPerspective( perspectiveDescription.getId(),window);
				} catch (WorkbenchException e) {
					e.printStackTrace();
				}
				return viewPart.getId();
			}
			// A tab saved from the previous session but not yet opened keeps its secondary id, so
			// the url reopens in that same slot.
			String secondIdFromLazyTab = PerspectiveManager.getLazyTabSecondIdByUrl(url);
			if(secondIdFromLazyTab != null) {
				if(openInNewWindow) {
					//close the lazy tab and reopen the url in a new window
					PerspectiveManager.closeLazyTab(secondIdFromLazyTab);
					return createXPagesView(parentWin, url, dbTitle, null, true, canOpenInDesigner);
				}
				secondId = secondIdFromLazyTab; 
			}
			String nsfName = RcpUtil.extractNSFNameFromUrl(url);
			if(nsfName == null) {
				//create a fake NSF name
				nsfName = "NOXPAGE";
			}
			if(null==secondId){
				secondId = PerspectiveManager.allocateSecondId(nsfName);
			}				
			tabTitle = dbTitle;
			rootPerspId = RcpUtil.composePerspectiveId(XspViewPart.VIEWID, RcpUtil.cleanNSFName(nsfName));
		}else if(oldBrowser != null){
			XspViewPart viewPart = oldBrowser.getViewPart();
			secondId = viewPart.getViewSite().getSecondaryId();
			// The browser is parked on a hidden shell while its old perspective closes, so the
			// browser is not disposed along with it. The shell is closed once the switcher has
			// re-hosted the browser.
			temporaryParent = new Shell(23);
			oldBrowser = viewPart.getBrowserWrapper();
			oldBrowser.setParent(null, temporaryParent);
			tabTitle = viewPart.getTitle();
			RcpUtil.closePerspective(viewPart.getSite().getPage(), viewPart.getId());
		}
		
		if(null==parentWin){
			parentWin = findProperParentWindow();
		}
		// Returns null when no window can host the tab, and nothing is opened.
		if(parentWin == null) return null;
		
		try {
			SwitcherService service = RcpPlugin.getDefault().getSwitcherService();
			SwitcherParam switcherParam = new SwitcherParam( parentWin );
			switcherParam.setViewId(XspViewPart.VIEWID);
			switcherParam.setSecondaryId( secondId ); 
			switcherParam.setTitle(tabTitle);
			switcherParam.setPersonalityId(NEW_WINDOW_CONTAINER_PERSPID);
			// Mode 3 opens a new window and mode 0 uses the parent window.
			switcherParam.setMode(openInNewWindow ? 3 : 0);
			HashMap<String,Object> arguments=new HashMap<String,Object>();
			// The view receives either the live browser to adopt or the url to load, never both.
			if(oldBrowser != null) {
				arguments.put("browser", oldBrowser);
			} else {
				arguments.put("url", url);
			}
			if(dbTitle!=null){
				arguments.put("dbtitle",dbTitle);
			}
			arguments.put("canopenindesigner", canOpenInDesigner);
			switcherParam.setPerspectiveId(rootPerspId);
			switcherParam.setInput(arguments);
			SwitcherResult switcherResult = service.show(switcherParam);
			if(temporaryParent != null) {
				temporaryParent.close();
			}
			return switcherResult.getPerspective().getId();
		} catch (PartInitException e) {
			return null;
		}
	}
	
}
