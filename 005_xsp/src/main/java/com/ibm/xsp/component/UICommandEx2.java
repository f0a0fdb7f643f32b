package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.actions.ActionGroup;
import com.ibm.xsp.complex.EncodableObject;

import java.io.IOException;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.event.ActionEvent;

/**
 * This component renders a button or a link with the definitions to support DOJO
 * <p>
 * This component extends a UICommand and encodes script actions as well as script
 * properties.
 */
public class UICommandEx2 extends UICommand implements FacesNavigationBehaviour, FacesSaveBehaviour {

	/**
	 * The component family.
	 */
	final static public String COMPONENT_FAMILY = "com.ibm.xsp.Command";
	
	/**
	 * Full refresh (default)
	 */
	final static public String MODE_COMPLETE = "complete";
	
	/**
	 * Partial refresh
	 */
	final static public String MODE_PARTIAL = "partial";
	
	/**
	 * No refresh (partial refresh of no-data)
	 */
	final static public String MODE_NOREFRESH = "norefresh";
	
	/**
	 * Execute all the components using their binding (default)
	 */
	final static public String EXEC_COMPLETE = "complete";
	
	/**
	 * Execute only the components referenced as refresh components
	 */
	final static public String EXEC_PARTIAL = "partial";
	
	private String _refreshMode;
	private String _execMode;
	
	private Boolean _navigate;
	private Boolean _save;
	
	private String _execId;
	private Boolean _disableValidators;
	
	private String _refreshId;
	private String _onStart;
	private String _onComplete;
	private String _onError;
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#getFamily()
	 */
	@Override
	public String getFamily() {
		return COMPONENT_FAMILY;
	}
	
	/**
	 * Checks if the navigation must be done. This is used to cancel a 
	 * navigation when the command failed (ommit method call and validation errors).
	 * 
	 */
	public boolean isNavigate() {
		// The three-step lookup is local value, then value binding, then default; a binding that
		// yields null also falls through to the default, here true.
		if(this._navigate != null) {
			return _navigate;
		}
        ValueBinding _vb = getValueBinding("navigate"); 
        if( _vb != null ) {
        	Object _result = _vb.getValue(getFacesContext());
        	if( _result != null ) {
        		// The cast throws ClassCastException if the binding yields a non-Boolean value.
        		return (Boolean)_result;
        	}
		}
		return true;
	}

	/**
	 * Sets the navigation on in case of post error.
	 */
	public void setNavigate(boolean navigate) {
		this._navigate = navigate;
	}

	/**
	 * Checks if the save method must be called
	 */
	public boolean isSave() {
		if(this._save != null) {
			return _save;
		}
        ValueBinding _vb = getValueBinding("save"); 
        if( _vb != null ) {
        	Object _result = _vb.getValue(getFacesContext());
        	if( _result != null ) {
        		return (Boolean)_result;
        	}
		}
		// Save is off unless it is set locally or through a binding.
		return false;
	}

	/**
	 * Calls the save method on a data component
	 */
	public void setSave(boolean save) {
		this._save = save;
	}

