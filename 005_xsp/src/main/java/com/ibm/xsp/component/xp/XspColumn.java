/*
 * Table column with a style, a style class and extra attributes. Each getter returns a locally set
 * value and otherwise evaluates the value binding of the same name, giving null when neither
 * exists. State is a four-entry array that is read back by the same indexes.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIColumnEx;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspColumn extends UIColumnEx implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.Column"; //$NON-NLS-1$

	private String style;
	private String styleClass;
	private List<Attr> attrs;

	public String getStyle() {
		if (style != null) return style;
		ValueBinding vb = getValueBinding("style"); //$NON-NLS-1$
		// The binding's value is cast, so a binding that yields a non-String throws
		// ClassCastException.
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

	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		this.attrs = attrs;
	}
	public void addAttr(Attr attr) {
		// The list is created on the first add; duplicates are kept in insertion order.
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The order must match restoreState: 0 is the super state, 1 is style, 2 is styleClass and
		// 3 is the attribute list.
		return new Object[] { super.saveState(context), style, styleClass, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		style = (String)values[1];
		styleClass = (String)values[2];
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[3]);
	}
}
