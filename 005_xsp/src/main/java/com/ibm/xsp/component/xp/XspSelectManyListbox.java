/*
 * Multi-select list box control: a role property resolved from a local value before its binding, a
 * lazily created list of extra attributes, and the same single-value wrapping as the checkbox
 * group through XspSelectManyCheckbox.values.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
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
public class XspSelectManyListbox extends UISelectMany implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.SelectManyListbox"; //$NON-NLS-1$
	/**
	 * Same renderer id as XspSelectOneListbox; the two differ in component class and base type,
	 * not in renderer.
	 */
	public static final String RENDERER_TYPE = "javax.faces.Listbox"; //$NON-NLS-1$

	private String role;
	private List<Attr> attrs;

	public XspSelectManyListbox() {
		setRendererType(RENDERER_TYPE);
	}

	@Override
	public Object getValue() {
		// Shares the checkbox helper, so a change to values alters both controls.
		return XspSelectManyCheckbox.values(super.getValue());
	}

	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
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
		// Three slots: 0 superclass state, 1 role, 2 attrs; restoreState reads them back by these
		// indexes.
		return new Object[] { super.saveState(context), role, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		role = (String)values[1];
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[2]);
	}
}
