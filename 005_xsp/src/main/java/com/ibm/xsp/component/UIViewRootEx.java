package com.ibm.xsp.component;

import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.ajax.RenderCallback;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.model.DataSource;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.resource.Resource;
import com.ibm.xsp.util.StateHolderUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.ContextCallback;
import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.render.Renderer;
import javax.servlet.http.HttpServletRequest;

/**
 * View root of a page: page properties, the resources and data sources of the page, the
 * properties shared by the renderers while encoding, partial refresh and the state map used to
 * keep a view out of its live tree.
 */
public class UIViewRootEx extends UIViewRoot implements FacesComponent {

	/** State of a whole view, kept when the live tree is dropped. */
	public interface StateMap {
		public String getViewId();
	}

	public static class StateMapImpl implements StateMap, Serializable {
		private static final long serialVersionUID = 1L;
		private String viewId;
		private String requestUrl;
		private Object treeState;
		public String getViewId() {
			return viewId;
		}
		public String getRequestUrl() {
			return requestUrl;
		}
		public void savingView(UIViewRootEx root) {
			viewId = root.getViewId();
			requestUrl = root.getRequestUrl();
			// The view id and URL are read before the tree state is saved. Because getRequestUrl
			// falls back to the view id, a null URL here means the view id was also null.
			root._xspSaveState(this);
		}
		public void restoringView(UIViewRootEx root) {
			root._xspRestoreState(this);
		}
	}

	private String pageName;
	private String requestUrl;
	private String viewState;
	private String modifiedControl;
	private String defaultLinkTarget;
	private Boolean enableModifiedFlag;
	private Boolean readonly;
	private Boolean dojoParseOnLoad;
	private Boolean dojoTheme;
	private Boolean loadXspClientDojoUI;
	private List<Resource> resources;
	private List<DataSource> data;
	private Map<String,Object> viewMap;
	/**
	 * The transient fields belong to one request. They are not part of saveState, and
	 * _xspCleanTransientData clears them.
	 */
	private transient int scrollX;
	private transient int scrollY;
	private transient List<Resource> encodeResources;
	private transient Map<String,Object> encodeProperties;

	/** Records the URL of the request creating the view. */
	public UIViewRootEx() {
		FacesContext context = FacesContext.getCurrentInstance();
		// Outside a request, or under a request that is not an HttpServletRequest, requestUrl
		// stays null and getRequestUrl falls back to the view id.
		if(context!=null && context.getExternalContext().getRequest() instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
			String query = request.getQueryString();
			// The URI plus the query string, without scheme or host. For example, "/app/page.xsp"
			// with "a=1" gives "/app/page.xsp?a=1".
			requestUrl = query!=null ? request.getRequestURI()+"?"+query : request.getRequestURI();
		}
	}

	// ===========================================================
	//  Page properties
	// ===========================================================

