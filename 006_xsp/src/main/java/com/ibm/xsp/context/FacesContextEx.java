package com.ibm.xsp.context;

import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.ComponentData;
import com.ibm.xsp.application.SessionData;
import com.ibm.xsp.component.FacesAjaxComponent;
import com.ibm.xsp.event.FacesContextListener;
import com.ibm.xsp.util.DataPublisher;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Faces context of the runtime: adds partial refresh state, request parameters, data publishing
 * and application options to the standard context.
 */
public abstract class FacesContextEx extends FacesContext {

	/**
	 * Null when no context is current. A current context of another type throws
	 * ClassCastException.
	 */
	public static FacesContextEx getCurrentInstance() {
		return (FacesContextEx)FacesContext.getCurrentInstance();
	}

	public abstract ApplicationEx getApplicationEx();

	/**
	 * Application option (xsp.properties) for this request, or null.
	 */
	public abstract String getProperty(String name);

	public abstract RequestParameters getRequestParameters();

	public abstract SessionData getSessionData();

	public abstract ComponentData getComponentData();

	public abstract DataPublisher getDataPublisher();

	public abstract ClassLoader getContextClassLoader();

	public abstract void addRequestListener(FacesContextListener listener);

	// Partial refresh
	public abstract boolean isAjaxPartialRefresh();
	/**
	 * In FacesContextExImpl this is null when the request has no partial refresh id, and
	 * isAjaxPartialRefresh is true exactly when it is non-null.
	 */
	public abstract String getPartialRefreshId();
	public abstract FacesAjaxComponent getAjaxComponent();
	public abstract boolean isAjaxRendering();
	public abstract void setAjaxRendering(boolean rendering);
	/**
	 * In FacesContextExImpl, isAjaxWholeTreeRendered is the negation of isAjaxPartialRefresh and
	 * ignores the rendering flag.
	 */
	public abstract boolean isAjaxRendered(UIComponent component);
	public abstract boolean isAjaxWholeTreeRendered();
	public abstract UIComponent getSubTreeComponent();

	public abstract boolean isDisableValidators();
	public abstract void setDisableValidators(boolean disable);

	public abstract void setErrorDisplayed(boolean displayed);
	public abstract boolean isErrorDisplayed();

	/**
	 * True when the request runs in the named context (e.g. "Notes", "Web").
	 */
	public abstract boolean isRunningContext(String context);

	/**
	 * 0: none, 1: data sources are being loaded, 2: data sources are being saved.
	 */
	public abstract int getDataSourceMode();

	/**
	 * Filters HTML text through the named filter ("acf", "striptags", "identity"...).
	 */
	public abstract String filterHtml(String filter, String html);

	/**
	 * Ends the processing of the request with the given state; optionally completes the response.
	 */
	public abstract void closeProcess(int state, boolean complete);
}
