/*
 * Holds the settings of a script element control: charset, source, type, a defer flag, two strings
 * named after dojo, and a list of extra attributes. Each getter returns the directly set value
 * first and otherwise evaluates the value binding of the same name. saveState and restoreState
 * carry the local values in one array whose slot order both methods share.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIOutputEx;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspOutputScript extends UIOutputEx implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.OutputScript"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.Script"; //$NON-NLS-1$

	/**
	 * A null field means unset, which sends the matching getter to its value binding.
	 */
	private String charset;
	private String dojoArgs;
	private String dojoEvent;
	private String src;
	private String type;
	/**
	 * Boxed so that null can mean never set. After setDefer, the binding named defer is not read
	 * again until restoreState replaces the field.
	 */
	private Boolean defer;
	/**
	 * Extra attributes; this stays null until addAttr or setAttrs provides a list.
	 */
	private List<Attr> attrs;

	public XspOutputScript() {
		// Picks the renderer registered under RENDERER_TYPE for this control.
		setRendererType(RENDERER_TYPE);
	}

	public String getCharset() {
		if (charset != null) return charset;
		ValueBinding vb = getValueBinding("charset"); //$NON-NLS-1$
		// The result is null when there is no binding. The cast throws ClassCastException if the
		// expression yields something other than a String.
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getDojoArgs() {
		if (dojoArgs != null) return dojoArgs;
		ValueBinding vb = getValueBinding("dojoArgs"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDojoArgs(String dojoArgs) {
		this.dojoArgs = dojoArgs;
	}
	public String getDojoEvent() {
		if (dojoEvent != null) return dojoEvent;
		ValueBinding vb = getValueBinding("dojoEvent"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDojoEvent(String dojoEvent) {
		this.dojoEvent = dojoEvent;
	}
	public String getSrc() {
		if (src != null) return src;
		ValueBinding vb = getValueBinding("src"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public String getType() {
		if (type != null) return type;
		ValueBinding vb = getValueBinding("type"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isDefer() {
		if (defer != null) return defer.booleanValue();
		ValueBinding vb = getValueBinding("defer"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// Returns false both when no binding exists and when the binding evaluates to null.
		return v != null ? v.booleanValue() : false;
	}
	public void setDefer(boolean defer) {
		this.defer = Boolean.valueOf(defer);
	}

	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		// Keeps the caller's list itself, so later edits to that list show through getAttrs.
		this.attrs = attrs;
	}
	public void addAttr(Attr attr) {
		// The list is created on first use, so a control without extra attributes keeps attrs
		// null.
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 holds the superclass state and slots 1 to 7 follow in this order. restoreState
		// reads the same indices, so a new field must go at the same position in both methods.
		return new Object[] { super.saveState(context), charset, dojoArgs, dojoEvent, src, type, defer, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		charset = (String)values[1];
		dojoArgs = (String)values[2];
		dojoEvent = (String)values[3];
		src = (String)values[4];
		type = (String)values[5];
		defer = (Boolean)values[6];
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[7]);
	}
}
