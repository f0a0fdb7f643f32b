/*
 * Moves keyboard focus to the navigation toolbar when the active workbench part is an XspViewPart,
 * and does nothing otherwise. Which of two toolbar contribution ids is searched depends on a theme
 * flag computed once, when the class loads, so it stays fixed for the rest of the process.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.rcp.XspViewPart;
import com.ibm.xsp.rcp.util.RcpUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToolbarAccessibleHandler extends AbstractHandler {
	
	//Check if the RCP running is in the ONEUI Theme.
	private static String themeID = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getId();
	/**
	 * This is computed in a static initializer, so a theme change after the class has loaded does
	 * not change which toolbar id execute searches for.
	 */
	private static boolean socialTheme = StringUtil.equals("com.ibm.oneui.theme", themeID);
	
	
	public ToolbarAccessibleHandler() {
		super();
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked variant throws ExecutionException instead of returning null when the event
		// carries no active window.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
		//Do nothing if not running against an XspViewPart
		IWorkbenchPart part=window.getActivePage().getActivePart();
		if(!(part instanceof XspViewPart)){
			return null;
		}
	    
	    Control navigationToolBar = null;
	    if(socialTheme)
	    {
	 	   navigationToolBar=RcpUtil.findToolBarControl(window,"oneuitheme.com.ibm.xsp.rcp.NavigationActions");
	    }else{
	    	navigationToolBar=RcpUtil.findToolBarControl(window,"defaulttheme.com.ibm.xsp.rcp.NavigationActions");
	    }
	    // When no toolbar with the chosen id is found, focus is left where it was; execute returns
	    // null in every case.
	    if(navigationToolBar != null){    	
	    	navigationToolBar.forceFocus();
	    }
	    
	    return null;
	}
}
