package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.actions.DirtySaveAction;
import com.ibm.xsp.ajax.RenderCallback;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspScriptCollector;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.javascript.JavaScriptInterpreter;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.resource.Resource;
import com.ibm.xsp.resource.ScriptResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;

public class UIViewRootEx2 extends UIViewRootEx implements NamingContainer { 

	public static final String COMPONENT_TYPE = "com.ibm.xsp.UIViewRootEx2"; //$NON-NLS-1$

	public static final String RENDERER_TYPE = "com.ibm.xsp.ViewRootEx"; //$NON-NLS-1$

	public UIViewRootEx2() {
		setRendererType(RENDERER_TYPE);
	}

	// JS interpreter object
	private transient JavaScriptInterpreter _jsInterpreter;
	// Global object
	private transient FBSGlobalObject _globalObject;

	public JavaScriptInterpreter getJSInterpreter() {
		return _jsInterpreter;
	}
	public void setJSInterpreter(JavaScriptInterpreter jsInt) {
		_jsInterpreter = jsInt;
	}

	/**
	 * The global object is created lazily with the current JS context and kept until the transient
	 * data is cleaned or state is restored.
	 */
	public FBSGlobalObject getGlobalObject() {
		if (_globalObject == null) {
			_globalObject = new FBSGlobalObject(JavaScriptUtil.getJSContext());
		}
		return _globalObject;
	}

	@Override
	public void _xspCleanTransientData() {
		// Discards all the transient data
		super._xspCleanTransientData();
		// optionally destroy the libraries, depending on the global configuration
		String param = FacesContextEx.getCurrentInstance().getProperty("xsp.persistence.discardjs"); //$NON-NLS-1$
		// The global object is dropped when the property is unset or "true". Only an explicit
		// other value keeps it, after its libraries and non-JS properties have been stripped.
		if (StringUtil.isEmpty(param) || StringUtil.equals(param,"true")) { //$NON-NLS-1$
			_globalObject = null;
		} else if(_globalObject != null) {
			// Else, we simply remove the JavaScript libraries!
			_globalObject.removeLibraries();
			_globalObject.propCleanNonJSProperties();
		}
		_jsInterpreter = null;
	}
	
	
	
	// State map that also carries the JavaScript global object
	public static class StateMapImpl2 extends StateMapImpl {
		private FBSGlobalObject globalObject;
	}

	public StateMapImpl _xspCreateStateMap() {
		return new StateMapImpl2();
	}

	@Override
	public void _xspSaveState(StateMap smap) {
		StateMapImpl2 st = (StateMapImpl2)smap;
		// tune what we can put in the state
		{
			// the param "xsp.persistence.discardjs" can be true or false
			String param = FacesContextEx.getCurrentInstance().getProperty("xsp.persistence.discardjs"); //$NON-NLS-1$
			// Only the exact value "false" keeps the global object in the state map; unset or any
			// other value stores null. This differs from the cleanup rule, where a value like
			// "yes" also keeps it.
			if (StringUtil.equals(param,"false")) { //$NON-NLS-1$
				if(_globalObject != null) {
					// Else, we simply remove the JavaScript libraries!
					_globalObject.removeLibraries();
					_globalObject.propCleanNonJSProperties();
				}
				// The global object is set before the superclass saves, so the subclass state map
				// is complete when it is handed on.
				st.globalObject = _globalObject;
			} else {
				st.globalObject = null;
			}
		}
		super._xspSaveState(smap);
	}

	@Override
	public void _xspRestoreState(StateMap smap) {
		StateMapImpl2 st = (StateMapImpl2)smap;
		_globalObject = st.globalObject;		
		super._xspRestoreState(smap);
	}

	/**
	 * The collector's begin and end wrap the partial refresh, so scripts added during that refresh
	 * are gathered too. The finally block ensures the end call runs even if the refresh fails.
	 */
	@Override
	protected void _invokePartialRefresh(FacesContextEx context, String clientId) throws IOException  {
		// Inject the script collector between the ViewRoot and its children, to collect partial refreshes as well...
		UIScriptCollector collector = findScriptCollector();
		collector.encodeBegin(context);
		try {
			super._invokePartialRefresh(context, clientId);
		} finally {
			collector.encodeEnd(context);
		}
	}

