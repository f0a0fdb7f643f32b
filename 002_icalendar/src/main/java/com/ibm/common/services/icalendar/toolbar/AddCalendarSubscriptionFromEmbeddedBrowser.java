/*
 * Toolbar action that looks for calendar feed links on the page shown in the selected embedded
 * browser and passes them to the Notes calendar's add-calendar dialog. Each selection change
 * stores the selection and calls getPageContainsFeedLinks, which refills the shared _links list
 * and _isGoogle flag from the page's HTML anchors and drives enablement. When run, a Google
 * Calendar page is rescanned; if it has no public feed link, a feed URL is built from the page's
 * embed URL. The dialog then opens right away if an outline is already published as a property.
 * Otherwise a background job opens the outline first and posts the dialog back to the UI thread.
 */
package com.ibm.common.services.icalendar.toolbar;

import com.ibm.common.services.icalendar.Activator;
import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.keys.IDocumentStoreKey;
import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.runtime.types.IRuntimeOutline;
import com.ibm.csi.types.IParameterizedAction;
import com.ibm.csi.types.ServiceException;
import com.ibm.rcp.csiviews.util.CSIDelegateUtil;
import com.ibm.rcp.csiviews.util.NavDialogBoxAction;
import com.ibm.rcp.ui.launcher.IURIProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLDocument;

