package com.ibm.xsp.util;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.context.RequestParameters;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.NamingContainer;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.component.ValueHolder;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;

/**
 * Component tree, rendering and request helpers.
 */
public class FacesUtil {

	/** Hidden field of the form holding the client id of the control that fires an event. */
	public static final String HIDDEN_FIELD_ID = "$$xspsubmitid"; //$NON-NLS-1$

	//
	// Rendering
	//
	public static void renderComponent(FacesContext context, UIComponent component) throws IOException {
		// A component that is not rendered skips its whole subtree, encodeBegin included.
		if(!component.isRendered()) {
			return;
		}
		component.encodeBegin(context);
		// A component that renders its own children does it in encodeChildren. Otherwise each
		// child is rendered here, recursively.
		if(component.getRendersChildren()) {
			component.encodeChildren(context);
		} else {
			renderChildren(context, component);
		}
		component.encodeEnd(context);
	}

	public static void renderChildren(FacesContext context, UIComponent component) throws IOException {
		for(UIComponent c: TypedUtil.getChildren(component)) {
			renderComponent(context, c);
		}
	}

	//
	// Tree navigation
	//
	public static UIViewRoot getViewRoot(UIComponent component) {
		UIComponent c = component;
		// Gives null when no UIViewRoot is above; the cast of null is allowed.
		while(c!=null && !(c instanceof UIViewRoot)) {
			c = c.getParent();
		}
		return (UIViewRoot)c;
	}

	public static UIForm getForm(UIComponent component) {
		for(UIComponent c=component; c!=null; c=c.getParent()) {
			if(c instanceof UIForm) {
				return (UIForm)c;
			}
		}
		return null;
	}

	/**
	 * The form holding the component; throws when there is none.
	 */
	public static UIForm needForm(UIComponent component) {
		UIForm form = getForm(component);
		if(form==null) {
			throw new FacesExceptionEx(null, "The component {0} must be inside a form", component.getId()); //$NLX-FacesUtil.Thecomponent0mustbeinsideaform-1$
		}
		return form;
	}

	public static NamingContainer getNamingContainer(UIComponent component) {
		return getNamingContainer(component, 0);
	}

	/**
	 * The naming container above the component, passing over the given number of nearer ones.
	 */
	public static NamingContainer getNamingContainer(UIComponent component, int skipContainers) {
		// The component itself is not counted; the search starts at its parent. A skip of 1 gives
		// the second naming container up, and a skip of 0 or less gives the nearest.
		int skip = skipContainers;
		for(UIComponent c=component.getParent(); c!=null; c=c.getParent()) {
			if(c instanceof NamingContainer) {
				if(skip>0) {
					skip--;
					continue;
				}
				return (NamingContainer)c;
			}
		}
		return null;
	}

	/**
	 * A descendant of the parent with this id (the search does not enter nested naming
	 * containers' own ids but does look inside them).
	 */
	public static UIComponent findChildComponent(UIComponent parent, String id) {
		return findDescendant(parent, id, false);
	}