	public String getPageName() {
		return pageName!=null ? pageName : getViewId();
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	/** The URL that requested the page. */
	public String getRequestUrl() {
		return requestUrl!=null ? requestUrl : getViewId();
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	/** How the view is kept between requests: "fulltree", "delta", "deltaex" or "nostate". */
	public String getViewState() {
		return (String)value("viewState", viewState);
	}
	public void setViewState(String viewState) {
		this.viewState = viewState;
	}
	public boolean shouldSaveState(FacesContext context) {
		// Only the exact value "nostate" stops saving; null or any other value keeps the state.
		return !"nostate".equals(getViewState()); //$NON-NLS-1$
	}
	public String getModifiedControl() {
		return (String)value("modifiedControl", modifiedControl);
	}
	public void setModifiedControl(String modifiedControl) {
		this.modifiedControl = modifiedControl;
	}
	public String getDefaultLinkTarget() {
		return (String)value("defaultLinkTarget", defaultLinkTarget);
	}
	public void setDefaultLinkTarget(String defaultLinkTarget) {
		this.defaultLinkTarget = defaultLinkTarget;
	}
	public boolean isEnableModifiedFlag() {
		return flag("enableModifiedFlag", enableModifiedFlag, false);
	}
	public void setEnableModifiedFlag(boolean enableModifiedFlag) {
		this.enableModifiedFlag = Boolean.valueOf(enableModifiedFlag);
	}
	public boolean isReadonly() {
		return flag("readonly", readonly, false);
	}
	public void setReadonly(boolean readonly) {
		this.readonly = Boolean.valueOf(readonly);
	}
	public boolean isDojoParseOnLoad() {
		return flag("dojoParseOnLoad", dojoParseOnLoad, false);
	}
	public void setDojoParseOnLoad(boolean dojoParseOnLoad) {
		this.dojoParseOnLoad = Boolean.valueOf(dojoParseOnLoad);
	}
	public boolean isDojoTheme() {
		return flag("dojoTheme", dojoTheme, false);
	}
	public void setDojoTheme(boolean dojoTheme) {
		this.dojoTheme = Boolean.valueOf(dojoTheme);
	}
	public boolean isLoadXspClientDojoUI() {
		return flag("loadXspClientDojoUI", loadXspClientDojoUI, false);
	}
	public void setLoadXspClientDojoUI(boolean loadXspClientDojoUI) {
		this.loadXspClientDojoUI = Boolean.valueOf(loadXspClientDojoUI);
	}
	public int getScrollX() {
		return scrollX;
	}
	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}
	public int getScrollY() {
		return scrollY;
	}
	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	/**
	 * The local value wins over a binding of the same name. The boolean setters store a Boolean,
	 * so once one is called its binding is no longer read.
	 */
	private Object value(String name, Object local) {
		if(local!=null) {
			return local;
		}
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? vb.getValue(getFacesContext()) : null;
	}
	private boolean flag(String name, Boolean local, boolean def) {
		Boolean b = (Boolean)value(name, local);
		// A binding that yields null gives the default.
		return b!=null ? b.booleanValue() : def;
	}

	/** The values kept with the view across its requests ("viewScope"). */
	public Map<String,Object> getViewMap() {
		// The map is created on first read, so this never returns null. It is saved with the view
		// state and restored as the same map.
		if(viewMap==null) {
			viewMap = new HashMap<String,Object>();
		}
		return viewMap;
	}

	// ===========================================================
	//  Resources
	// ===========================================================

	/** Resources declared by the page. */
	public List<Resource> getResources() {
		// This never returns null. When no resource has been added, the returned list is
		// immutable, so add resources through addResource.
		return resources!=null ? resources : Collections.<Resource>emptyList();
	}
	public void addResource(Resource resource) {
		if(resources==null) {
			resources = new ArrayList<Resource>();
		}
		resources.add(resource);
		// The hook runs after the resource is already in the list.
		notifyResourceAdded(resource);
	}
	protected void notifyResourceAdded(Resource resource) {
	}

	/** Resources added by the renderers while the page is encoded; each one is kept once. */
	public List<Resource> getEncodeResources() {
		// This may be null when no renderer has added a resource in the current request.
		return encodeResources;
	}
	public void addEncodeResource(Resource resource) {
		if(encodeResources==null) {
			encodeResources = new ArrayList<Resource>();
		}
		// Duplicates are found with Resource.equals. The list keeps the order of first addition.
		if(!encodeResources.contains(resource)) {
			encodeResources.add(resource);
		}
	}
	/**
	 * The context is not used; this behaves like the one-argument form.
	 */
	public void addEncodeResource(FacesContext context, Resource resource) {
		addEncodeResource(resource);
	}
	public Object getEncodeProperty(String name) {
		return encodeProperties!=null ? encodeProperties.get(name) : null;
	}
	public void putEncodeProperty(String name, Object value) {
		if(encodeProperties==null) {
			encodeProperties = new HashMap<String,Object>();
		}
		encodeProperties.put(name, value);
	}

	// ===========================================================
	//  Data sources
	// ===========================================================

	public List<DataSource> getData() {
		return data;
	}
	public void addData(DataSource ds) {
		if(data==null) {
			data = new ArrayList<DataSource>();
		}
		// The source is bound to the view before it is kept; restoreState binds the restored
		// sources again.
		ds.setComponent(this);
		data.add(ds);
	}
	public boolean save() {
		return save(true);
	}
	/**
	 * Saves every data source of the page, those of the view and those of the panels under it.
	 * Returns false as soon as one of them refuses to save.
	 */
	public boolean save(boolean validate) {
		FacesContext context = getFacesContext();
		List<DataSource> all = new ArrayList<DataSource>();
		collectData(this, all);
		for(DataSource ds : all) {
			// Read-only sources are skipped. The sources are saved in tree order, starting with
			// the view's own. The first refusal stops the loop: sources already saved stay saved,
			// and later ones are not tried.
			if(!ds.isReadonly() && !ds.save(context, validate)) {
				return false;
			}
		}
		return true;
	}
	private static void collectData(UIComponent c, List<DataSource> all) {
		// Only the view and UIPanelEx panels hold data sources. All facets and children are
		// walked, including those that are not rendered.
		List<DataSource> l = c instanceof UIViewRootEx ? ((UIViewRootEx)c).getData() : c instanceof UIPanelEx ? ((UIPanelEx)c).getData() : null;
		if(l!=null) {
			all.addAll(l);
		}
		for(Iterator<?> it=c.getFacetsAndChildren(); it.hasNext(); ) {
			collectData((UIComponent)it.next(), all);
		}
	}

	// ===========================================================
	//  Building the tree (FacesComponent)
	// ===========================================================

	public void initBeforeContents(FacesContext context) throws FacesException {
	}
	public void initAfterContents(FacesContext context) throws FacesException {
	}
	public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
		buildContents(context, builder, null);
	}
	/**
	 * Builds the page children under the view; the collector, when given, is already child 0.
	 */
	protected void buildContents(FacesContext context, FacesComponentBuilder builder, UIComponent collector) throws FacesException {
		// The collector is not used here.
		builder.buildAll(context, this, true);
	}

