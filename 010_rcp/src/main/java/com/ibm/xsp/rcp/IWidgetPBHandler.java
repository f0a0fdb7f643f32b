/*
 * Routes property broker property-change events to XSP views. When a command's trigger is a
 * PropertyChangeEvent that carries a wire, execute queues a task on the SWT UI thread. That task
 * finds the wire's target view and, if it is an XspViewPart, calls executeAction with the action's
 * name and the property's value. The handler keeps no state, and its listener methods do nothing.
 */
package com.ibm.xsp.rcp;

import com.ibm.rcp.propertybroker.event.PropertyChangeEvent;
import com.ibm.rcp.propertybroker.property.PropertyValue;
import com.ibm.rcp.propertybroker.swt.SWTHelper;
import com.ibm.rcp.propertybroker.wire.Wire;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;

/**
 * Swt property broker handler.
 *
 */
public class IWidgetPBHandler implements IHandler {

        /**
         * Shared instance; the handler holds no fields, so one instance can serve every event.
         */
        public static IWidgetPBHandler INSTANCE = new IWidgetPBHandler();
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.IHandler#addHandlerListener(org.eclipse.core.commands.IHandlerListener)
         */
        public void addHandlerListener(IHandlerListener handlerListener) {
        }
        
        /**
         * @see org.eclipse.core.commands.IHandler#dispose()
         */
        public void dispose() {
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
         */
        public Object execute(ExecutionEvent event) throws ExecutionException {
            // Any other kind of trigger is ignored and execute just returns null.
            if (event.getTrigger() instanceof PropertyChangeEvent) {
                    Display display = Display.getDefault();
                    final PropertyChangeEvent pce = (PropertyChangeEvent) event.getTrigger(); 
                    // The wire names the target view; an event without one has nowhere to go and
                    // is dropped.
                    final Wire wire = pce.getWireDefinition();
                    if (wire != null) {
                            // The lookup and action run later on the UI thread, since they touch
                            // SWT views; execute returns before the action has run.
                            display.asyncExec(new Runnable() {
                                    public void run() {
                                            // Views that are missing or not XspViewPart are
                                            // skipped without notice.
                                            IViewPart ip = SWTHelper.locateView(wire.getTargetEntityId());
                                            if (ip instanceof XspViewPart) {
                                                    String actionName = pce.getActionDefinition().getName();
                                                    Object actionValue = null;
                                                    PropertyValue pv = pce.getPropertyValue();
                                                    // A missing PropertyValue, or one holding null,
                                                    // gives executeAction a null value.
                                                    if (pv != null && pv.getValue() != null) {
                                                            actionValue = pv.getValue();
                                                    }
                                                    ((XspViewPart)ip).executeAction(actionName, actionValue);
                                            }
                                    }
                            });
                    }
            }
            // Always null, so callers never see the action's result.
            return null;
        }
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.IHandler#isEnabled()
         */
        public boolean isEnabled() {
                // Always enabled; nothing here ever changes that, which is why the listener
                // methods can be empty.
                return true;
        }
    
        /**
         * @see org.eclipse.core.commands.IHandler#isHandled()
         */
        public boolean isHandled() {
                // Always handled, so the command framework can send every trigger here.
                return true;
        }
        
        /**
         * (non-Javadoc)
         * @see org.eclipse.core.commands.IHandler#removeHandlerListener(org.eclipse.core.commands.IHandlerListener)
         */
        public void removeHandlerListener(IHandlerListener handlerListener) {
        }
}
