package com.ibm.xsp.rcp;

import com.ibm.commons.util.StringUtil;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.rcp.ca.utils.componentconfig.ISaveablePropertyManager;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteEvent;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteListener;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.topology.ComponentData;
import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;
import com.ibm.xsp.rcp.util.CompAppUtil;
import com.ibm.xsp.rcp.util.RcpUtil;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;
import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

/**
 * The browser of one XPages view part: opens the application's page on the local web container in
 * its own server session and conversation, and passes the view part's requests to the page.
 */
public class XspBrowserWrapper implements JSBridgeHandler {

	/**
	 * The session and conversation IDs travel in the X_SID request header, unless the feature
	 * "disableHeaderSessionID" is on; then they are appended to the URL.
	 */
	public static boolean _enableHeaderSessionId = !com.ibm.commons.Platform.getInstance().isFeatureEnabled("disableHeaderSessionID"); //$NON-NLS-1$

	/**
	 * Settings node read for the JavaDisabled value.
	 */
	private static final String DESKTOP_SETTINGS = "com.ibm.notes.desktopsets"; //$NON-NLS-1$
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Shared by all wrappers and changed only inside the synchronized allocateConversationId.
	 */
	private static int conversationCount = 0;

	private XspViewPart _viewPart;
	private XspXulRunnerBrowser _browser;
	private final String _launchURL;
	private final String _dbTitle;
	private final ComponentData _cd;
	private final String _nsfName;
	private final String _sessionId;
	private final String _conversationId;
	private String _homeURL;
	private boolean _dirty;
	private boolean _canOpenInDesigner;
	private ISaveablePropertyManager _propertyManager;
	private final JSBridge _jsBridge = new JSBridge(this);

	public XspBrowserWrapper(XspViewPart part, Composite parent, String launchURL, String dbTitle, ComponentData cd) {
		_viewPart = part;
		_launchURL = launchURL;
		_dbTitle = dbTitle;
		_cd = cd;
		_nsfName = RcpUtil.extractNSFNameFromUrl(launchURL);
		// SHA-1 of 16 random bytes gives 40 hex digits, so every wrapper gets its own server
		// session id of "ID-" plus 40 characters.
		_sessionId = "ID-" + DigestUtils.sha1Hex(randomBytes()); //$NON-NLS-1$
		_conversationId = allocateConversationId();
		// The browser exists before the listener and open(), which both use it.
		_browser = new XspXulRunnerBrowser(this, parent, SWT.NONE);
		_browser.addDocumentCompleteListener(new DocumentCompleteListener() {
			public void changed(DocumentCompleteEvent event) {
				Document doc = _browser.getDocument();
				// Only the final complete event of an HTML document sets up the bridge and the
				// click handler.
				if (event.isFinalComplete() && doc instanceof HTMLDocument) {
					_jsBridge.init((HTMLDocument)doc);
					// The click handler listens in the capture phase, so it runs before handlers
					// on the clicked element.
					if (doc instanceof EventTarget) {
						((EventTarget)doc).addEventListener("click", new UrlClickHandler(), true); //$NON-NLS-1$
					}
				}
			}
		});
		if (part != null && dbTitle != null) {
			part.setViewPartName(dbTitle);
		}
		// Runs last, once the ids, the browser and the part name are set.
		open();
	}

