/*
 * Wraps the faces context made by the JSF implementation, sending the standard calls to it and
 * holding the per-request state of the runtime extensions. The constructor makes the wrapper the
 * thread's current context, createImplicitObjects lets each implicit-object factory set up its
 * objects, and release tears them down before releasing the delegate. The external context,
 * request parameters and data publisher are built lazily on first use and kept for the request.
 * Partial refresh answers come from the request parameter that names the refreshed component.
 * Listeners added during the request are told before rendering and before release.
 */
package com.ibm.xsp.context;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.acf.StripTagsProcessor;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.ComponentData;
import com.ibm.xsp.application.SessionData;
import com.ibm.xsp.component.FacesAjaxComponent;
import com.ibm.xsp.el.ImplicitObjectFactory;
import com.ibm.xsp.event.FacesContextListener;
import com.ibm.xsp.util.DataPublisher;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.TypedUtil;
import com.ibm.xsp.webapp.XspHttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;

/**
 * Faces context wrapping the standard one created by the JSF implementation.
 */
public class FacesContextExImpl extends FacesContextEx {

	private final FacesContext _delegate;
	private ExternalContext _externalContext;
	private RequestParameters _requestParameters;
	private DataPublisher _dataPublisher;
	private FacesAjaxComponent _ajaxComponent;
	private boolean _ajaxRendering;
	private boolean _disableValidators;
	private boolean _errorDisplayed;
	private int _dataSourceMode;
	private int _processState;
	private Object _restoringStateMap;
	private XspHttpServletResponse _xspResponse;
	/**
	 * Created on the first addRequestListener; it stays null when no listener registers, which
	 * both notify loops check.
	 */
	private List<FacesContextListener> _listeners;

	public FacesContextExImpl(FacesContext delegate) {
		this._delegate = delegate;
		// Makes this wrapper the current instance of the thread, which the cast in
		// FacesContextEx.getCurrentInstance relies on.
		setCurrentInstance(this);
	}

	/**
	 * Called once the context of a request is made: the implicit objects of the request (database,
	 * session...) are there from its start to its release.
	 */
	public void createImplicitObjects() {
		for(Iterator<Object> it=getImplicitObjectFactories(); it.hasNext(); ) {
			((ImplicitObjectFactory)it.next()).createImplicitObjects(this);
		}
	}

	private Iterator<Object> getImplicitObjectFactories() {
		ApplicationEx app = getApplicationEx();
		// With no application, the iterator is empty, so creating and destroying implicit objects
		// do nothing.
		return app!=null ? app.getFactoryLookup().getFactories(ImplicitObjectFactory.class) : Collections.<Object>emptyIterator();
	}

	public FacesContext getDelegate() {
		return _delegate;
	}

	protected ExternalContext createExternalContext(ExternalContext delegate) {
		return new ExternalContextEx(delegate);
	}

	@Override
	public ExternalContext getExternalContext() {
		if(_externalContext==null) {
			// While the wrapper is made (it may read the application's properties) the standard one answers
			_externalContext = _delegate.getExternalContext();
			// The field now holds the wrapper, so this and later calls return it; subclasses
			// choose the wrapper by overriding createExternalContext.
			_externalContext = createExternalContext(_externalContext);
		}
		return _externalContext;
	}

	//
	// Runtime extensions
	//
	@Override
	public ApplicationEx getApplicationEx() {
		Application app = getApplication();
		if(app instanceof ApplicationEx) {
			return (ApplicationEx)app;
		}
		// When the application is not an ApplicationEx, this falls back to the instance that
		// ApplicationEx.getInstance gives.
		return ApplicationEx.getInstance();
	}

	@Override
	public String getProperty(String name) {
		ApplicationEx app = getApplicationEx();
		return app!=null ? app.getProperty(name, null) : null;
	}

