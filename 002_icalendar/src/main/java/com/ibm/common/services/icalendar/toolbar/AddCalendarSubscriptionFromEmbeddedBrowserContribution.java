/*
 * Contribution item that shows the embedded-browser subscribe action in toolbars, menus or a
 * composite by wrapping an inner SActionContributionItem around one lazily created action. The
 * extension registry first calls setInitializationData, which records the ids and creates the
 * inner item. Each fill variant that builds a widget records the active window, initializes the
 * action delegate, registers a selection listener the first time and pushes the current selection,
 * then lets the inner item create the widget. Later selection changes reach the action through the
 * listener, which updates its enablement. Most other contribution-item methods forward to the
 * inner item, and dispose unregisters the listener.
 */
package com.ibm.common.services.icalendar.toolbar;

import com.ibm.common.services.icalendar.Activator;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.swt.swidgets.SCoolBar;
import com.ibm.rcp.swt.swidgets.SMenu;
import com.ibm.rcp.swt.swidgets.SToolBar;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class AddCalendarSubscriptionFromEmbeddedBrowserContribution extends
        SActionContributionItem implements IExecutableExtension
{
	private static final String _PLUGIN_ID = "com.ibm.common.services.icalendar";
    // Variables
	private static final ImageDescriptor _ENABLED_ICON = 
			  AbstractUIPlugin.imageDescriptorFromPlugin(_PLUGIN_ID, "icons/subscribe_calendar_16px_n.png");
	private static final ImageDescriptor _DISABLED_ICON = 
			  AbstractUIPlugin.imageDescriptorFromPlugin(_PLUGIN_ID, "icons/subscribe_calendar_16px_d.png");
    
    // Members
    private String _id;
    private String _controlSetId;
    private IAction _action;
    private SActionContributionItem _actionContributionItem;
	private IWorkbenchWindow _window;
    private ISelectionService _selectionService;

    //Used to detect selection changes and propagate them to the action delegate
    private ISelectionListener _selectionListener = new INullSelectionListener()
    {
            public void selectionChanged(IWorkbenchPart part, ISelection sel)
            {
            	AddCalendarSubscriptionFromEmbeddedBrowserContribution.this.selectionChanged(part, sel);
            }
    };
    
 	/**
     * Creates the proxy action.
     * 
     * @return IAction the proxy action
     */
    public IAction createAction()
    {
        // Its constructor runs with no selection, so the action starts disabled until the first
        // selection event.
        final IAction action = new AddCalendarSubscriptionFromEmbeddedBrowser() ;
    	action.setToolTipText(Activator.getResourceString("str.fedcal.action.subscribe"));
    	action.setImageDescriptor(_ENABLED_ICON);
    	action.setDisabledImageDescriptor(_DISABLED_ICON);
        return action;
    }
    
	@Override
	public void dispose()
	{
		super.dispose();
        if (_actionContributionItem != null)
        {
        	_actionContributionItem.dispose();
        }
       // Clearing the service lets a later fill register the listener again.
       if ( _selectionService != null  ) {
    	   _selectionService.removeSelectionListener(_selectionListener);
    	   _selectionService = null;
        }
	}

	/**
	 * The cool bar overloads contribute no widget.
	 */
	public void fill(SCoolBar parent, int index)
	{
	}

	@Override
	public void fill(SToolBar parent, int index)
	{
		// Order matters: the window must be set before initDelegate and refreshEnablement use it.
		// _actionContributionItem exists only after setInitializationData, so filling before that
		// throws NullPointerException.
		_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		initDelegate();
		refreshEnablement();
		_actionContributionItem.fill(parent, index);
	}

	public void fill(CoolBar parent, int index)
	{
	}

	@Override
	public void fill(ToolBar parent, int index)
	{
		_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		initDelegate();
		refreshEnablement();
		_actionContributionItem.fill(parent, index);
	}
	
	private void initDelegate()
	{
		IAction action = getAction();
        if (action instanceof IWorkbenchWindowActionDelegate)
        {
        	((IWorkbenchWindowActionDelegate) action).init(_window);
        }
	}
	
	private void refreshEnablement()
	{
        // Registers only once, with the selection service of the first window seen. Later fills in
        // other windows do not add listeners.
        if (_selectionService == null && _window != null)
        {
        	_selectionService = _window.getSelectionService();
        	_selectionService.addSelectionListener(_selectionListener);
        	//Force the selection event
     	    IAction action = getAction();
            if (action instanceof IWorkbenchWindowActionDelegate)
            {
            	((IWorkbenchWindowActionDelegate) action).selectionChanged(action, _selectionService.getSelection());
            }
        }		
	}

	public IAction getAction()
	{
        // setInitializationData and the fill path both go through this lazy getter, so they share
        // one action.
        if (_action == null )
        {
        	_action = createAction();
        }
        return _action;
	}
	
    public String getId()
    {
        // The superclass id wins when set; otherwise the id from the extension configuration is
        // used.
        if (super.getId() == null)
        {
            return _id;
        }
        return super.getId();
    }

    @SuppressWarnings("unused")
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException
    {
        String id = config.getAttribute("id"); //$NON-NLS-1$
        if (id != null)
        {
            _id = id;
        }

        // The inner item wraps the same action that getAction returns to the rest of this class.
        _actionContributionItem = new SActionContributionItem(getAction());
        // Remember the id of an enclosing 'controlSet' element
        final Object parent = config.getParent();
        if (parent instanceof IConfigurationElement)
        {
            final IConfigurationElement parentConf = (IConfigurationElement) parent;
            // Recorded only when the enclosing element is named "controlSet"; otherwise
            // _controlSetId stays null.
            if ("controlSet".equals(parentConf.getName())) { //$NON-NLS-1$
                _controlSetId = parentConf.getAttribute("id"); //$NON-NLS-1$
            }
        }
    }

	@Override
	public boolean equals(Object obj)
	{
		// Equal to itself or to anything the inner item equals, and hashCode likewise comes from
		// the inner item.
		return obj == this || _actionContributionItem.equals(obj);
	}
    
	@Override
	public void fill(Composite parent)
	{
		_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		initDelegate();
		refreshEnablement();
		_actionContributionItem.fill(parent);
	}

	@Override
	public void fill(Menu parent, int index)
	{
		_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		initDelegate();
		refreshEnablement();
		_actionContributionItem.fill(parent, index);
	}

	@Override
	public void fill(SMenu parent, int index)
	{
		_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		initDelegate();
		refreshEnablement();
		_actionContributionItem.fill(parent, index);
	}

	@Override
	public int getMode()
	{
		// This and the following overrides forward to the inner item, which owns the widget and
		// its state.
		return _actionContributionItem.getMode();
	}

	@Override
	public IContributionManager getParent()
	{
		return _actionContributionItem.getParent();
	}

	@Override
	public int hashCode()
	{
		return _actionContributionItem.hashCode();
	}

	@Override
	public boolean isDirty()
	{
		return _actionContributionItem.isDirty();
	}

	@Override
	public boolean isDynamic()
	{
		return _actionContributionItem.isDynamic();
	}

	@Override
	public boolean isEnabled()
	{
		return _actionContributionItem.isEnabled();
	}

	@Override
	public boolean isGroupMarker()
	{
		return _actionContributionItem.isGroupMarker();
	}

	@Override
	public boolean isSeparator()
	{
		return _actionContributionItem.isSeparator();
	}

	@Override
	public boolean isVisible()
	{
		return _actionContributionItem.isVisible();
	}

	@Override
	public void saveWidgetState()
	{
		_actionContributionItem.saveWidgetState();
	}

	@Override
	public void setMode(int mode)
	{
		_actionContributionItem.setMode(mode);
	}

	@Override
	public void setParent(IContributionManager parent)
	{
		_actionContributionItem.setParent(parent);
	}

	@Override
	public void setVisible(boolean visible)
	{
		_actionContributionItem.setVisible(visible);
	}

	@Override
	public String toString()
	{
		return _actionContributionItem.toString();
	}

	@Override
	public void update(String id)
	{
		_actionContributionItem.update(id);
	}
	
	public String getControlSetId()
	{
		return _controlSetId;
	}
	
	/**
	 * @return the workbench window
	 */
	public IWorkbenchWindow getWindow()
	{
		return _window;
	}

	/**
     * Propagates selection changes to action delegates
     * 
     * @param part
     *            IWorkbenchPart
     * @param selection
     *            ISelection
     */
    protected void selectionChanged(IWorkbenchPart part, ISelection selection)
    {

     	// Forwards the selection to the shared action only if it is a window action delegate,
     	// which the action from createAction is.
     	IAction action = getAction();
        if (action instanceof IWorkbenchWindowActionDelegate)
        {
        	((IWorkbenchWindowActionDelegate) action).selectionChanged(action, selection);
        }
    }
}
