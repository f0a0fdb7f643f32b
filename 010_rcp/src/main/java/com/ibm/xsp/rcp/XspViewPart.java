/*
 * Hosts an XPages application in an Eclipse view part as a browser, and ties that browser into the
 * Notes client's tabs, menus, search bar and save lifecycle. In init the view notifies the Notes
 * platform, starts housekeeping and installs its selection provider. createPartControl then calls
 * getContext, which adopts an existing browser wrapper or builds a new one from switcher input,
 * composite application topology or the saved memento. A window-wide part listener shows
 * development actions, tab menu handlers and the tab icon while the view is active. A
 * document-complete listener installs an OpenSearch action, and the save, dirty and configuration
 * calls delegate to the shared _xspBrowserWrapper, so createPartControl must run before them.
 */
package com.ibm.xsp.rcp;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.platform.NotesPlatform;
import com.ibm.rcp.ca.utils.componentconfig.IComponentConfigurator;
import com.ibm.rcp.ca.utils.componentconfig.ISaveablePropertyManager;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteEvent;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteListener;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.ui.actions.SearchQueryAction;
import com.ibm.rcp.topology.ComponentData;
import com.ibm.rcp.topology.TopologyHandler;
import com.ibm.rcp.ui.launcher.SwitcherService;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;
import com.ibm.workplace.notes.ipc.xml.util.XMLTextBuilder;
import com.ibm.xsp.rcp.actions.XspCreateReplicationAction;
import com.ibm.xsp.rcp.actions.XspReplicateAction;
import com.ibm.xsp.rcp.listeners.XspTabMenuListener;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;
import com.ibm.xsp.rcp.util.CompAppUtil;
import com.ibm.xsp.rcp.util.DialogUtils;
import com.ibm.xsp.rcp.util.RcpUtil;
import com.ibm.xsp.rcp.xphandler.PerspectiveManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

/*
 * XPages View Part. A browser view that displays XPages applications.
 */
