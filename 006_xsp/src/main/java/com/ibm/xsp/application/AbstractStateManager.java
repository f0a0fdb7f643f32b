package com.ibm.xsp.application;

import com.ibm.xsp.FacesExceptionEx;

import java.io.IOException;

import javax.faces.application.StateManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Base of the runtime state managers: the state of the views stays on the server and the
 * subclasses decide where.
 */
public abstract class AbstractStateManager extends StateManager {

	private StateManager _delegate;

	public AbstractStateManager() {
	}
	/**
	 * The delegate is kept as given and may be null with the default constructor.
	 */
	public AbstractStateManager(StateManager delegate) {
		this._delegate = delegate;
	}

	public StateManager getDelegate() {
		return _delegate;
	}

	/**
	 * Called once the application is created.
	 */
	public void initStateManager(ApplicationEx application) {
	}

	/**
	 * Called when the application is discarded.
	 */
	public void destroy(ApplicationEx application) {
	}

	/**
	 * Implemented by the subclasses. An IOException thrown here reaches the caller as a
	 * FacesExceptionEx.
	 */
	public abstract UIViewRoot doRestoreView(FacesContext context, String viewId, String renderKitId) throws IOException;

	public abstract StateManager.SerializedView doSaveSerializedView(FacesContext context) throws IOException;

	/**
	 * Forgets every view saved for the current user.
	 */
	public abstract void doResetState(FacesContext context);

	@Override
	public UIViewRoot restoreView(FacesContext context, String viewId, String renderKitId) {
		try {
			return doRestoreView(context, viewId, renderKitId);
		} catch(IOException ex) {
			throw new FacesExceptionEx(ex);
		}
	}

	@Override
	public StateManager.SerializedView saveSerializedView(FacesContext context) {
		UIViewRoot root = context.getViewRoot();
		// A missing or transient view is never saved. The null result means no state, and nothing
		// reaches the subclass.
		if(root==null || root.isTransient()) {
			return null;
		}
		try {
			return doSaveSerializedView(context);
		} catch(IOException ex) {
			throw new FacesExceptionEx(ex);
		}
	}

	/**
	 * Nothing is written in the page: the views are restored from the server by their view id.
	 */
	@Override
	public void writeState(FacesContext context, StateManager.SerializedView state) throws IOException {
	}

	@Override
	public boolean isSavingStateInClient(FacesContext context) {
		// False because the state of the views stays on the server, and writeState puts nothing in
		// the page.
		return false;
	}

	/**
	 * These hooks of the standard save and restore are unused by restoreView and
	 * saveSerializedView here, which go through the do... methods.
	 */
	@Override
	protected Object getTreeStructureToSave(FacesContext context) {
		return null;
	}
	@Override
	protected Object getComponentStateToSave(FacesContext context) {
		return null;
	}
	@Override
	protected UIViewRoot restoreTreeStructure(FacesContext context, String viewId, String renderKitId) {
		return null;
	}
	@Override
	protected void restoreComponentState(FacesContext context, UIViewRoot viewRoot, String renderKitId) {
	}
}
