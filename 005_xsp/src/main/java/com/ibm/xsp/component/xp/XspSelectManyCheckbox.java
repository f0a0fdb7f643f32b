/*
 * Checkbox-group selection control: nine string properties, from access key to dojo type, are each
 * read from a locally set value first and from a same-named value binding second, evaluated on
 * every call. getValue passes the inherited value through values, so a single value reaches the
 * renderer as a one-element array. The dojo attributes and extra attrs are plain lists grown
 * lazily by their add methods. saveState and restoreState carry every local field in a twelve-slot
 * array whose positions must agree.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UISelectMany;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspSelectManyCheckbox extends UISelectMany implements FacesDojoComponent, FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.SelectManyCheckbox"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "javax.faces.Checkbox"; //$NON-NLS-1$

	/**
	 * A null field means not set locally, so the getter falls through to the binding.
	 */
	private String accesskey;
	private String dir;
	private String lang;
	private String legend;
	private String role;
	private String style;
	private String styleClass;
	private String title;
	private String dojoType;
	private List<DojoAttribute> dojoAttributes;
	private List<Attr> attrs;

	public XspSelectManyCheckbox() {
		setRendererType(RENDERER_TYPE);
	}

	/** A one-value item (of a document) is selected as a list of one: JSF 1.1 renders arrays and lists only. */
	@Override
	public Object getValue() {
		return values(super.getValue());
	}
	/**
	 * Also used by XspSelectManyListbox. Null, any List and any array, primitive arrays included,
	 * pass through unchanged; anything else is wrapped, so the String "red" becomes new
	 * Object[]{"red"}. The null test runs first, so getClass is never called on null.
	 */
	static Object values(Object v) {
		return v==null || v instanceof List || v.getClass().isArray() ? v : new Object[] { v };
	}

	public String getAccesskey() {
		// A local value, even an empty string, hides the binding; setting null brings the binding
		// back. The binding result is cast to String, not converted.
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getLang() {
		if (lang != null) return lang;
		ValueBinding vb = getValueBinding("lang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getLegend() {
		if (legend != null) return legend;
		ValueBinding vb = getValueBinding("legend"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLegend(String legend) {
		this.legend = legend;
	}
	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getStyle() {
		if (style != null) return style;
		ValueBinding vb = getValueBinding("style"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getStyleClass() {
		if (styleClass != null) return styleClass;
		ValueBinding vb = getValueBinding("styleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}
	public String getTitle() {
		if (title != null) return title;
		ValueBinding vb = getValueBinding("title"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDojoType() {
		if (dojoType != null) return dojoType;
		ValueBinding vb = getValueBinding("dojoType"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDojoType(String dojoType) {
		this.dojoType = dojoType;
	}
	public List<DojoAttribute> getDojoAttributes() {
		return dojoAttributes;
	}
	public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
		this.dojoAttributes = dojoAttributes;
	}
	public void addDojoAttribute(DojoAttribute dojoAttribute) {
		// getDojoAttributes stays null until this first call or a setDojoAttributes call. A list
		// passed to the setter is stored by reference and appended to here.
		if (dojoAttributes == null) dojoAttributes = new ArrayList<DojoAttribute>();
		dojoAttributes.add(dojoAttribute);
	}

	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		this.attrs = attrs;
	}
	public void addAttr(Attr attr) {
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 holds the superclass state, slots 1 to 9 the string fields in declaration order,
		// slot 10 the dojo attributes and slot 11 the attrs. A new field must be appended here and
		// read at the same index in restoreState.
		return new Object[] { super.saveState(context), accesskey, dir, lang, legend, role, style, styleClass, title, dojoType, StateHolderUtil.saveList(context, dojoAttributes), StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		accesskey = (String)values[1];
		dir = (String)values[2];
		lang = (String)values[3];
		legend = (String)values[4];
		role = (String)values[5];
		style = (String)values[6];
		styleClass = (String)values[7];
		title = (String)values[8];
		dojoType = (String)values[9];
		// restoreList is given this component along with the saved slot; the type argument only
		// fixes the element type of the returned list.
		dojoAttributes = StateHolderUtil.<DojoAttribute>restoreList(context, this, values[10]);
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[11]);
	}
}