	@Override
	public void renderMarkup(FacesContext context, RenderCallback renderCallback) throws IOException {
		// When doing normal non-partial rendering Inject the script collector between the ViewRoot and its children, to collect server scripts
		if(renderCallback.isRenderScript(context)){
			UIScriptCollector collector = findScriptCollector();
			collector.encodeBegin(context);
			try {
				super.renderMarkup(context, renderCallback);
			} finally {
				collector.encodeEnd(context);
			}
		}else{
			super.renderMarkup(context, renderCallback);
		}
	}
	/*****************************************************************************************************
	 * Auto Save On Dirty functions
	 * 
	 *****************************************************************************************************/
	public void addModifiedSaveAction(UIFormEx form){
		// Both branches insert the handler at index 0 of the form's children;
		// removeModifiedSaveAction relies on this and removes index 0 only when it holds that
		// handler. In the second branch, if no handler is found nothing is inserted, and a later
		// remove leaves the form's children as they are.
		List<UIComponent> children = TypedUtil.getChildren(form);
		String modifiedControl = getModifiedControl();
		if(StringUtil.isEmpty(modifiedControl)){
			//Create Ajax handler that handles the Dirty Save
			XspEventHandler saveActionEventHandler = new XspEventHandler();
			saveActionEventHandler.setEvent("ondirtysave");
			saveActionEventHandler.setSubmit(true);
			//This will do a full processing, requiring submit=true
			saveActionEventHandler.setRefreshMode("complete");
			saveActionEventHandler.setId("saveActionEventHandler");
			//Set the internal action for the dirty save
			DirtySaveAction dsa = new DirtySaveAction();
			dsa.setComponent(saveActionEventHandler);
			
			saveActionEventHandler.setAction(dsa);
			//Insert the handler as the first child of the form
			children.add(0,saveActionEventHandler);
		}else{
			//Reuse the action of the event handler found under the modified control
			UIComponent control = FacesUtil.findChildComponent(this, modifiedControl);
			XspEventHandler handler = findEventHandler(control);
			if(handler != null){
				XspEventHandler h = new XspEventHandler();
				h.setEvent("ondirtysave");
				h.setSubmit(true);
				h.setRefreshMode("complete");
				h.setImmediate(false);
				h.setAction(handler.getAction());
				h.setId("saveActionEventHandler");
				children.add(0, h);
			}
		}
		
	}
	//Clean up the DirtyHandler we added.
	public void removeModifiedSaveAction(UIFormEx form){
		List<UIComponent> children = TypedUtil.getChildren(form);
		if(!children.isEmpty() && "saveActionEventHandler".equals(children.get(0).getId())){ //$NON-NLS-1$
			children.remove(0);
		}
	}
	
	/**
	 * This is a depth-first search through children only; facets are never descended into. The
	 * match is any UIEventHandler, cast to XspEventHandler.
	 */
	public XspEventHandler findEventHandler(UIComponent c){
		if(c.getChildCount()<=0 && c.getFacets().size()<=0 ){
			return null;
		}
		XspEventHandler found =null;
		List<UIComponent> children = TypedUtil.getChildren(c);
		for(UIComponent c2:children){
			if(c2 instanceof UIEventHandler){
				found =(XspEventHandler) c2;
			}
			if(found == null && c2.getChildCount()>0){
				found = findEventHandler(c2);
			}
			if(found != null){
				break;
			}
		}
		return found;
	}
	protected UIFormEx createAutoForm(){
		UIFormEx form = new XspForm();
		return form;
	}