	/**
	 * Gets the mode of this partial refresh, if any. The 'refreshMode' property
	 * is only used when refreshIds is true.
	 */
	public String getRefreshMode() {
		if(this._refreshMode != null) {
			return this._refreshMode;
		}
        ValueBinding _vb = getValueBinding("refreshMode"); 
        if( _vb != null ) {
        	return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * Sets the mode of this partial refresh, if any. The 'refreshMode' property
	 * is only used when refreshIds is true.
	 */
	public void setRefreshMode(String refreshMode) {
		this._refreshMode = refreshMode;
	}

	
	/**
	 * Checks if the validators for the component hierarchy must be executed
	 */
	public boolean isDisableValidators() {
		if(this._disableValidators != null) {
			return _disableValidators;
		}
        ValueBinding _vb = getValueBinding("disableValidators"); 
        if( _vb != null ) {
        	Object _result = _vb.getValue(getFacesContext());
        	if( _result != null ) {
        		return (Boolean)_result;
        	}
		}
		// Validators run unless they are disabled explicitly.
		return false;
	}

	/**
	 * Enables / disables the validators for this component hierarchy
	 */
	public void setDisableValidators(boolean disableValidators) {
		this._disableValidators = disableValidators;
	}

	/**
	 * Identifies components that should be executed / refreshed during the partial refresh.
	 */
	public String getRefreshId() {
		if(this._refreshId != null) {
			return _refreshId;
		}
        ValueBinding _vb = getValueBinding("refreshId"); 
        if( _vb != null ) {
        	return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * Identifies components that should be executed / refreshed during the partial refresh.
	 */
	public void setRefreshId(String refreshId) {
		this._refreshId = refreshId;
	}


	/**
	 * Checks if this commands executed a partial refresh or not
	 */
	public boolean isPartialRefresh() {
		String mode = getRefreshMode();
		// Both "partial" and "norefresh" count as partial; a null or "complete" mode is a full
		// refresh.
		boolean partialRefresh = StringUtil.equals(mode,MODE_PARTIAL) || StringUtil.equals(mode,MODE_NOREFRESH);
		return partialRefresh;
	}

	/**
	 * Gets the mode of this partial refresh execution, and if any. The 
	 * 'execMode' property is only used when execIds is true.
	 */
	public String getExecMode() {
		if(this._execMode != null) {
			return this._execMode;
		}
        ValueBinding _vb = getValueBinding("execMode"); 
        if( _vb != null ) {
        	return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}
	
	
	/**
	 * Sets the mode of this partial refresh execution, if any. The 
	 * 'execMode' property is only used when execIds is true.
	 */
	public void setExecMode(String execMode) {
		this._execMode = execMode;
	}

	/**
	 * Gets the identifiers of the components that should be executed. Use a single
	 * space-separated list of ids.
	 */
	public String getExecId() {
		if(this._execId != null) {
			return this._execId;
		}
        ValueBinding _vb = getValueBinding("execId"); 
        if( _vb != null ) {
        	return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * Sets the identifiers of the components that should be executed. Use a single
	 * space-separated list of ids.
	 */
	public void setExecId(String execId) {
		this._execId = execId;
	}
	
	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call is initiated.
	 */
	public String getOnStart() {
		if(_onStart != null) {
			return this._onStart;
		}
        ValueBinding _vb = getValueBinding("onStart"); 
        if( _vb != null ) {
        	return (String)_vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call is initiated.
	 */
	public void setOnStart(String onStart) {
		this._onStart = onStart;
	}
	
	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call is completed successfully.
	 */
	public String getOnComplete() {
		if(_onComplete != null) {
			return this._onComplete;
		}
        ValueBinding _vb = getValueBinding("onComplete"); 
        if( _vb != null ) {
        	return (String)_vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call is completed successfully.
	 */
	public void setOnComplete(String onComplete) {
		this._onComplete = onComplete;
	}
	
	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call fails on the server.
	 */
	public String getOnError() {
		if(_onError != null) {
			return this._onError;
		}
        ValueBinding _vb = getValueBinding("onError"); 
        if( _vb != null ) {
        	return (String)_vb.getValue(getFacesContext());
		}
		return null;
	}

	/**
	 * For partial refresh commands, the function to be called by Dojo when the refresh
	 * call fails on the server.
	 */
	public void setOnError(String onError) {
		this._onError = onError;
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponentBase#encodeBegin(javax.faces.context.FacesContext)
	 */
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		super.encodeBegin(context);
		
        // Encode the attached action
		MethodBinding binding = getAction();
		// A binding may be both encodable and an ActionGroup, so both checks run independently and
		// neither uses else.
		if (binding instanceof EncodableObject) {
			EncodableObject scriptAction = (EncodableObject) binding;
			scriptAction.encodeObject(context, this);
		}
		// The Object cast lets the compiler accept an instanceof test between types it considers
		// unrelated.
		if ((Object) binding instanceof ActionGroup) {
			encodeObject(context, this,(ActionGroup) (Object) binding);
		}
	}
	
	// Recursively encode the action groups
	private void encodeObject(FacesContext context, UIComponent component, ActionGroup actions) throws IOException {
		// Nested groups are walked depth-first, so every encodable action at any depth gets
		// encoded against the same component.
		for(MethodBinding childAction : actions.getActions()) {
			if(childAction instanceof EncodableObject) {
				EncodableObject scriptAction = (EncodableObject)childAction;
				scriptAction.encodeObject(context, component);
			}
			if( (Object) childAction instanceof ActionGroup ) {
				encodeObject(context, component, (ActionGroup) (Object) childAction);
			}
		}
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#saveState(javax.faces.context.FacesContext)
	 */
	@Override
	public Object saveState(FacesContext _context) {
		// Eleven slots; the order here must stay in step with restoreState, and any new field
		// needs a new slot in both.
		Object[] _values = new Object[11];
		_values[0] = super.saveState(_context);
		_values[1] = _refreshMode;
		_values[2] = _execMode;
		_values[3] = _navigate;
		_values[4] = _refreshId;
		_values[5] = _execId;
		_values[6] = _onStart;
		_values[7] = _onComplete;
		_values[8] = _onError;
		_values[9] = _save;
		_values[10] = _disableValidators;
		return _values;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#restoreState(javax.faces.context.FacesContext,
	 *      java.lang.Object)
	 */
	@Override
	public void restoreState(FacesContext _context, Object _state) {
		Object[] _values = (Object[])_state;
		super.restoreState(_context, _values[0]);
		_refreshMode = (String)_values[1];
		_execMode = (String)_values[2];
		// The Boolean wrappers keep null, so "unset" survives a round trip and the value binding
		// is consulted again.
		_navigate = (Boolean)_values[3];
		_refreshId = (String)_values[4];
		_execId = (String)_values[5];
		_onStart = (String)_values[6];
		_onComplete = (String)_values[7];
		_onError = (String)_values[8];
		_save = (Boolean)_values[9];
		_disableValidators = (Boolean)_values[10];
	}

	/**
	 * Performs the xp:Navigation on the server if possible
	 */
	public boolean doNavigation(FacesContext _ctx, ActionEvent _event, Object _result) {
		// Always reports that navigation may proceed; _result is ignored here.
		return true;
	}

	/**
	 * Performs the xp:Save on the server if possible
	 */
	public boolean doSave(FacesContext _ctx, ActionEvent _event, Object _result) {
		// An action returning Boolean false blocks the save; any other result, including null,
		// defers to isSave.
		if( _result instanceof Boolean ) {
			if( !((Boolean)_result) ) {
				return false;
			}
		}
		return isSave();
	}
}