	private static byte[] randomBytes() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return b;
	}

	/**
	 * A new conversation ID; each page opened in its own window gets one.
	 */
	public static synchronized String allocateConversationId() {
		// Pre-increment: the first id is "1", counted across all wrappers.
		return Integer.toString(++conversationCount);
	}

	/**
	 * Java is disabled in the client settings (JavaDisabled=1).
	 */
	public static boolean isJavaDisabled() {
		// A missing key reads as 0; any value but 1 leaves Java enabled.
		return new ManagedSettingsScope().getNode(DESKTOP_SETTINGS).getInt("JavaDisabled", 0) == 1; //$NON-NLS-1$
	}

	/**
	 * XPages cannot run: Java is disabled, or the plugin customization sets
	 * com.ibm.xsp.rcp.disabled=true.
	 */
	public static boolean isXPagesDisabled() {
		// Disabled Java decides alone; the plugin setting is read only otherwise.
		return isJavaDisabled() || new ManagedSettingsScope().getNode(RcpPlugin.PLUGIN_ID).getBoolean(RcpPlugin.PLUGIN_ID + ".disabled", false); //$NON-NLS-1$
	}

	/**
	 * Shows the launch page: the application's address on the local web container, or a page
	 * listing why it cannot be shown.
	 */
	private void open() {
		String lang = Locale.getDefault().getLanguage();
		// The language and its direction become HTML attributes of the generated pages.
		String dirLang = "dir=\"" + RcpUtil.getDirection(lang) + "\" lang=\"" + lang + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Vector<String> errors = new Vector<String>();
		// Loading the component may add errors to the same list even when the address was built.
		if (isXPagesDisabled()) {
			errors.add(ResourceHandler.getLoggingString(isJavaDisabled() ? "warn.RcpPlugin.JavaIsDisabledInNotes" : "warn.RcpPlugin.XPagesIsDisabledByPluginCustomization")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (_nsfName == null) {
			errors.add(StringUtil.format(ResourceHandler.getString("XspBrowserWrapper.NoApplication0"), _launchURL == null ? "" : _launchURL)); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			String url = toHttpUrl();
			Widget component = null;
			if (_cd != null) {
				String componentName = RcpUtil.getComponentName(_launchURL);
				if (componentName != null) {
					component = CompAppUtil.loadAndRegisterComponent(_cd.getId(), _nsfName, componentName, errors);
				}
			}
			url = RcpUtil.appendUrlParameters(url, _cd, component);
			// With header ids off, the ids travel in the URL instead.
			if (!_enableHeaderSessionId) {
				url = RcpUtil.appendSessionId(url, RcpUtil.encodeSessionConversationIDs(_sessionId, _conversationId));
			}
			_homeURL = url;
		}
		// Any error shows the error page; home() is not called, even if an address was built.
		if (!errors.isEmpty()) {
			_browser.setContent(RcpUtil.createStartupErrorPage(errors.toArray(new String[errors.size()]), dirLang));
			return;
		}
		// The form page shows first, then home() loads the address.
		_browser.setContent(RcpUtil.createXSPForm(getTitle(), RcpUtil.getServerName(_launchURL), dirLang));
		home();
	}

	/**
	 * notes://server/db.nsf/page.xsp?x becomes http://host:port/xsp/server!!db.nsf/page.xsp?x; without
	 * a page the database's client launch page is used. The host is the system property
	 * xsp.rcp.host, localhost by default.
	 */
	private String toHttpUrl() {
		// http addresses are used as they are and do not start the web container.
		if (_launchURL.toLowerCase().startsWith("http")) { //$NON-NLS-1$
			return _launchURL;
		}
		// The container has to run before its port is read below.
		RcpPlugin.startWebContainer();
		String launchURL = RcpUtil.urlReplaceReplicaId(_launchURL);
		// The search ignores case, so "DB.NSF" matches too; the page is what follows, such as
		// "/page.xsp?x".
		int nsf = launchURL.toLowerCase().indexOf(".nsf"); //$NON-NLS-1$
		String page = nsf < 0 ? "" : launchURL.substring(nsf + ".nsf".length()); //$NON-NLS-1$ //$NON-NLS-2$
		if (page.length() <= 1 || page.startsWith("?")) { //$NON-NLS-1$
			String launchPage = null;
			try {
				launchPage = RcpUtil.getClientLaunchXPage(_nsfName);
			} catch (NotesAPIException e) {
				if (RcpLogger.RCP.isTraceDebugEnabled()) {
					RcpLogger.RCP.traceDebugp(this, "toHttpUrl", e, ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if (StringUtil.isNotEmpty(launchPage)) {
				if (!launchPage.toLowerCase().endsWith(".xsp")) { //$NON-NLS-1$
					launchPage += ".xsp"; //$NON-NLS-1$
				}
				// A query is kept only when the page began with "?".
				page = "/" + launchPage + (page.startsWith("?") ? page : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		String host = System.getProperty("xsp.rcp.host", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
		return "http://" + host + ":" + WebContainerManager.getInstance().getPort() + "/xsp/" + _nsfName + page; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void home() {
		if (_homeURL != null) {
			// The render kit is set from the address before it loads.
			_browser.setRenderKit(_homeURL);
			_browser.setUrl(_homeURL);
		}
	}

	public XspXulRunnerBrowser getWebBrowser() {
		return _browser;
	}

	public XspViewPart getViewPart() {
		return _viewPart;
	}

	/**
	 * Moves the browser to another view part (a tab opened in a new window), or to a temporary
	 * parent while no part holds it.
	 */
	public void setParent(XspViewPart part, Composite parent) {
		_viewPart = part;
		_browser.setParent(parent);
		// Lays out the new parent so the moved browser gets its size there.
		parent.layout(true);
	}

	public void fireSelectionChanged() {
		// A wrapper with no part has no one to notify.
		if (_viewPart == null) {
			return;
		}
		XspInformation info = new XspInformation();
		info.setName(_nsfName);
		info.setTitle(getTitle());
		info.setUrl(getCurrentNotesUrl());
		_viewPart.setSelection(new StructuredSelection(info));
	}

	public String getSessionId() {
		return _sessionId;
	}

	public String getConversationId() {
		return _conversationId;
	}

	public String getNSFName() {
		return _nsfName;
	}

	public String getDatabaseTitle() {
		return _dbTitle;
	}

	public String getTitle() {
		return _dbTitle != null ? _dbTitle : _nsfName;
	}

	/**
	 * The notes:// address of the page shown now, else the launch address.
	 */
	public String getCurrentNotesUrl() {
		String url = RcpUtil.getNotesUrl(_browser.getUrl());
		return url != null ? url : _launchURL;
	}

	public String getSavingNotesUrl() {
		return getCurrentNotesUrl();
	}

	public boolean canOpenInDesigner() {
		return _canOpenInDesigner;
	}

	public void setCanOpenInDesigner(Boolean canOpenInDesigner) {
		// A null value counts as false.
		_canOpenInDesigner = Boolean.TRUE.equals(canOpenInDesigner);
	}

	/**
	 * The request asking the client for the icon of a database, as a temporary file.
	 */
	public String createXmlRequestForGetDBIcon(String dbName, String serverName) {
		// Values are quoted with single quotes, so xmlAttr escapes the apostrophe.
		StringBuilder b = new StringBuilder("<request><GetDesignDBIcon xspnsf='"); //$NON-NLS-1$
		b.append(xmlAttr(dbName)).append('\'');
		if (serverName != null) {
			b.append(" server='").append(xmlAttr(serverName)).append('\''); //$NON-NLS-1$
		}
		b.append("/></request>"); //$NON-NLS-1$
		return b.toString();
	}

	private static String xmlAttr(String s) {
		// Null gives an empty value; '&' is replaced first so the entities added after it are not
		// escaped again.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	public void setFocus() {
		_browser.setFocus();
	}

	public boolean isDirty() {
		return _dirty;
	}

	public void setDirty(boolean dirty) {
		_dirty = dirty;
	}

	public boolean isSaveAsAllowed() {
		// Save As is not offered, and doSaveAs does nothing.
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return _dirty;
	}

	public int promptToSaveOnClose() {
		// Leaves the workbench to use its standard prompt.
		return ISaveablePart2.DEFAULT;
	}

	public void doSave(IProgressMonitor monitor) {
		doFileSave(monitor);
	}

	public void doSaveAs() {
	}

	/**
	 * Submits the page's form, which saves its data; the page is clean once the submit ran.
	 */
	public void doFileSave(IProgressMonitor monitor) {
		// Only a true result from execute clears the dirty flag; on a page with no form the script
		// submits nothing.
		if (_browser.execute("if(document.forms.length>0){document.forms[0].submit();}")) { //$NON-NLS-1$
			setDirty(false);
		}
	}

	/**
	 * Runs a wired action of the component in the page: calls the page's dispatchXspEvent(name, value).
	 */
	public void executeAction(String actionName, Object value) {
		// The guard makes this do nothing on pages that do not define dispatchXspEvent.
		StringBuilder b = new StringBuilder("if(window.dispatchXspEvent){dispatchXspEvent("); //$NON-NLS-1$
		com.ibm.xsp.util.JavaScriptUtil.addString(b, actionName);
		b.append(',');
		// The value is passed as its toString text, or null.
		com.ibm.xsp.util.JavaScriptUtil.addString(b, value == null ? null : value.toString());
		b.append(");}"); //$NON-NLS-1$
		_browser.execute(b.toString());
	}

	public void setSaveablePropertyManager(ISaveablePropertyManager propManager) {
		_propertyManager = propManager;
	}

	/**
	 * Requests from the page: "setDirty" {dirty}, and "publishProperty" {name, value, type}, which
	 * publishes a property of the component to the property broker. The answer is true when handled.
	 */
	public void handleJSbridgeRequest(Document doc, String name, Map<String,Object> parameters) {
		boolean handled = false;
		if ("setDirty".equals(name)) { //$NON-NLS-1$
			// Anything but Boolean.TRUE clears the flag, including the string "true".
			setDirty(Boolean.TRUE.equals(parameters.get("dirty"))); //$NON-NLS-1$
			handled = true;
		} else if ("publishProperty".equals(name) && _cd != null) { //$NON-NLS-1$
			CompAppUtil.publishProperty(_cd.getId(), (String)parameters.get("name"), parameters.get("value"), (String)parameters.get("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			handled = true;
		}
		// Every request gets an answer, false for names not handled.
		_jsBridge.setJSbridgeReturnValue(doc, Boolean.valueOf(handled));
	}
}