@SuppressWarnings("restriction")
public class XspViewPart extends ViewPart implements ISaveablePart2,
IComponentConfigurator {

	// Browser Wrapper Object
	protected XspBrowserWrapper _xspBrowserWrapper = null;
	/**
	 * Feature flag checked in createPartControl; when it is enabled, the view gets a toolbar entry
	 * and the developer menu built by createDevelopmentToolsMenuBar.
	 */
	private static final String ENABLE_BROWSER_DEV_TOOLS = "enableBrowserDevTools";
	/**
	 * Action set shown when this view is activated and hidden when it is deactivated, in both
	 * cases only when Designer is installed.
	 */
	private static final String DEVELOPMENT_ACTIONSET =
		"com.ibm.xsp.rcp.developmentActions";

	// View ID for this view part
	public static String VIEWID = "com.ibm.xsp.rcp.XspViewPart";

	/**
	 * Memento passed to init; getContext reads its "url" and "dbtitle" only when no launch URL
	 * came from the switcher input or the topology.
	 */
	private IMemento _memento;
	/**
	 * Provider registered with the site in init; the package-private setSelection forwards to it.
	 */
	private XspViewSelectionProvider _provider;
	/**
	 * Stays null until registerTabMenuListener finds a menu manager; once it is set, later
	 * activations skip handler registration.
	 */
	private IMenuManager _tabMenuManager = null;
	// Reference to Composite Application Data
	private ComponentData _cd = null;
	// track latest NSF URL for persistence
	private String _savedUrl;
	/**
	 * The most recently launch URL.
	 */
	private String _launchURL;

	// The icon of the M4 tab
	private Image icon;

	// Part listener registered with the window's part service
	private IPartListener _partListener;

	/**
	 * Platform notification here pairs with closingXPagesViewPart in dispose. The memento is only
	 * stored here because the browser wrapper that needs it does not exist until
	 * createPartControl.
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The super call stores the site, which getViewSite and setPartProperty rely on below.
		super.init(site, memento);
		((NotesPlatform) Platform.getInstance()).openingXPagesViewPart();
		XspHouseKeeper.instance.startCleaning();
		_provider = new XspViewSelectionProvider();
		// Registering before the control exists lets the workbench route this part's selections
		// from the start.
		site.setSelectionProvider(_provider);
		_memento = memento;

		// tell the workbench to show the coolbar above the separated viewer
		setPartProperty("ALWAYS_SHOW_COOLBAR", "1");
	}

	/*
	 * Called to save the state
	 */
	@Override
	public void saveState(IMemento memento) {
		// save current state
		_savedUrl = _xspBrowserWrapper.getSavingNotesUrl();
		// Both keys are read back by getContext when the view is restored. _savedUrl is kept so
		// dispose can hand it to the perspective manager, and this needs the wrapper created in
		// createPartControl.
		memento.putString("url", _savedUrl);
		memento.putString("dbtitle", _xspBrowserWrapper.getDatabaseTitle());
	}

	// Called to dispose the part
	@Override
	public void dispose() {
		// When the whole workbench is shutting down, the last saved URL is given to the
		// perspective manager under this view's secondary id. A manual close removes the view from
		// the manager instead.
		if (PlatformUI.getWorkbench().isClosing()) {
			PerspectiveManager.setSavingUrl(getViewSite().getSecondaryId(),
					_savedUrl);
		} else {
			// remove from perspective manager when closed manually
			PerspectiveManager.remove(this);
		}

		// The listener was added to the window's part service, which outlives this view, so it is
		// detached here and the field cleared.
		if (_partListener != null) {
			getSite().getWorkbenchWindow().getPartService().removePartListener(
					_partListener);
			_partListener = null;
		}

		// The platform's closing notification comes after super.dispose, mirroring the opening
		// notification made in init.
		super.dispose();
		((NotesPlatform) Platform.getInstance()).closingXPagesViewPart();
	}

	// Creates the part control - the browser
	@Override
	public void createPartControl(Composite parent) {
		// Must run first: it assigns _xspBrowserWrapper, which the listeners below dereference.
		boolean needUpdateViewContext = getContext(parent);
		// only when browser dev tools are enabled
		if (Platform.getInstance().isFeatureEnabled(ENABLE_BROWSER_DEV_TOOLS)) {
			IToolBarManager toolBarManager =
				getViewSite().getActionBars().getToolBarManager();
			// placeholder toolbar action
			toolBarManager.add(new Action("") {
				@Override
				public void run() {
				}
			});
			toolBarManager.update(true);
			// The menu itself is filled asynchronously on the display thread.
			createDevelopmentToolsMenuBar();
		}
		// initialize the menu
		getSite().getWorkbenchWindow().getPartService().addPartListener(
				_partListener = new IPartListener() {
					@Override
					public void partActivated(IWorkbenchPart part) {
						// The listener sees every part in the window, so each callback acts only
						// when the part is this view.
						if (part.equals(XspViewPart.this)) {
							if (RcpUtil.isDesignerInstalled()) {
								getViewSite().getPage().showActionSet(
										DEVELOPMENT_ACTIONSET);
							}
							// Both calls are cheap on repeat activations: registration returns
							// early once _tabMenuManager is set, and the icon update reuses the
							// cached image.
							registerTabMenuListener();
							// Update corresponding M4 tab with images if any
							updateImageTabIcon();
						}
					}

					@Override
					public void partBroughtToTop(IWorkbenchPart part) {
					}

					@Override
					public void partClosed(IWorkbenchPart part) {
					}

					@Override
					public void partDeactivated(IWorkbenchPart part) {
						if (part.equals(XspViewPart.this)) {
							if (RcpUtil.isDesignerInstalled()) {
								getViewSite().getPage().hideActionSet(
										DEVELOPMENT_ACTIONSET);
							}
						}
					}

					@Override
					public void partOpened(IWorkbenchPart part) {
					}
				});

		// add help system context help
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
			"com.ibm.notes.help.doc.using_xpage_applications");

		// True only when getContext fell back to the memento, that is a restored view. In that
		// case the Designer flag was not supplied by the switcher and is read from the database
		// instead.
		if (needUpdateViewContext) {
			updateViewContext();
		}
		
		// add an HTML document completion listener to set the X-Pages context on the Search action
		_xspBrowserWrapper.getWebBrowser().addDocumentCompleteListener(new DocumentCompleteListener() {
			@Override
			public void changed(DocumentCompleteEvent event) {
				// Only the final completion of a page load is handled, so intermediate completions
				// do not rebuild the search action.
				if (event.isFinalComplete()) {
					final IAction searchAction = getOpenSearchAction(
							(HTMLDocument) _xspBrowserWrapper.getWebBrowser().getDocument());
					if (searchAction != null) {
						// Action bars are changed from a UIJob so the update runs in the UI
						// thread.
						final UIJob ui = new UIJob("Set X-Page Search Context") {
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								// Replaces this view's handler for the search bar's global action,
								// so the search bar targets the page currently loaded.
								getViewSite().getActionBars().setGlobalActionHandler(
									"com.ibm.rcp.search.ui.bar.default",
									searchAction);
								getViewSite().getActionBars().updateActionBars();
								return Status.OK_STATUS;
							}
						};
						
						ui.schedule();
					}
				}
			}
		});

		// register with the X-Pages perspective manager
		if (_cd == null) {
			// _cd is null only when the view is not part of a composite application; only those
			// views are registered with the perspective manager.
			PerspectiveManager.put(this);
		}

	}

	/**
	 * Reads the launch context from the switcher input, the composite
	 * application topology or the memento, and creates the browser wrapper.
	 * 
	 * @param parent
	 * @return true if the view context needs to be updated
	 */
	protected boolean getContext(Composite parent) {

		// URL of page to load
		String dbTitle = null;
		// Sources are tried in order. First, a switcher Map carrying "browser" reuses that
		// wrapper. Second, a Map without it supplies "url" and "canopenindesigner". Third, a
		// non-Map input uses the topology component URL. Finally, any wrapper-less case with an
		// empty URL falls back to the memento.
		String launchURL = null;
		// Reset so component data from an earlier call cannot leak; createPartControl tests it
		// afterwards.
		_cd = null;
		Boolean canOpenInDesigner = false;
		boolean needUpdateViewContext = false;
		XspBrowserWrapper openingBrowser = null;

		SwitcherService switcher = RcpPlugin.getDefault().getSwitcherService();
		Object inputObject = null;
		if (switcher != null) {
			inputObject = switcher.getInput(this);
		}

		// instanceof already rejects null, so only a Map input takes this branch.
		if (inputObject != null && inputObject instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> arguments = (Map) inputObject;
			dbTitle = (String) arguments.get("dbtitle");
			openingBrowser = (XspBrowserWrapper) arguments.get("browser");
			// if openingBrowser is null (i.e. opening a new tab), use the
			// given URL
			if (openingBrowser == null) {
				launchURL = (String) arguments.get("url");
				canOpenInDesigner = (Boolean) arguments.get(
						"canopenindesigner");
			}
		} else {
			// find stored viewer by ID
			TopologyHandler topologyHandler =
				RcpPlugin.getDefault().getTopologyHandler();
			if (topologyHandler != null) {
				_cd = topologyHandler.getComponentData(getId());
			}
			if (_cd != null) {
				launchURL = CompAppUtil.getComponentUrl(_cd);
			}
		}

		// An adopted wrapper is re-parented into this view. Its selection event is posted with
		// asyncExec so it runs after control creation finishes on the display thread.
		if (openingBrowser != null) {
			_xspBrowserWrapper = openingBrowser;
			_xspBrowserWrapper.setParent(this, parent);

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					_xspBrowserWrapper.fireSelectionChanged();
				}
			});
		} else {
			// get URL from memento if not provided as newTab parameter
			if (StringUtil.isEmpty(launchURL) && _memento != null) {
				launchURL = _memento.getString("url");
				dbTitle = _memento.getString("dbtitle");
				needUpdateViewContext = true;
			}
			// The validated URL is both passed to the wrapper and recorded as the launch URL.
			launchURL = RcpUtil.validateLaunchURL(launchURL);
			_xspBrowserWrapper =
				new XspBrowserWrapper(this, parent, launchURL, dbTitle, _cd);
			_xspBrowserWrapper.setCanOpenInDesigner(canOpenInDesigner);
		}
		// In the adopted-wrapper branch launchURL was never set, so the recorded launch URL
		// becomes null.
		setLaunchUrl(launchURL);
		return needUpdateViewContext;
	}

	private void setLaunchUrl(String launchUrl) {
		_launchURL = launchUrl;
	}

	/**
	 * Each early return leaves _tabMenuManager null, which includes a null menu manager from the
	 * action bars, so the next activation tries again. The two command handlers and the tab menu
	 * listener are registered only once a menu manager is found.
	 */
	private void registerTabMenuListener() {
		if (_tabMenuManager != null) {
			return;
		}
		IWorkbenchPage page = getSite().getPage();
		// Uses the same composed id as getId, so it finds the perspective that holds this view.
		IPerspectiveDescriptor persp = RcpUtil.findPerspective(page, getId());
		if (persp == null) {
			return;
		}
		IActionBars actionBars =
			RcpPlugin.getDefault().getSwitcherService().getActionBars(
				getSite().getWorkbenchWindow(), persp.getId());
		if (actionBars == null) {
			return;
		}
		_tabMenuManager = actionBars.getMenuManager();
		if (_tabMenuManager == null) {
			return;
		}
		IHandlerService service =
			getSite().getService(IHandlerService.class);
		service.activateHandler(
			"com.ibm.xsp.rcp.commands.createReplica",
			new ActionHandler(new XspCreateReplicationAction(this)));
		service.activateHandler(
			"com.ibm.xsp.rcp.commands.replicate",
			new ActionHandler(new XspReplicateAction(this)));

		XspTabMenuListener.addMenuManager(
			_tabMenuManager, getSite().getWorkbenchWindow());

	}

	/**
	 * Reads the XPages view context of the current database in a
	 * background job.
	 */
	private void updateViewContext() {
		// Runs outside the UI thread. It sends a getxspviewcontext request naming the wrapper's
		// NSF through the OSGi dispatcher service, parses the reply and updates the wrapper's
		// Designer flag. The job ends with CANCEL when the service is absent, the return code is
		// non-zero, no response arrives or parsing fails.
		Job job =
			new Job(
				ResourceHandler
					.getString("XspViewPart.ReadXPagesContextJob")) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					String reqXml =
						"<request><getxspviewcontext xspnsf='"
							+ _xspBrowserWrapper.getNSFName() + "'/></request>";
					// Slot 0 receives the response and slot 1 the error; only slot 0 is read here.
					byte[][] responseAndError = new byte[2][];
					IDispatcherService _notesDispatcherService = null;
					// Gets the service reference
					BundleContext context = RcpPlugin.getBundleContext();
					// The service is looked up on every run rather than cached, so a missing
					// service simply cancels this attempt.
					ServiceReference serviceRef =
						context.getServiceReference(IDispatcherService.class
							.getName());
					if (serviceRef != null) {
						// Gets the service object
						_notesDispatcherService =
							(IDispatcherService) context.getService(serviceRef);
					}
					if (_notesDispatcherService == null) {
						return Status.CANCEL_STATUS;
					}
					int retCode =
						_notesDispatcherService.sendMessage(
							reqXml, responseAndError);
					if (retCode == 0 && responseAndError[0] != null) {
						ByteArrayInputStream bis =
							new ByteArrayInputStream(responseAndError[0]);
						XspViewContextReader contextReader;
						try {
							contextReader = new XspViewContextReader(bis);
							contextReader.Parse();
							_xspBrowserWrapper
								.setCanOpenInDesigner(contextReader.canOpenInDesigner);
						} catch (ParserException e) {
							e.printStackTrace();
							return Status.CANCEL_STATUS;
						}
						return Status.OK_STATUS;
					}
					return Status.CANCEL_STATUS;
				}
			};
		// make this job invisible
		job.setSystem(true);
		job.schedule();
	}

	/*
	 * Sets the icon of the M4 tab for this view.
	 */
	public void updateImageTabIcon() {
		// A cached icon is applied straight to the current perspective's tab. Otherwise a UIJob
		// asks the dispatcher for the database's design icon file, loads it and caches it in the
		// icon field.
		SwitcherService switcher =
			RcpPlugin.getDefault().getSwitcherService();

		// If there is already an icon instance, simply set the corresponding
		// M4 tab with icon
		if (icon != null) {
			switcher.setIcon(getSite().getWorkbenchWindow(), getSite()
				.getPage().getPerspective(), icon);
		} else {
			// if not, then load it in a job
			UIJob job =
				new UIJob(
					ResourceHandler
						.getString("XspViewPart.UpdateXPagesImageIcon")) {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						String pIconFileName = null;
						if (_xspBrowserWrapper == null) {
							return Status.CANCEL_STATUS;
						}
						String dbName = _xspBrowserWrapper.getNSFName();
						String serverName = null;
						// An NSF name of the form "srv!!apps/x.nsf" splits into serverName "srv"
						// and dbName "apps/x.nsf". Without "!!", serverName stays null.
						if (StringUtil.isNotEmpty(dbName)
							&& dbName.contains("!!")) {
							serverName =
								dbName.substring(0, dbName.indexOf("!!"));
							dbName = dbName.substring(dbName.indexOf("!!") + 2);
						}

						IDispatcherService dispatcherService =
							RcpPlugin.getDefault().getDispatcherService();
						if (dispatcherService == null) {
							return Status.CANCEL_STATUS;
						}

						byte[][] responseAndError = new byte[2][];
						// The UI-thread variant is used because this job runs inside
						// runInUIThread.
						int retCode =
							dispatcherService
								.sendMessageFromUIThread(
									_xspBrowserWrapper
										.createXmlRequestForGetDBIcon(
											dbName, serverName),
									responseAndError);
						if (retCode == 0 && responseAndError[0] != null) {
							ByteArrayInputStream bis =
								new ByteArrayInputStream(responseAndError[0]);
							try {
								XMLTextBuilder builder =
									new XMLTextBuilder(bis, false);

								XMLText respNode = builder.getXMLText();
								if (respNode != null) {
									HashMap map = respNode.getAttrMap();
									String errCode = null;
									errCode = (String) map.get("error");
									// Any "error" attribute on the response root abandons the icon
									// without further checks.
									if (errCode != null) {
										return Status.CANCEL_STATUS;
									}
									XMLElement elem =
										respNode.getChild("GetDesignDBIcon");
									if (elem != null) {
										// The attribute names an image file on disk; it is loaded
										// only if the file exists.
										pIconFileName =
											(String) elem
												.getAttrMap().get(
													"iconFileName");
										if (StringUtil
											.isNotEmpty(pIconFileName)) {
											IPath tfPath =
												new Path(pIconFileName);
											File tempFile = tfPath.toFile();
											if (tempFile.exists()) {
												try {
													ImageData id =
														new ImageData(
															pIconFileName);
													// Caching the image in the field makes later
													// activations take the fast path at the top of this
													// method.
													icon =
														new Image(Display
															.getCurrent(), id);
													SwitcherService switcher =
														RcpPlugin
															.getDefault()
															.getSwitcherService();
													if (icon != null) {
														switcher.setIcon(
															getSite()
																.getWorkbenchWindow(),
															getSite().getPage()
																.getPerspective(),
															icon);
													}
													return Status.OK_STATUS;
												} catch (Exception e) {
													if (RcpLogger.RCP
														.isTraceDebugEnabled()) {
														RcpLogger.RCP
															.traceDebugp(
																this,
																"updateImageIcon",
																"runInUIThread",
																new Object[] { e });
													}
												} finally {
													// The image file is deleted whether or not loading
													// succeeded.
													tempFile.delete();
												}
											}
										}
									}
								}
							} catch (Exception e) {
								if (RcpLogger.RCP.isTraceDebugEnabled()) {
									RcpLogger.RCP.traceDebugp(this,
										"updateImageIcon", "getViewDescr",
										new Object[] { e });
								}
							}
						}
						// Every path that does not set an icon ends here, leaving icon null so the
						// next activation retries.
						return Status.CANCEL_STATUS;
					}
				};
			// make this job invisible
			job.setSystem(true);
			job.schedule();
		}

	}

	@Override
	public void setFocus() {
		_xspBrowserWrapper.setFocus();
	}

	/**
	 * The ISaveablePart2 calls here and below all delegate to the wrapper, which holds the dirty
	 * state, so each needs createPartControl to have run.
	 */
	@Override
	public int promptToSaveOnClose() {
		return _xspBrowserWrapper.promptToSaveOnClose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		_xspBrowserWrapper.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		_xspBrowserWrapper.doSaveAs();
	}

	@Override
	public boolean isDirty() {
		return _xspBrowserWrapper.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return _xspBrowserWrapper.isSaveAsAllowed();
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return _xspBrowserWrapper.isSaveOnCloseNeeded();
	}

	public XspBrowserWrapper getBrowserWrapper() {
		return _xspBrowserWrapper;
	}

	public void setViewPartName(String name) {
		setPartName(name);
	}

	public XspXulRunnerBrowser getWebBrowser() {
		return _xspBrowserWrapper.getWebBrowser();
	}

	public void home() {
		_xspBrowserWrapper.home();
	}

	/*
	 * Perspective id composed of the view id and the secondary id
	 */
	public String getId() {
		// The same composed id serves for the topology lookup in getContext and the perspective
		// lookup in registerTabMenuListener.
		return RcpUtil.composePerspectiveId(VIEWID, getViewSite()
			.getSecondaryId());
	}

	/*
	 * The id of the view site
	 */
	public String getViewId() {
		// Unlike getId, this is the bare site id with no secondary id.
		return getViewSite().getId();
	}

	/*
	 * Delegates the action to the browser wrapper
	 */
	public void executeAction(String actionName, Object value) {
		_xspBrowserWrapper.executeAction(actionName, value);
	}

	@Override
	public void setSaveablePropertyManager(ISaveablePropertyManager propManager) {
		// Configuration hook for composite applications, passed to the wrapper, which must already
		// exist.
		_xspBrowserWrapper.setSaveablePropertyManager(propManager);
	}

	private void createDevelopmentToolsMenuBar() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Posted to the display so it runs after createPartControl returns. removeAll leaves the
		// view menu holding only these developer entries.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				IMenuManager menuManager =
					getViewSite().getActionBars().getMenuManager();
				menuManager.removeAll();

				menuManager.add(new Action(ResourceHandler
					.getString("XspViewPart.ShowBrowserURL")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							String url = getWebBrowser().getUrl();
							DialogUtils
								.showInputDialog(
									ResourceHandler
										.getString("XspViewPart.CurrentBrowserURL"),
									null, url);
						}
					}
				});

				menuManager.add(new Action(ResourceHandler
					.getString("XspViewPart.ViewSource")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							// The view-source prefix makes the same browser show the page's
							// markup.
							getWebBrowser().setUrl(
								"view-source:" + getWebBrowser().getUrl());
						}
					}
				});

				menuManager.add(new Separator());

				menuManager.add(new Action(ResourceHandler
					.getString("XspViewPart.RefreshLocalCache")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							getWebBrowser().refreshUsingLocalCache();
						}
					}
				});

				menuManager.add(new Action(ResourceHandler
					.getString("XspViewPart.RefreshBypassCache")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							getWebBrowser().refreshBypassLocalCache();
						}
					}
				});

				menuManager.add(new Separator());

				menuManager.add(new Action(StringUtil.format(ResourceHandler
					.getString("XspViewPart.RedirectPort"), ":1888")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							StringBuffer stringbuffer = new StringBuffer();
							stringbuffer
								.append("try{window.location.href=window.location.href.replace(/:\\d+/, ':1888');");
							stringbuffer.append("}catch(e){\n");
							stringbuffer.append("\t alert(e.toString());\n");
							stringbuffer.append("}");

							getWebBrowser().execute(stringbuffer.toString());
						}
					}
				});

				menuManager.add(new Separator());

				menuManager.add(new Action(ResourceHandler
					.getString("XspViewPart.ShowConfig")) {
					@Override
					public void run() {
						if (getWebBrowser() != null) {
							getWebBrowser().setUrl("about:config");
						}
					}
				});

				// The update forces the rebuilt entries into the visible menu.
				menuManager.update(true);
				menuManager.setVisible(true);
			}
		});

	}

	/**
	 * Keeps the last selection and notifies registered listeners synchronously in registration
	 * order; null listeners are ignored on add and remove.
	 */
	private class XspViewSelectionProvider implements ISelectionProvider {

		private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();
		private ISelection _currentSelection;

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		@Override
		public ISelection getSelection() {
			return _currentSelection;
		}

		@Override
		public void removeSelectionChangedListener(
				ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}

		@Override
		public void setSelection(ISelection selection) {
			int ilen = listeners.size();
			// With no listeners the selection is not stored, so getSelection keeps returning the
			// previous value, which is null initially.
			if (ilen == 0) {
				return;
			}
			_currentSelection = selection;
			SelectionChangedEvent event =
				new SelectionChangedEvent(this, selection);
			for (int i = 0; i < ilen; i++) {
				ISelectionChangedListener notifyListner = listeners.get(i);
				notifyListner.selectionChanged(event);
			}
		}

	}

	/**
	 * Package-private entry point that lets the browser wrapper push selections through this
	 * view's provider.
	 */
	void setSelection(ISelection selection) {
		_provider.setSelection(selection);
	}

	/**
	 * Reads the first OpenSearchDescription element in the page: the "template" attribute of its
	 * first url element and the text of its ShortName. It returns a search action built from them,
	 * or null when the page has no description or the template is blank.
	 */
	private IAction getOpenSearchAction(HTMLDocument document) {
		NodeList descriptions = document.getElementsByTagName(
			"OpenSearchDescription");
		SearchQueryAction searchAction;
		String url = "";
		String title = "";
        if (descriptions.getLength() > 0) {
            Element description = (Element) descriptions.item(0);
            NodeList searchURLs = description.getElementsByTagName("url");
            Node urlNode = searchURLs.item(0);
            url = urlNode.getAttributes().getNamedItem("template").getNodeValue();
            Node titleNode = description.getElementsByTagName("ShortName").item(0);
            title = titleNode.getFirstChild().getNodeValue();
            if (url.trim().length() > 0) {
            	final String searchURL = url;
            	searchAction = new SearchQueryAction(
            			VIEWID + ".search", title,
            			null) {
            		@Override
        			public void search(SearchQuery query) {
            			UIJob searchJob = new UIJob("SearchQuery") {
            				@Override
            				public IStatus runInUIThread(IProgressMonitor monitor) {
            					String url = searchURL.replace("{searchTerms}", query.getText());
            					String dbURL = _xspBrowserWrapper.getWebBrowser().getUrl();
            					// strip the scheme, host and database part of the template
            					for (int j=0; j<4; j++) {
            						url = url.substring(url.indexOf("/")+1);
            					}
            					// Keeps the current URL up to and including ".nsf", so the search
            					// always targets the database currently open in the browser.
            					int i=dbURL.indexOf(".nsf");
            					dbURL = dbURL.substring(0, i+4);
            					url = dbURL + "/" + url;
            					_xspBrowserWrapper.getWebBrowser().setUrl(url);
            					return Status.OK_STATUS;
            				}
            			};
            			searchJob.schedule();
        			}
            	};
            } else {
            	searchAction = null;
            }
        } else {
        	searchAction = null;
        }
        return searchAction;
	}

}
