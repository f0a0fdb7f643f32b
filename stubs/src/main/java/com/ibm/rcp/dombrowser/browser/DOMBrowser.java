// Stand-in for the desktop client platform: the DOM browser control, shown with the SWT browser widget; the native engine's DOM and XPCOM side is absent.
package com.ibm.rcp.dombrowser.browser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

import com.ibm.rcp.dombrowser.internal.mozilla.nsIWebBrowser;
import com.ibm.rcp.dombrowser.support.NativeBrowser;

public class DOMBrowser extends NativeBrowser {
	private Browser browser;
	private final nsIWebBrowser webBrowser = new nsIWebBrowser(0);
	/**
	 * Listeners are only stored here, and nothing in this stub ever calls them, so no
	 * document-complete event is ever delivered, unlike the platform's browser, which reports
	 * finished page loads to them.
	 */
	private final List<DocumentCompleteListener> listeners = new ArrayList<DocumentCompleteListener>();
	private String url = "";

	public DOMBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		try {
			browser = new Browser(this, SWT.NONE);
		} catch (SWTError e) {
			browser = null; // no browser widget available on this display
		}
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				onDispose(e.display);
			}
		});
	}

	protected void onDispose(Display display) {
	}

	public nsIWebBrowser getWebBrowser() {
		return webBrowser;
	}

	public void addDocumentCompleteListener(DocumentCompleteListener listener) {
		listeners.add(listener);
	}

	/* The page DOM lives in the native engine, which is absent. */
	public Document getDocument() {
		return null;
	}

	public String getUrl() {
		return browser != null ? browser.getUrl() : url;
	}

	public boolean setUrl(String url) {
		this.url = url;
		return browser != null && browser.setUrl(url);
	}

	public boolean setText(String html) {
		return browser != null && browser.setText(html);
	}

	public boolean execute(String script) {
		return browser != null && browser.execute(script);
	}

	public void back() {
		if (browser != null) browser.back();
	}

	public void forward() {
		if (browser != null) browser.forward();
	}

	public void stop() {
		if (browser != null) browser.stop();
	}

	public void refresh() {
		if (browser != null) browser.refresh();
	}

	public int getBackListCount() {
		return browser != null && browser.isBackEnabled() ? 2 : 0;
	}

	public boolean isForwardEnabled() {
		return browser != null && browser.isForwardEnabled();
	}

	public void print() {
		execute("window.print()");
	}

	public void showPageSetupDialog() {
	}

	public boolean isShellDeactived() {
		return !getShell().equals(getDisplay().getActiveShell());
	}

	public void setCookie2(String cookie, String url) {
		Browser.setCookie(cookie, url);
	}
}