	// ===========================================================
	//  Rendering
	// ===========================================================

	/** The renderer of the view, open to the renderers that wrap it. */
	@Override
	public Renderer getRenderer(FacesContext context) {
		return super.getRenderer(context);
	}

	/**
	 * Renders the content of the view (the caller writes the view's own begin and end around it),
	 * or only the component named by a partial refresh. The script collector is not rendered as
	 * content: a subclass runs it around the content.
	 */
	public void renderMarkup(FacesContext context, RenderCallback renderCallback) throws IOException {
		FacesContextEx ctx = (FacesContextEx)context;
		// A partial refresh without an id renders the whole content.
		if(ctx.isAjaxPartialRefresh() && ctx.getPartialRefreshId()!=null) {
			_invokePartialRefresh(ctx, ctx.getPartialRefreshId());
		} else {
			for(Iterator<?> it=getChildren().iterator(); it.hasNext(); ) {
				UIComponent c = (UIComponent)it.next();
				if(!(c instanceof UIScriptCollector)) {
					FacesUtil.renderComponent(context, c);
				}
			}
		}
	}
	protected void _invokePartialRefresh(FacesContextEx context, String clientId) throws IOException {
		// The callback cannot throw IOException, so the exception is carried out in this array and
		// rethrown once the search ends.
		final IOException[] error = new IOException[1];
		boolean found = invokeOnComponent(context, clientId, new ContextCallback() {
			public void invokeContextCallback(FacesContext ctx, UIComponent target) {
				// A partial refresh writes markup (and collects scripts) only while the target renders
				boolean rendering = AjaxUtil.isRendering(ctx);
				AjaxUtil.setRendering(ctx, true);
				try {
					FacesUtil.renderComponent(ctx, target);
				} catch(IOException e) {
					error[0] = e;
				} finally {
					// The previous flag is restored even when rendering fails, so an outer
					// rendering state is kept.
					AjaxUtil.setRendering(ctx, rendering);
				}
			}
		});
		// An error can only be set when the target was found, so it is reported in place of a
		// not-found failure.
		if(error[0]!=null) {
			throw error[0];
		}
		if(!found) {
			throw new FacesException("Cannot find the component to refresh: "+clientId); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the component with the given client id and runs the callback on it; data components
	 * on the way position their row first.
	 */
	public boolean invokeOnComponent(FacesContext context, String clientId, ContextCallback callback) throws FacesException {
		return invokeOnTree(context, this, clientId, callback);
	}
	static boolean invokeOnTree(FacesContext context, UIComponent c, String clientId, ContextCallback callback) {
		// A data component other than the view root searches its own rows, so that its row is
		// positioned before the client ids below it are compared.
		if(c instanceof UIDataEx && c!=context.getViewRoot()) {
			return ((UIDataEx)c).invokeOnComponent(context, clientId, callback);
		}
		if(clientId.equals(c.getClientId(context))) {
			callback.invokeContextCallback(context, c);
			return true;
		}
		return invokeOnKids(context, c, clientId, callback);
	}
	static boolean invokeOnKids(FacesContext context, UIComponent c, String clientId, ContextCallback callback) {
		for(Iterator<?> it=c.getFacetsAndChildren(); it.hasNext(); ) {
			UIComponent k = (UIComponent)it.next();
			// A naming container whose client id is not a prefix of the target id cannot hold it,
			// so its subtree is skipped. For example, for the target "form1:name", "form2" is
			// skipped. Data components are always entered, because their client ids change with
			// the row.
			if(k instanceof NamingContainer && !(k instanceof UIDataEx) && !clientId.startsWith(k.getClientId(context))) {
				continue;
			}
			if(invokeOnTree(context, k, clientId, callback)) {
				return true;
			}
		}
		return false;
	}

	// ===========================================================
	//  State
	// ===========================================================

	/** Drops what a request computed; the tree stays. */
	public void _xspCleanTransientData() {
		encodeResources = null;
		encodeProperties = null;
		// The tree, the data sources and the view map are kept; only per-request values are
		// dropped.
		scrollX = scrollY = 0;
	}
	public StateMapImpl _xspCreateStateMap() {
		return new StateMapImpl();
	}
	/**
	 * Each call returns a new, empty state map.
	 */
	public StateMapImpl _xspGetStateMap() {
		return _xspCreateStateMap();
	}
	public void _xspSaveState(StateMap smap) {
		((StateMapImpl)smap).treeState = processSaveState(getFacesContext());
	}
	public void _xspRestoreState(StateMap smap) {
		processRestoreState(getFacesContext(), ((StateMapImpl)smap).treeState);
	}
	/** Called once the state of the view has been restored. */
	protected void restoredState(FacesContext context) {
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads this array by index, so a new field must be appended in both places.
		// The transient fields are left out on purpose.
		return new Object[] { super.saveState(context), pageName, requestUrl, viewState, modifiedControl, defaultLinkTarget,
				enableModifiedFlag, readonly, dojoParseOnLoad, dojoTheme, loadXspClientDojoUI,
				StateHolderUtil.saveList(context, resources), StateHolderUtil.saveList(context, data), viewMap };
	}
	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		pageName = (String)values[1];
		requestUrl = (String)values[2];
		viewState = (String)values[3];
		modifiedControl = (String)values[4];
		defaultLinkTarget = (String)values[5];
		enableModifiedFlag = (Boolean)values[6];
		readonly = (Boolean)values[7];
		dojoParseOnLoad = (Boolean)values[8];
		dojoTheme = (Boolean)values[9];
		loadXspClientDojoUI = (Boolean)values[10];
		resources = StateHolderUtil.<Resource>restoreList(context, this, values[11]);
		data = StateHolderUtil.<DataSource>restoreList(context, this, values[12]);
		viewMap = (Map<String,Object>)values[13];
		if(data!=null) {
			for(DataSource ds : data) {
				// Restored sources are bound to this view again, as addData does for new ones.
				ds.setComponent(this);
			}
		}
		// Only an exact UIViewRootEx calls the hook from here. A subclass gets no call from this
		// method.
		if(UIViewRootEx.class.equals(getClass())) {
			restoredState(context);
		}
	}
}