	@Override
	public RequestParameters getRequestParameters() {
		if(_requestParameters==null) {
			// Built once per context. The constructor reads application options through
			// getProperty, then the request fields below adjust the result, and the customizer
			// services run last, so a service can override what the fields set.
			_requestParameters = new RequestParameters(this);
			// A widget container or the desktop client names the running context and the component in the request
			Map<String,String> fields = TypedUtil.getRequestParameterMap(getExternalContext());
			String running = fields.get("xspRunningContext"); //$NON-NLS-1$
			if(StringUtil.isNotEmpty(running)) {
				// Stored in the session data, so it also answers isRunningContext for later
				// requests of the same session.
				getSessionData().setRunningContext(new String[] { running });
			}
			String id = fields.get("xspComponentId"); //$NON-NLS-1$
			if(StringUtil.isNotEmpty(id)) {
				ComponentData data = new ComponentData(id);
				data.setProxyMode(fields.get("xspProxyMode")); //$NON-NLS-1$
				data.setProxyUrl(fields.get("xspProxyUrl")); //$NON-NLS-1$
				// Kept in the request map under ComponentData.REQUEST_KEY, where getComponentData
				// reads it back; without the id field nothing is stored and getComponentData gives
				// null.
				TypedUtil.getRequestMap(getExternalContext()).put(ComponentData.REQUEST_KEY, data);
			}
			ApplicationEx app = getApplicationEx();
			if(app!=null) {
				List<Object> factories = app.findServices(RequestCustomizerFactory.SERVICE_NAME);
				// Each service gets the same RequestParameters object, so a later service sees the
				// changes that earlier ones made.
				for(Object f: factories) {
					((RequestCustomizerFactory)f).initializeParameters(this, _requestParameters);
				}
			}
		}
		return _requestParameters;
	}

	@Override
	public SessionData getSessionData() {
		Map<String,Object> sessionMap = TypedUtil.getSessionMap(getExternalContext());
		SessionData data = (SessionData)sessionMap.get(SessionData.SESSION_KEY);
		// Made on first use and stored in the session map, so later calls in the same session
		// return the same object.
		if(data==null) {
			data = new SessionData();
			sessionMap.put(SessionData.SESSION_KEY, data);
		}
		return data;
	}

	@Override
	public ComponentData getComponentData() {
		// Set from the request fields when the page runs as a component of a composite application
		return (ComponentData)getExternalContext().getRequestMap().get(ComponentData.REQUEST_KEY);
	}

	@Override
	public DataPublisher getDataPublisher() {
		if(_dataPublisher==null) {
			_dataPublisher = new DataPublisher(this);
		}
		return _dataPublisher;
	}

	@Override
	public ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public Conversation getConversation() {
		// No conversation scope: the state goes to the session map
		return null;
	}

	@Override
	public void addRequestListener(FacesContextListener listener) {
		if(_listeners==null) {
			_listeners = new ArrayList<FacesContextListener>();
		}
		_listeners.add(listener);
	}

	/**
	 * Called by the view handler before it renders the view.
	 */
	public void notifyBeforeRenderingPhase() {
		if(_listeners!=null) {
			// Iterates over a copy, so a listener may add listeners during the callback without a
			// ConcurrentModificationException; listeners added this way are called only on the
			// next notify.
			for(FacesContextListener l: new ArrayList<FacesContextListener>(_listeners)) {
				l.beforeRenderingPhase(this);
			}
		}
	}

	// Partial refresh
	@Override
	public String getPartialRefreshId() {
		// Read through getExternalContext, so parameters replaced by
		// ExternalContextEx.changeParameters decide whether this request is a partial refresh.
		String id = (String)getExternalContext().getRequestParameterMap().get(AjaxUtil.AJAX_COMPID);
		// An empty id counts as no partial refresh.
		return StringUtil.isNotEmpty(id) ? id : null;
	}
	@Override
	public boolean isAjaxPartialRefresh() {
		return getPartialRefreshId()!=null;
	}
	@Override
	public FacesAjaxComponent getAjaxComponent() {
		return _ajaxComponent;
	}
	public void setAjaxComponent(FacesAjaxComponent ajaxComponent) {
		this._ajaxComponent = ajaxComponent;
	}
	@Override
	public boolean isAjaxRendering() {
		return _ajaxRendering;
	}
	@Override
	public void setAjaxRendering(boolean rendering) {
		this._ajaxRendering = rendering;
	}
	@Override
	public boolean isAjaxWholeTreeRendered() {
		return !isAjaxPartialRefresh();
	}
	@Override
	public boolean isAjaxRendered(UIComponent component) {
		return AjaxUtil.isInRenderedChain(this, component);
	}
	@Override
	public UIComponent getSubTreeComponent() {
		String id = getPartialRefreshId();
		// No id or no view yet gives null; otherwise the id is looked up as a full client id from
		// the view root.
		if(id==null || getViewRoot()==null) {
			return null;
		}
		return FacesUtil.findComponentWithFullId(getViewRoot(), id);
	}

