/*
 * Saves the contents of an XspBrowserWrapper while showing progress through the workbench progress
 * service. run returns at once when the wrapper reports no unsaved changes. Otherwise it queues
 * the work onto the display thread, which performs the save and shows an error dialog on failure.
 * The save therefore happens after run has returned, not inside it.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.ResourceHandler;
import com.ibm.xsp.rcp.XspBrowserWrapper;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.IProgressService;

public class XspSaveAction extends Action {    
    private XspBrowserWrapper _xspViewPart = null;

    public XspSaveAction(XspBrowserWrapper part) {
        // The instanceof test is false only when the argument is null, and in that case the field
        // stays null.
        if ((part instanceof XspBrowserWrapper)) {
            _xspViewPart = part;
        }
    }

    @Override
    public void run() {
        // Only a wrapper that reports no unsaved changes returns early here; every other case
        // queues the save.
        if (_xspViewPart != null && _xspViewPart.isDirty()==false) return;

        // call this from the UI thread
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // Looked up when the queued work runs, so this is the window active at that
                // moment, not when run was called.
                IWorkbenchWindow workbenchWindow = RcpPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
                IProgressService progressService = workbenchWindow.getWorkbench().getProgressService();
                try {
                    // With fork false the save runs on the UI thread itself; with cancelable true
                    // the user can ask to cancel through the monitor handed to doFileSave.
                    progressService.run(false, true, new IRunnableWithProgress() {
                        public void run(final IProgressMonitor monitor) 
                                throws InvocationTargetException, InterruptedException {
                        	_xspViewPart.doFileSave(monitor);
                        }
                    });
                } catch (InvocationTargetException e) {
                    if (RcpLogger.RCP.isTraceDebugEnabled()){
    					String debugMsg = "";
    					RcpLogger.RCP.traceDebugp(this, "run", e, debugMsg, new Object[0]);
    				}
                    // Prefers the wrapped cause so the dialog shows the save's own error instead
                    // of the InvocationTargetException.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    MessageDialog.openError(workbenchWindow.getShell(), ResourceHandler.getString("XspSaveAction.Save"), //$NON-NLS-1$
                            StringUtil.format(ResourceHandler.getString("XspSaveAction.Thedocumentcouldnotbesaved"), cause.toString())); //$NON-NLS-1$
				} catch (InterruptedException e) {
                    // A cancelled save is only traced when debug tracing is on; no dialog is
                    // shown.
                    if (RcpLogger.RCP.isTraceDebugEnabled()){
    					String debugMsg = "";
    					RcpLogger.RCP.traceDebugp(this, "run", e, debugMsg, new Object[0]);
    				}
				}
            }
        });
    }
}
