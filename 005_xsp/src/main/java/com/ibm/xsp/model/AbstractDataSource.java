package com.ibm.xsp.model;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.complex.ValueBindingObjectImpl;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Base of the data sources: the data is loaded once into a data container kept in the view
 * (shared by the sources with the same unique id when the data can be shared) and saved back from
 * it. Values computed for the current request are cached in runtime properties.
 */
public abstract class AbstractDataSource extends ValueBindingObjectImpl implements DataSource {

	/** Values computed once per request. */
	protected static class RuntimeProperties implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private String var;
	private String requestParamPrefix;

	// ===========================================================
	//  Properties
	// ===========================================================

	public String getVar() {
		return var;
	}
	public void setVar(String var) {
		this.var = var;
	}
	public String[] getVars() {
		String v = getVar();
		// A null or empty var gives an empty array, never an array holding null or "".
		return v!=null && v.length()>0 ? new String[] { v } : new String[0];
	}
	public String getRequestParamPrefix() {
		// A value set directly wins over the binding. A bound value must be a String or the cast
		// fails.
		if(requestParamPrefix!=null) return requestParamPrefix;
		ValueBinding vb = getValueBinding("requestParamPrefix"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRequestParamPrefix(String requestParamPrefix) {
		this.requestParamPrefix = requestParamPrefix;
	}
	/** The name of a request parameter read by this source, e.g. "documentId" with prefix "p" gives "pdocumentId". */
	protected String prefixRequestParam(String name) {
		String prefix = getRequestParamPrefix();
		return prefix!=null ? prefix+name : name;
	}
	/** Reads the request parameters that set the source properties. */
	public void readRequestParams(FacesContext context, Map<String,Object> params) {
	}

	/** Id of this source in its page. */
	public String getBeanId() {
		String id = getComponent()!=null ? getComponent().getId() : null;
		// For example, component "panel1" with var "doc" gives "panel1:doc". With neither, the id
		// is ":".
		return (id!=null ? id : "") + ":" + (getVar()!=null ? getVar() : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	/** Id of the data: sources with the same unique id read the same data. */
	public String getUniqueId() {
		return composeUniqueId();
	}
	protected abstract String composeUniqueId();
	protected boolean isDataShared() {
		return false;
	}

	// ===========================================================
	//  Runtime properties
	// ===========================================================

	protected RuntimeProperties createRuntimeProperties() {
		return new RuntimeProperties();
	}
	protected void initializeRuntimeProperties(RuntimeProperties rtProps) {
	}
	protected boolean hasRuntimeProperties() {
		// Runtime properties live in the request map, so they last for one request only.
		return requestMap(FacesContext.getCurrentInstance()).get(runtimeKey())!=null;
	}
	protected RuntimeProperties getRuntimeProperties() {
		Map<String,Object> map = requestMap(FacesContext.getCurrentInstance());
		RuntimeProperties p = (RuntimeProperties)map.get(runtimeKey());
		if(p==null) {
			// The properties are initialized before they are stored, so later calls in the request
			// never see them half set up.
			p = createRuntimeProperties();
			initializeRuntimeProperties(p);
			map.put(runtimeKey(), p);
		}
		return p;
	}
	private String runtimeKey() {
		// The key uses this object's identity hash rather than its ids, so two sources sharing
		// data still keep separate runtime properties.
		return "xsp.datasource.rt:"+System.identityHashCode(this); //$NON-NLS-1$
	}
	@SuppressWarnings("unchecked")
	private static Map<String,Object> requestMap(FacesContext context) {
		return context.getExternalContext().getRequestMap();
	}

	// ===========================================================
	//  Data
	// ===========================================================

	/** The data of this source, loaded on first use and then kept in the view. */
	@SuppressWarnings("unchecked")
	public DataContainer getDataContainer() {
		FacesContext context = FacesContext.getCurrentInstance();
		UIViewRoot root = context.getViewRoot();
		// Without a view root the container goes into the request map and is loaded again on the
		// next request.
		Map<String,Object> store = root!=null ? root.getAttributes() : requestMap(context);
		String key = containerKey();
		DataContainer dc = (DataContainer)store.get(key);
		if(dc==null) {
			// Request parameters and runtime properties are set up before load, so load sees the
			// properties they set.
			readRequestParams(context, context.getExternalContext().getRequestParameterMap());
			getRuntimeProperties();
			dc = load(context);
			// A null result is not stored, so every later access tries to load again.
			if(dc!=null) {
				store.put(containerKey(), dc);
			}
		}
		return dc;
	}
	/** Drops the loaded data; the next access loads it again. */
	public void refresh() {
		FacesContext context = FacesContext.getCurrentInstance();
		// This must use the same store and key as getDataContainer, or the data would not be
		// dropped.
		UIViewRoot root = context.getViewRoot();
		(root!=null ? root.getAttributes() : requestMap(context)).remove(containerKey());
	}
	private String containerKey() {
		// The shared key leaves out the bean id, so every source with the same unique id finds one
		// container. For example, "xsp.data.shared:U" versus "xsp.data:panel1:doc:U".
		return isDataShared() ? "xsp.data.shared:"+getUniqueId() : "xsp.data:"+getBeanId()+":"+getUniqueId(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public abstract DataContainer load(FacesContext context) throws FacesExceptionEx;
	public abstract boolean save(FacesContext context, DataContainer data) throws FacesExceptionEx;

	public boolean save(FacesContext context, boolean validate) {
		DataContainer dc = getDataContainer();
		// When there is no container, because load returned null, nothing is saved and the result
		// is false.
		return dc!=null && save(context, dc);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The array order must match restoreState. The fields are saved as set, not the values of
		// their bindings.
		return new Object[] { super.saveState(context), var, requestParamPrefix };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		var = (String)values[1];
		requestParamPrefix = (String)values[2];
	}
}
