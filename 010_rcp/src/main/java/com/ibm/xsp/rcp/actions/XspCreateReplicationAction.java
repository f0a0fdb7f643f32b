/*
 * Asks an IPC dispatcher service, found in the OSGi registry, to create a replica of the database
 * shown in an XspViewPart. The service is looked up once, in the constructor, and reused by every
 * run. If no service was registered at that moment, run still builds the request but sends
 * nothing.
 */
package com.ibm.xsp.rcp.actions;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.common.requests.ExecuteCommandRequest;
import com.ibm.xsp.rcp.RcpPlugin;
import com.ibm.xsp.rcp.XspViewPart;

import org.eclipse.jface.action.Action;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class XspCreateReplicationAction extends Action {

	// Support for replication for XPages
    public static final String CREATE_REPLICA_ID = "com.ibm.xsp.rcp.commands.createReplica";
    private static final int CREATE_REPLICA_CMD_ID = 1610744008;
    private IDispatcherService _notesDispatcherService;

    private XspViewPart _xspViewPart = null;

    public XspCreateReplicationAction(XspViewPart part) {
        _xspViewPart = part;

        // get the IPC dispatcher service
        RcpPlugin.getDefault();
        BundleContext ctx = RcpPlugin.getBundleContext();
        // This is null when no dispatcher service is registered, and the field then stays null for
        // the life of the action.
        ServiceReference servRef = ctx.getServiceReference(IDispatcherService.class.getName());
        if (servRef != null) {
            _notesDispatcherService = (IDispatcherService)ctx.getService(servRef);
        }
    }

    @Override
    public void run() {
        ExecuteCommandRequest request = new ExecuteCommandRequest(CREATE_REPLICA_CMD_ID);
        // Appending an empty string turns a null NSF name into the text "null" rather than
        // throwing.
        request.addParameter("xspnsf", _xspViewPart.getBrowserWrapper().getNSFName()+"");
        if (_notesDispatcherService != null) {
            _notesDispatcherService.postMessage(request.toXmlString());
        }
    }

}