	/**
	 * The first descendant, depth first, whose id (or full id) is this one.
	 */
	private static UIComponent findDescendant(UIComponent parent, String id, boolean fullId) {
		// Depth first: a match deep inside an earlier facet or child beats a direct child found
		// later.
		for(Iterator<UIComponent> it=TypedUtil.getFacetsAndChildren(parent); it.hasNext(); ) {
			UIComponent c = it.next();
			// A component with no id has a null full id and never matches.
			if(id.equals(fullId ? getFullId(c) : c.getId())) {
				return c;
			}
			UIComponent found = findDescendant(c, id, fullId);
			if(found!=null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The component with this id, looked for under each parent of the component in turn (the
	 * nearest first).
	 */
	public static UIComponent getComponentFor(UIComponent component, String id) {
		if(id==null) {
			return null;
		}
		// The component is tested, then its descendants, then its parent and the parent's
		// descendants, so the nearest scope wins.
		for(UIComponent c=component; c!=null; c=c.getParent()) {
			if(id.equals(c.getId())) {
				return c;
			}
			UIComponent found = findChildComponent(c, id);
			if(found!=null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Full id: the ids of the naming containers and of the component joined with ':' (no row
	 * index).
	 */
	public static String getFullId(UIComponent component) {
		String id = component.getId();
		if(id==null) {
			return null;
		}
		// Built from the front while climbing. For example, input "i" in naming container "p" in
		// form "f" gives "f:p:i"; naming containers with no id are left out.
		StringBuilder b = new StringBuilder(id);
		for(UIComponent c=component.getParent(); c!=null; c=c.getParent()) {
			if(c instanceof NamingContainer && c.getId()!=null) {
				b.insert(0, ':').insert(0, c.getId());
			}
		}
		return b.toString();
	}

	public static UIComponent findComponentWithFullId(UIComponent root, String fullId) {
		return findDescendant(root, fullId, true);
	}

	/**
	 * True when the id has the form of a client id of the view (its naming containers'
	 * separators included), as opposed to a plain component id.
	 */
	public static boolean isClientId(FacesContext context, String id) {
		// Any id holding the separator counts, e.g. "f:x"; a bare "x" does not.
		return id!=null && id.indexOf(NamingContainer.SEPARATOR_CHAR)>=0;
	}

	/**
	 * True when the component is the one of this client id or is inside it.
	 */
	public static boolean isClientIdChildOf(FacesContext context, UIComponent component, String id) {
		for(UIComponent c=component; c!=null; c=c.getParent()) {
			// Components with no id are skipped, so that getClientId does not give them a
			// generated one.
			if(c.getId()!=null) {
				String cid = c.getClientId(context);
				if(cid.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Id used to find the component again after the view is restored: its full id, or for a
	 * component with no id (JSF gives none to the saved tree) the restore id of its parent, a slash
	 * and its facet name or its place among the children.
	 */
	public static String getRestoreId(FacesContext context, UIComponent component) {
		// A component with an id, or with no parent, is identified by its full id alone.
		if(component==null || component.getId()!=null || component.getParent()==null) {
			return component!=null ? getFullId(component) : null;
		}
		UIComponent parent = component.getParent();
		// indexOf gives -1 for a facet; the facet name then replaces it below.
		String key = Integer.toString(parent.getChildren().indexOf(component));
		for(Map.Entry<String,UIComponent> e: TypedUtil.getFacets(parent).entrySet()) {
			if(e.getValue()==component) {
				key = e.getKey();
			}
		}
		String parentId = getRestoreId(context, parent);
		// For example, the id-less second child of form "f" gives "f/1". A null parent restore id
		// gives "/1".
		return (parentId!=null ? parentId : "")+'/'+key;
	}

	public static UIComponent findRestoreComponent(FacesContext context, String id) {
		if(id==null || context.getViewRoot()==null) {
			return null;
		}
		int slash = id.lastIndexOf('/');
		if(slash<0) {
			return findComponentWithFullId(context.getViewRoot(), id);
		}
		// A slash at index 0 means the parent is the view root.
		UIComponent parent = slash==0 ? context.getViewRoot() : findRestoreComponent(context, id.substring(0, slash));
		String key = id.substring(slash+1);
		// A facet name is tried first. Only when no such facet exists is the key read as a child
		// index. A non-numeric key throws NumberFormatException, and an out-of-range index throws
		// IndexOutOfBoundsException.
		if(parent==null || parent.getFacet(key)!=null) {
			return parent!=null ? parent.getFacet(key) : null;
		}
		return (UIComponent)parent.getChildren().get(Integer.parseInt(key));
	}

	//
	// Values
	//
	public static boolean isDecodeable(UIComponent component) {
		if(!component.isRendered()) {
			return false;
		}
		Map<String,Object> attrs = TypedUtil.getAttributes(component);
		// Only Boolean.TRUE counts here; the text "true" does not.
		return !Boolean.TRUE.equals(attrs.get("disabled")) && !Boolean.TRUE.equals(attrs.get("readonly")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * True when the component or one of its parents is read only.
	 */
	public static boolean isComponentReadOnly(FacesContext context, UIComponent component) {
		for(UIComponent c=component; c!=null; c=c.getParent()) {
			Object ro = TypedUtil.getAttributes(c).get("readonly"); //$NON-NLS-1$
			// Boolean true or the text "true" on any ancestor makes the component read only.
			if(Boolean.TRUE.equals(ro) || "true".equals(ro)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * An event handler result stopping the action: Boolean false or "false".
	 */
	public static boolean isCancelled(Object result) {
		// Null and any other value do not cancel.
		return Boolean.FALSE.equals(result) || "false".equals(result); //$NON-NLS-1$
	}

	/**
	 * A posted checkbox state: "true", "on" or "checked".
	 */
	public static boolean isChecked(Object submitted) {
		// Strings are compared ignoring case, so "ON" is checked; any other text is unchecked.
		if(submitted instanceof Boolean) {
			return ((Boolean)submitted).booleanValue();
		}
		if(submitted==null) {
			return false;
		}
		String s = submitted.toString();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("checked"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The value of an input: submitted value, else local value, else the bound value.
	 */
	public static Object getValue(FacesContext context, UIInput input) {
		// The submitted value wins, then the local value, then the bound value.
		Object v = input.getSubmittedValue();
		if(v!=null) {
			return v;
		}
		if(input.isLocalValueSet()) {
			return input.getLocalValue();
		}
		ValueBinding vb = input.getValueBinding("value"); //$NON-NLS-1$
		return vb!=null ? vb.getValue(context) : input.getValue();
	}

	/**
	 * The value of the component as text, converted by its converter (or the converter of its
	 * type).
	 */
	public static String convertValue(FacesContext context, UIComponent component) {
		Object v;
		// A submitted value is returned as text without going through the converter.
		if(component instanceof EditableValueHolder && ((EditableValueHolder)component).getSubmittedValue()!=null) {
			return ((EditableValueHolder)component).getSubmittedValue().toString();
		}
		if(component instanceof ValueHolder) {
			v = ((ValueHolder)component).getValue();
		} else {
			return null;
		}
		// A null value gives "", while a component holding no value gives null.
		if(v==null) {
			return ""; //$NON-NLS-1$
		}
		Converter conv = ((ValueHolder)component).getConverter();
		// Strings need no converter. When no converter exists for the class, toString is used.
		if(conv==null && !(v instanceof String)) {
			conv = context.getApplication().createConverter(v.getClass());
		}
		return conv!=null ? conv.getAsString(context, component, v) : v.toString();
	}

	/** A variable as an expression names it: the request's, or a data source's of the page (e.g. currentDocument). */
	public static Object resolveRequestMapVariable(FacesContext context, String name) {
		return context.getApplication().getVariableResolver().resolveVariable(context, name);
	}

	public static Object objectToSerializable(FacesContext context, Object o) {
		// A StateHolder is saved through its state even when it is Serializable, so its state
		// comes back on restore.
		if(o instanceof StateHolder || !(o instanceof Serializable)) {
			return StateHolderUtil.saveObjectState(context, o);
		}
		return o;
	}

	public static Object objectFromSerializable(FacesContext context, Object o) {
		// Restored with no component to attach to.
		return StateHolderUtil.restoreObjectState(context, null, o);
	}

	//
	// Request
	//
	public static RequestParameters getRequestParameters(FacesContext context) {
		// The context must be a FacesContextEx, or a ClassCastException is thrown.
		return ((FacesContextEx)context).getRequestParameters();
	}

	public static String getHiddenFieldId() {
		return HIDDEN_FIELD_ID;
	}

	public static String getHiddenFieldValue(FacesContext context) {
		return TypedUtil.getRequestParameterMap(context.getExternalContext()).get(HIDDEN_FIELD_ID);
	}

	public static void addMessage(FacesContext context, UIComponent component, String summary, Throwable t) {
		// The exception message becomes the detail, else the summary is repeated.
		String detail = t!=null && t.getMessage()!=null ? t.getMessage() : summary;
		FacesMessage m = new FacesMessage(FacesMessage.SEVERITY_ERROR, summary, detail);
		// A null client id makes the message global to the view.
		context.addMessage(component!=null ? component.getClientId(context) : null, m);
	}

	//
	// URLs
	//
	public static boolean isAbsoluteUrl(String url) {
		if(url==null) {
			return false;
		}
		int colon = url.indexOf(':');
		// With no colon, or a colon first, only a protocol-relative "//host..." counts as
		// absolute.
		if(colon<=0) {
			return url.startsWith("//"); //$NON-NLS-1$
		}
		for(int i=0; i<colon; i++) {
			char c = url.charAt(i);
			if(!(Character.isLetterOrDigit(c) || c=='+' || c=='-' || c=='.')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The URL with the scheme, host and port of the request added when it has none.
	 */
	public static String makeUrlAbsolute(FacesContext context, String url) {
		if(isAbsoluteUrl(url)) {
			return url;
		}
		javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)context.getExternalContext().getRequest();
		StringBuilder b = new StringBuilder();
		b.append(req.getScheme()).append("://").append(req.getServerName()); //$NON-NLS-1$
		int port = req.getServerPort();
		if(port>0 && !((port==80 && "http".equals(req.getScheme())) || (port==443 && "https".equals(req.getScheme())))) { //$NON-NLS-1$ //$NON-NLS-2$
			b.append(':').append(port);
		}
		// A relative path is taken from the server root, not from the page.
		if(!url.startsWith("/")) { //$NON-NLS-1$
			b.append('/');
		}
		b.append(url);
		return b.toString();
	}

	/**
	 * A link readable by search robots: the session id removed.
	 */
	public static String normalizeLinkForBots(FacesContext context, String href) {
		if(href==null) {
			return null;
		}
		int pos = href.indexOf(";jsessionid="); //$NON-NLS-1$
		if(pos>=0) {
			// The session part ends at the query. For example, "/a.xsp;jsessionid=X?x=1" gives
			// "/a.xsp?x=1". Only the first occurrence is removed.
			int end = href.indexOf('?', pos);
			href = href.substring(0, pos) + (end>=0 ? href.substring(end) : ""); //$NON-NLS-1$
		}
		return href;
	}
}