public class AddCalendarSubscriptionFromEmbeddedBrowser extends Action implements
        IWorkbenchWindowActionDelegate
{
	// Variables
	private static final String _ANCHOR_ELEMENT = "a";
	private static final String[] _ICALENDAR_LINK_HINTS = new String[] { "webcal://", ".ics" };
	private static final String _GOOGLE_DOMAIN = "www.google.com/calendar";
	/**
	 * On Google Calendar pages, only anchors whose href contains this are collected.
	 */
	private static final String _PUBLIC_GOOGLE_CALENDAR_HINT = "/public/basic";
	/**
	 * The embed URL must contain this before the src value is extracted. The value starts after
	 * GOOGLE_EMBEDDED_CALENDAR_KEY.
	 */
	private static final String GOOGLE_EMBEDDED_CALENDAR_HINT = "www.google.com/calendar/embed?src=";
	private static final String GOOGLE_EMBEDDED_CALENDAR_KEY = "?src=";
	private static final String GOOGLE_EMBEDDED_CALENDAR_FEEDURL_PREFIX = "http://www.google.com/calendar/feeds/";
	private static final String GOOGLE_EMBEDDED_CALENDAR_FEEDURL_SUFFIX = "/public/basic";
	/**
	 * Property key under which CSIDelegateUtil may already hold an opened calendar outline.
	 */
	private static final String RUNTIMEOUTLINE = "RuntimeOutlineFromCSINavigatorModel";
	// Members
	private ISelection _selection;
	/**
	 * Shared scan results: getPageContainsFeedLinks resets and refills both fields, and run reads
	 * them.
	 */
	private boolean _isGoogle = false;
	private List<String> _links = new ArrayList<String>();

	/**
	 * Constructor. Enables this action if the current page contains feed links.
	 */
	public AddCalendarSubscriptionFromEmbeddedBrowser()
	{
		super();
		// No selection has been stored yet, so getBrowserDom returns null, _links stays empty and
		// the action starts disabled.
		setEnabled(getPageContainsFeedLinks());
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose()
	{
		// Not required
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window)
	{
		// Not required
	}

	/**
	 * @see Action#run
	 */
	public void run()
	{
		run(this);
	}

	/**
	 * @see IActionDelegate#run
	 */
	public void run(IAction action)
	{
		// Null when the selection cannot be adapted to IURIProvider or its URI is not a valid URL.
		// In that case nothing happens.
		URL url = getBrowserUrl();
		if (url == null)
			return;

		if (_isGoogle) // Embedded Google Calendar
		{
			// Rescans so _links reflects the page as it is now, not as it was at the last
			// selection change.
			getPageContainsFeedLinks();
			if (_links.isEmpty())
			{
				// Construct the embedded google calendar feed url from the
				// embedded link
				String urlString = url.toString();
				if (urlString.contains(GOOGLE_EMBEDDED_CALENDAR_HINT))
				{
					int start = urlString.indexOf(GOOGLE_EMBEDDED_CALENDAR_KEY) + GOOGLE_EMBEDDED_CALENDAR_KEY.length(); 
					int end = urlString.indexOf("&");
					if (end == -1)
					{
        				urlString = urlString.substring(start);
					}
					else
					{
        				urlString = urlString.substring(start, end);
					}
					urlString = GOOGLE_EMBEDDED_CALENDAR_FEEDURL_PREFIX + urlString + GOOGLE_EMBEDDED_CALENDAR_FEEDURL_SUFFIX;
					_links.add(urlString);
				}

			}

			// Still empty only when the page had no public feed link and its URL lacked the embed
			// hint. The user then gets an information message with an empty title.
			if (_links.isEmpty())
			{
				MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "", Activator.getResourceString("str.fedcal.action.google.warning"));

			} else {
				final NavDialogBoxAction _navDialogBoxAction = NavDialogBoxAction.getNavDialogBoxAction();
				final IRuntimeDelegate runtimeDelegate = CSIDelegateUtil.getRuntimeDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset");
				IRuntimeOutline runtimeOutline = null;
				String addActionID = "com.ibm.csi.notes.calendar.overlay.add";
				IParameterizedAction action2 = null;
				try {
					// If ServiceException is thrown, action2 stays null and is passed to the
					// dialog as null.
					action2 = CSIDelegateUtil.getDesignDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset").getCustomAction(addActionID);
				} catch (ServiceException e) {
					e.printStackTrace();
				}
				// Reuses an outline that is already published, which avoids opening one.
				if (CSIDelegateUtil.hasProperty(RUNTIMEOUTLINE)){
					Object obj = CSIDelegateUtil.getProperty(RUNTIMEOUTLINE);
					if (obj != null){
						runtimeOutline = (IRuntimeOutline)obj;
					}
				}
				
				if (runtimeOutline == null) 
				{
					final IParameterizedAction finalAction = action2;
					// openOutline runs in a Job, off the UI thread. The dialog is then opened
					// through asyncExec, because SWT widgets may only be created on the display
					// thread.
					Job invokeAddCalendarDialogJob = new Job("invokeAddCalendarDialogJob") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							try {
								IDocumentStoreKey docStoreKey = (IDocumentStoreKey) CSIDelegateUtil.getDocumentStoreKey("notes:///0000000000000E00/CalendarFS?OpenFrameset");
								final IRuntimeOutline finalRuntimeOutline = runtimeDelegate.openOutline((IRuntimeDocumentStore) docStoreKey, null);
								PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										// "googleCalendar" is what distinguishes this call from
										// the one in the non-Google branch, which passes
										// "iCalendarFeed" with otherwise identical arguments.
										// _links.toArray() is evaluated only when the runnable
										// executes.
										_navDialogBoxAction.invokeDialogBox(runtimeDelegate, finalRuntimeOutline, finalAction, "googleCalendar", _links.toArray(), "notescalendarfs");
									}
								});
							} catch (ServiceException e) {
								e.printStackTrace();
							}
							// Returns OK even after a ServiceException. In that case the dialog is
							// simply never shown.
							return Status.OK_STATUS;
						}
					};
					invokeAddCalendarDialogJob.schedule();
				} else {
					_navDialogBoxAction.invokeDialogBox(runtimeDelegate, runtimeOutline, action2, "googleCalendar", _links.toArray(), "notescalendarfs");
				}
            }

		} else { // Other embedded iCalendar feed

			// Unlike the Google branch, this branch neither rescans nor checks _links. It passes
			// the list collected at the last selection change.
			final NavDialogBoxAction _navDialogBoxAction = NavDialogBoxAction.getNavDialogBoxAction();
			final IRuntimeDelegate runtimeDelegate = CSIDelegateUtil.getRuntimeDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset");
			IRuntimeOutline runtimeOutline = null;
			String addActionID = "com.ibm.csi.notes.calendar.overlay.add";
			IParameterizedAction action2 = null;
			try {
				action2 = CSIDelegateUtil.getDesignDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset").getCustomAction(addActionID);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			if (CSIDelegateUtil.hasProperty(RUNTIMEOUTLINE)){
				Object obj = CSIDelegateUtil.getProperty(RUNTIMEOUTLINE);
				if (obj != null){
					runtimeOutline = (IRuntimeOutline)obj;
				}
			}
			if (runtimeOutline == null){
				final IParameterizedAction finalAction = action2;
				Job invokeAddCalendarDialogJob = new Job("invokeAddCalendarDialogJob") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							IDocumentStoreKey docStoreKey = (IDocumentStoreKey) CSIDelegateUtil.getDocumentStoreKey("notes:///0000000000000E00/CalendarFS?OpenFrameset");
							final IRuntimeOutline finalRuntimeOutline = runtimeDelegate.openOutline((IRuntimeDocumentStore) docStoreKey, null);
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									_navDialogBoxAction.invokeDialogBox(runtimeDelegate, finalRuntimeOutline, finalAction, "iCalendarFeed", _links.toArray(), "notescalendarfs");
								}
							});
						} catch (ServiceException e) {
							e.printStackTrace();
						}
						return Status.OK_STATUS;
					}
				};
				invokeAddCalendarDialogJob.schedule();
			} else {
				_navDialogBoxAction.invokeDialogBox(runtimeDelegate, runtimeOutline, action2, "iCalendarFeed", _links.toArray(), "notescalendarfs");
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Stored first because getPageContainsFeedLinks reads the selection through getSelection.
		_selection = selection;
		action.setEnabled(getPageContainsFeedLinks());
	}

	/**
	 * @return the current selection
	 */
	private ISelection getSelection()
	{
		return _selection;
	}

	/**
	 * @return the URL of the browser page in the current selection, or null
	 */
	private URL getBrowserUrl()
	{
		IURIProvider uriProvider = (IURIProvider) getAdapterObject(getSelection(), IURIProvider.class);
		URL browserURL = null;
		if (uriProvider != null)
		{
			try
			{
				browserURL = uriProvider.getURI().toURL();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}
		return browserURL;
	}

	/**
	 * Adapts the given object to the given class, falling back to the
	 * platform adapter manager.
	 */
	@SuppressWarnings("rawtypes")
	private Object getAdapterObject(Object o, Class clazz)
	{
		Object item = null;
		// Adaptation order: the object itself if it is already of the requested class, then
		// IAdaptable.getAdapter, then the platform adapter manager as a fallback whenever the
		// earlier steps produced null.
		if (clazz.isInstance(o))
		{
			item = o;
		}
		else if (o instanceof IAdaptable)
		{
			item = ((IAdaptable) o).getAdapter(clazz);
		}

		if (item == null)
		{
			IAdapterManager man = Platform.getAdapterManager();
			if (man != null)
			{
				item = man.getAdapter(o, clazz);
			}
		}
		return item;
	}


	/**
	 * Collects the calendar feed links of the current page.
	 * 
	 * @return true for a Google Calendar page, otherwise whether any feed
	 *         links were found
	 */
	private boolean getPageContainsFeedLinks()
	{
		// Reset before scanning so results from an earlier page never survive when the selection
		// has no HTML document.
		_links.clear();
		_isGoogle = false;
		HTMLDocument doc = getBrowserDom(getSelection());
		if (doc != null)
		{
			URL url = getBrowserUrl();
			// Check for Google Calendar
			if ((url != null) && (url.toString().contains(_GOOGLE_DOMAIN)))
			{
				_isGoogle = true;
				// Check for public feed url
				NodeList nodes = doc.getElementsByTagName(_ANCHOR_ELEMENT);
				if ((nodes != null) && (nodes.getLength() > 0))
				{
					for (int i = 0; i < nodes.getLength(); ++i)
					{
						Node node = nodes.item(i);
						if (node instanceof HTMLAnchorElement)
						{
							HTMLAnchorElement link = (HTMLAnchorElement) node;
							String href = link.getHref();
							if ((href != null) && (href.contains(_PUBLIC_GOOGLE_CALENDAR_HINT)))
							{
								_links.add(href);
							}
						}
					}
				}
				// Returns true for any Google Calendar page, even with no public link, so the
				// action stays enabled and run can fall back to the embed URL.
				return true;
			}
			else
			// Check for iCalendar feed
			{
				NodeList nodes = doc.getElementsByTagName(_ANCHOR_ELEMENT);
				if ((nodes != null) && (nodes.getLength() > 0))
				{
					for (int i = 0; i < nodes.getLength(); ++i)
					{
						Node node = nodes.item(i);
						if (node instanceof HTMLAnchorElement)
						{
							HTMLAnchorElement link = (HTMLAnchorElement) node;
							String href = link.getHref();
							if (href != null)
							{
								for (String calendarLinkHint : _ICALENDAR_LINK_HINTS)
								{
									if (href.contains(calendarLinkHint))
									{
										_links.add(href);
									}
								}
							}
						}
					}
				}
			}
		}
		// Return if there are any links found
		return !_links.isEmpty();
	}

	/**
	 * @param browserSelection
	 * @return the HTML document of the browser selection, or null
	 */
	private HTMLDocument getBrowserDom(ISelection browserSelection)
	{
		HTMLDocument doc = null;
		if (browserSelection != null)
		{
			// The whole selection object is adapted; the HTML document is never looked up inside
			// it.
			doc = (HTMLDocument) getAdapterObject(browserSelection, HTMLDocument.class);
		}
		return doc;
	}
}