	@Override
	protected void notifyResourceAdded(Resource resource) {
		// Overriden to handle the ScriptResource creation
		super.notifyResourceAdded(resource);
		if(resource instanceof ScriptResource && !((ScriptResource)resource).isClientSide()) {
			// Those script resources can be added server side
			FacesContext context = FacesContext.getCurrentInstance();
			try {
				// Don't get the interpreter, as we don't want to create one if its null.
				JavaScriptInterpreter interpreter = JavaScriptUtil.getInterpreter(context,false);
				if(interpreter!=null) {
					String type = ((ScriptResource)resource).getType();
					// A null type is treated as JavaScript.
					if(type==null || "text/javascript".equals(type)) { //$NON-NLS-1$
						JavaScriptUtil.addScriptLibrary(interpreter,(ScriptResource)resource);
					}
				}
			} catch(Exception ex) {
				throw new FacesExceptionEx(ex);
			}
		}
	}

	/**
	 * The collector is appended before the other children are built, so it has to end up as child
	 * 0 for findScriptCollector to work.
	 */
	public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
		//Build the script collector, and add it automatically to the view
		XspScriptCollector collector = new XspScriptCollector();
		List<UIComponent> children = TypedUtil.getChildren(this);
		children.add(collector);
		super.buildContents(context, builder, collector);
	}

	/**
	 * This assumes the first child is the script collector added in buildContents; anything
	 * inserted ahead of it breaks the cast.
	 */
	public UIScriptCollector findScriptCollector(){
		List<UIComponent> children = getChildren();
		return (UIScriptCollector) children.get(0);
	}

	public void addScriptOnce(String script){
		findScriptCollector().addScriptOnce(script);
	}
	public void addScript(String script){
		findScriptCollector().addScript(script);
	}
	public void addScriptOnLoad(String script){
		findScriptCollector().addScriptOnLoad(script);
	}
	public void postScript(String script){
		findScriptCollector().postScript(script);
	}

	// The client id is computed once and then kept
	private String _clientId;
	@Override
	public String getClientId(FacesContext context) {
		// The id is computed once and saved in state. For example, an empty id with namespace
		// "_ns1" gives "view_ns1". Later id changes do not affect it.
		if(_clientId==null) {
			_clientId = getId();
			if(StringUtil.isEmpty(_clientId)) {
				_clientId = "view"; //$NON-NLS-1$
			}
			String namespace = context.getExternalContext().encodeNamespace(""); //$NON-NLS-1$
			if(StringUtil.isNotEmpty(namespace)) {
				_clientId = _clientId + namespace;
			}
		}
		return _clientId;
	}

	private MethodBinding _action;
	private MethodBinding _actionListener;
	@Override
	public Object saveState(FacesContext context) {
		Object _values[] = new Object[5];
		_values[0] = super.saveState(context);
		_values[1] = StateHolderUtil.saveMethodBinding(context, _action); 
		_values[2] = StateHolderUtil.saveMethodBinding(context, _actionListener); 
		_values[3] = _clientId;
		// tune what we can put in the state
		{
			String param = FacesContextEx.getCurrentInstance().getProperty("xsp.persistence.discardjs"); //$NON-NLS-1$
			// Slot 4 holds the global object only when the property is exactly "false"; otherwise
			// it stays null, and restoreState then clears the global object.
			if (StringUtil.equals(param,"false")) { //$NON-NLS-1$
				if(_globalObject != null) {
					// Else, we simply remove the JavaScript libraries!
					_globalObject.removeLibraries();
					_globalObject.propCleanNonJSProperties();
				}
				// Save the global object
				_values[4] = _globalObject;
			}
		}
		return _values;
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object _values[] = (Object[])state;
		super.restoreState(context, _values[0]);
		_action = StateHolderUtil.restoreMethodBinding(context, this, _values[1]); 
		_actionListener = StateHolderUtil.restoreMethodBinding(context, this, _values[2]); 
		_clientId = (String)_values[3];	
		_globalObject = (FBSGlobalObject)_values[4];
		// Restore this state only if the *exact* class object matches
		if(UIViewRootEx2.class.equals(getClass())) {
			restoredState(context);
		}
	}
}
