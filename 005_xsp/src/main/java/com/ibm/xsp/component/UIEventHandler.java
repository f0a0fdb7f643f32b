/*
 * An event handler component that ties client handlers, a server script, target ids and named
 * parameters to an event name. When no action is set and the event submits, is immediate, does not
 * save and refreshes completely, getAction supplies a shared constant binding built from
 * "xsp-success". During encodeBegin the declared parameters' values are stored in a map keyed by
 * client id. When an event from this component is broadcast, those values are pushed into the
 * context's data publisher for the length of the broadcast and revoked afterwards. queueEvent
 * copies this component's immediate flag onto a UICommand parent before queuing, and all state is
 * saved as a nine-slot array.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.binding.ConstantMethodBinding;
import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.event.ClientEventHandler;
import com.ibm.xsp.util.DataPublisher;
import com.ibm.xsp.util.StateHolderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.NamingContainer;
import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;

public class UIEventHandler extends UICommandEx2 implements NamingContainer,FacesParentReliantComponent {
	
	public static final String	COMPONENT_TYPE	= "com.ibm.xsp.UIEventHandler";
	
	public static final String	RENDERER_TYPE	= "com.ibm.xsp.EventHandler";
	
	private String _event;
	
	private List<ClientEventHandler> _handlers;
	
	private boolean _submit;
	
	private boolean _submit_set;
	
	private List<Parameter> _parameters;
	
	private Map<String, Map<String, Object>> _parameterValues;

	private MethodBinding _script;
	
	/**
	 * Starts as the shared empty list; addFor swaps in a mutable list on first use, and saveState
	 * stores null for an empty list.
	 */
	private List<String> _forIds = Collections.emptyList();
	
	// Constant outcome used as the action when no action is set
	private static final String OUTCOME = "xsp-success";
	/**
	 * Shared by every instance, since it holds only the constant outcome.
	 */
	private static final ConstantMethodBinding BINDING = new ConstantMethodBinding(OUTCOME);
	
	public UIEventHandler() {
		setRendererType(RENDERER_TYPE);
	}
	
	public void addParameter(Parameter parameter) {
		if(_parameters==null) {
			_parameters = new ArrayList<Parameter>();
		}
		_parameters.add(parameter);
	}
	
	public List<Parameter> getParameters() {
		return _parameters;
	}
	
	public void addFor(String id) {
		// The initial empty list rejects add, so it is replaced before the first id is added; once
		// non-empty, the same list keeps growing.
		if(_forIds.isEmpty()) {
			this._forIds= new ArrayList<String>();
		}
		_forIds.add(id);
	}
	
	public List<String> getFor() {
		return this._forIds;
	}
	
	public MethodBinding getScript() {
		return _script;
	}
	
	public void setScript(MethodBinding script) {
		this._script = script;
	}
	
	public String getEvent() {
  		if (null != _event){
 			return _event;
  		}
  		ValueBinding _vb = getValueBinding("event");
		if(_vb != null) {
			return (String)_vb.getValue(getFacesContext());
		}
		return null;
	}
	
	public void setEvent(String event) {
		this._event = event;
	}
	
	public ClientEventHandler[] getHandlers() {
		if (null != _handlers){
			// Returns a new array copied from the local list; the "handlers" value binding is
			// consulted only when no handler was ever added.
			return _handlers.toArray(new ClientEventHandler[_handlers.size()]);
		}
  		ValueBinding _vb = getValueBinding("handlers");
  		if(_vb != null) {
  			return (ClientEventHandler[])_vb.getValue(getFacesContext());
  		}
 		return null;
	}
	
	public void addHandler(ClientEventHandler handler) {
		if(_handlers==null) {
			_handlers = new ArrayList<ClientEventHandler>();
		}
		_handlers.add(handler);
	}
	
	public boolean isSubmit() {
		// _submit_set tells an explicit false apart from the default; with no local value or
		// binding, or when the binding yields null, submit is true.
		if (this._submit_set){
			return this._submit;
		}

		ValueBinding _vb = getValueBinding("submit"); //$NON-NLS-1$
		if (_vb != null) {
			Object _result = _vb.getValue(getFacesContext());
			if (null == _result) {
				return true;
			}
			return (Boolean) _result;
		}
		
		return true;
	}
	
	public void setSubmit(boolean submit) {
		this._submit=submit;
		this._submit_set=true;
	}
	
	protected boolean isSuccessOutcome() {
		// Only a submitting, non-saving, immediate event with a complete refresh uses the success outcome
		boolean isComplete = "complete".equals(this.getRefreshMode());
		// For example, submit left at its default true, save false, immediate true and refresh
		// mode "complete" give true; changing any one of these gives false.
		if(isSubmit() && !isSave() && isImmediate() && isComplete) {
			return true;
		}
		return false;
	}
	
	@Override
	public MethodBinding getAction() {
		Object action = super.getAction();
		// Fall back to the constant success outcome when no action is set
		if(action==null && isSuccessOutcome()) {
			action = BINDING;
		}
		return (MethodBinding)action;
	}
	
	@Override
	public void queueEvent(FacesEvent event) {
		// Immediate should be in sync with the parent
		UIComponent parent = getParent();
		// Only a UICommand parent is updated; other parents keep their own immediate setting.
		if(parent instanceof UICommand) {
			((UICommand)parent).setImmediate(isImmediate());
		}
		super.queueEvent(event);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object saveState(FacesContext context) {
		Object[] values = new Object[9];
		values[0] = super.saveState(context);
		values[1] = _event;
		values[2] = StateHolderUtil.saveList(context, _handlers);
		// Both submit flags are saved so that an explicit false survives restore instead of
		// reverting to the default true.
		values[3] = _submit?Boolean.TRUE:Boolean.FALSE;
		values[4] = _submit_set?Boolean.TRUE:Boolean.FALSE;
		values[5] = StateHolderUtil.saveList(context, _parameters);
		values[6] = _parameterValues;
		values[7] = StateHolderUtil.saveMethodBinding(context, _script);
		// An empty for-list is saved as null and restored as the shared empty list, which keeps
		// addFor's isEmpty check working after restore.
		values[8] = _forIds.isEmpty()?null:StateHolderUtil.saveList(context, _forIds, false);
		return values;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(FacesContext context, Object value) {
		Object[] values = (Object[])value;
		super.restoreState(context,values[0]);
		_event = (String)values[1];
		_handlers = StateHolderUtil.restoreList(context, this, values[2]);
		_submit = (Boolean)values[3];
		_submit_set = (Boolean)values[4];
		_parameters = StateHolderUtil.restoreList(context, this, values[5]);
		_parameterValues = (Map<String, Map<String, Object>>)values[6];
		_script = StateHolderUtil.restoreMethodBinding(context, this, values[7]);
		if(values[8]==null) {
			_forIds = Collections.emptyList();
		} else {
			_forIds = StateHolderUtil.restoreList(context, this, values[8]);
		}
	}
	
	public void changedParent(FacesContext context, UIComponent oldParent, UIComponent newParent) {
	}
	
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		super.encodeBegin(context);
		
		// Each render re-reads every parameter value and overwrites the entry with the same name
		// in this client id's map; parameters sharing a name keep the last value.
		List<Parameter> parameters = getParameters();
		if (null != parameters) {
			Map<String, Object> map = createParametersMap(context);
			
			Iterator<Parameter> i = parameters.iterator();
			while (i.hasNext()) {
				Parameter parameter = i.next();
				map.put(parameter.getName(), parameter.getValue());
			}
			return;
		}		

		
	}
	
	@Override
	public void broadcast(FacesEvent facesEvent) throws AbortProcessingException {
		// Only events whose source is this component get the parameter values; events from other
		// sources go straight to the superclass.
		if (facesEvent.getSource() == this){
			Map<String, Object> map = getParametersMap(FacesContext.getCurrentInstance());
			// No map means encodeBegin stored nothing for this client id, so the event is
			// broadcast without publishing anything.
			if (null != map) {
				
				FacesContext context = FacesContext.getCurrentInstance();			
				DataPublisher dataPublisher = ((FacesContextEx) context).getDataPublisher();
				
				List<DataPublisher.ShadowedObject> shadowed = dataPublisher.createShadowedList();
				for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
					String key = i.next();
					// Each parameter is published under its name while the superclass broadcast
					// runs; the finally block revokes them even when the broadcast throws.
					dataPublisher.pushObject(shadowed, key, map.get(key));
				}		
				try {
					super.broadcast(facesEvent);
				} finally {
					dataPublisher.revokeControlData(shadowed, this);
				}
				
				return;
			}
		}
		
		super.broadcast(facesEvent);
	}
	
	private Map<String, Object> getParametersMap(FacesContext context){
		if (this._parameterValues != null){
			// Values are looked up by the current client id, so renders under different client ids
			// keep separate parameter maps.
			String clientId = getClientId(context);
			Map<String, Object> map = _parameterValues.get(clientId);	
			return map;
		}
		return null;
	}
	
	private Map<String, Object> createParametersMap(FacesContext context){
		if (this._parameterValues == null){
			this._parameterValues = new HashMap<String, Map<String, Object>>();
		}
		String clientId = getClientId(context);
		Map<String, Object> map = _parameterValues.get(clientId);
		// The inner map is created once per client id and reused by later renders, which overwrite
		// its entries.
		if(null == map) {
			map = new HashMap<String, Object>();
			_parameterValues.put(clientId, map);
		}
		return map;
	}
}