	@Override
	public boolean isDisableValidators() {
		return _disableValidators;
	}
	@Override
	public void setDisableValidators(boolean disable) {
		this._disableValidators = disable;
	}
	@Override
	public boolean isErrorDisplayed() {
		return _errorDisplayed;
	}
	@Override
	public void setErrorDisplayed(boolean displayed) {
		this._errorDisplayed = displayed;
	}

	@Override
	public boolean isRunningContext(String context) {
		// True when the name is one of the running contexts stored in the session data, which
		// getRequestParameters sets from the xspRunningContext field.
		return StringUtil.isContainedWithin(context, getSessionData().getRunningContext());
	}

	@Override
	public int getDataSourceMode() {
		return _dataSourceMode;
	}
	public void setDataSourceMode(int mode) {
		this._dataSourceMode = mode;
	}

	@Override
	public String filterHtml(String filter, String html) {
		// A null text, an empty filter name or "identity" returns the text unchanged.
		if(html==null || StringUtil.isEmpty(filter) || filter.equals("identity")) {
			return html;
		}
		// Every other name strips tags. The flag is true only for "acf", so "striptags" or an
		// unknown name give the same processor with false.
		return new StripTagsProcessor(filter.equals("acf")).processMarkup(html);
	}

	@Override
	public void closeProcess(int state, boolean complete) {
		// Stored before anything else, so getProcessState holds the state even when the response
		// is not completed.
		this._processState = state;
		if(complete) {
			// Marks the response complete on the delegate, so FacesController.execute skips
			// rendering.
			responseComplete();
		}
	}
	public int getProcessState() {
		return _processState;
	}

	public void setRestoringStateMap(Object stateMap) {
		this._restoringStateMap = stateMap;
	}
	public Object getRestoringStateMap() {
		return _restoringStateMap;
	}

	public void setXspResponse(XspHttpServletResponse response) {
		this._xspResponse = response;
	}
	public XspHttpServletResponse getXspResponse() {
		return _xspResponse;
	}

	//
	// Delegation to the standard context
	//
	@Override
	public Application getApplication() {
		return _delegate.getApplication();
	}
	@Override
	public Iterator getClientIdsWithMessages() {
		return _delegate.getClientIdsWithMessages();
	}
	@Override
	public FacesMessage.Severity getMaximumSeverity() {
		return _delegate.getMaximumSeverity();
	}
	@Override
	public Iterator getMessages() {
		return _delegate.getMessages();
	}
	@Override
	public Iterator getMessages(String clientId) {
		return _delegate.getMessages(clientId);
	}
	@Override
	public RenderKit getRenderKit() {
		return _delegate.getRenderKit();
	}
	@Override
	public boolean getRenderResponse() {
		return _delegate.getRenderResponse();
	}
	@Override
	public boolean getResponseComplete() {
		return _delegate.getResponseComplete();
	}
	@Override
	public ResponseStream getResponseStream() {
		return _delegate.getResponseStream();
	}
	@Override
	public void setResponseStream(ResponseStream responseStream) {
		_delegate.setResponseStream(responseStream);
	}
	@Override
	public ResponseWriter getResponseWriter() {
		return _delegate.getResponseWriter();
	}
	@Override
	public void setResponseWriter(ResponseWriter responseWriter) {
		_delegate.setResponseWriter(responseWriter);
	}
	@Override
	public UIViewRoot getViewRoot() {
		return _delegate.getViewRoot();
	}
	@Override
	public void setViewRoot(UIViewRoot root) {
		_delegate.setViewRoot(root);
	}
	@Override
	public void addMessage(String clientId, FacesMessage message) {
		_delegate.addMessage(clientId, message);
	}
	@Override
	public void release() {
		// Listeners are told first, on a copy of the list, while the implicit objects still exist;
		// those objects are destroyed next.
		try {
			if(_listeners!=null) {
				for(FacesContextListener l: new ArrayList<FacesContextListener>(_listeners)) {
					l.beforeContextReleased(this);
				}
			}
			for(Iterator<Object> it=getImplicitObjectFactories(); it.hasNext(); ) {
				((ImplicitObjectFactory)it.next()).destroyImplicitObjects(this);
			}
		} finally {
			// Because this is in finally, the delegate is released and the thread's current
			// instance is cleared even when a listener or factory throws.
			_delegate.release();
			setCurrentInstance(null);
		}
	}
	@Override
	public void renderResponse() {
		_delegate.renderResponse();
	}
	@Override
	public void responseComplete() {
		_delegate.responseComplete();
	}
}
