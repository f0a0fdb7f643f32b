/*
 * Sends a replicate command for the database shown in an XspViewPart to an IPC dispatcher service
 * found in the OSGi registry. The service is looked up once, when the action is built. If none was
 * available then, each run builds the request but posts nothing.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.common.requests.ExecuteCommandRequest;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;

import org.eclipse.jface.action.Action;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class XspReplicateAction extends Action {

    public static final String REPLICATE_ID = "com.ibm.xsp.rcp.commands.replicate";
    private static final int REPLICATE_CMD_ID = 1610744009;
    private XspViewPart _xspViewPart = null;
    private IDispatcherService _notesDispatcherService;

    public XspReplicateAction(XspViewPart part) {
        _xspViewPart = part;
        // get the IPC dispatcher service
        RcpPlugin.getDefault();
        BundleContext ctx = RcpPlugin.getBundleContext();
        ServiceReference servRef = ctx.getServiceReference(IDispatcherService.class.getName());
        // With no registered service the reference is null, so the field stays null and run never
        // posts.
        if (servRef != null) {
            _notesDispatcherService = (IDispatcherService)ctx.getService(servRef);
        }
    }

    @Override
    public void run() {
        ExecuteCommandRequest request = new ExecuteCommandRequest(REPLICATE_CMD_ID);
        // The empty-string append turns a null NSF name into the text "null".
        request.addParameter("xspnsf", _xspViewPart.getBrowserWrapper().getNSFName()+"");
        if (_notesDispatcherService != null) {
            _notesDispatcherService.postMessage(request.toXmlString());
        }
    }
}
