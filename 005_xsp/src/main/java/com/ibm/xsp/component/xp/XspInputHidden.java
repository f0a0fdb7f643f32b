/*
 * Hidden input control that fixes its renderer type in the constructor and keeps a list of extra
 * Attr entries. The list starts null and is created on the first addAttr. It is saved at index 1
 * after the inherited state through StateHolderUtil, then rebuilt on restore with this control
 * passed in.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIInputEx;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

/**
 * Control of the page markup, with the component and renderer types of its tag.
 */
public class XspInputHidden extends UIInputEx implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.InputHidden"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "javax.faces.Hidden"; //$NON-NLS-1$

	private List<Attr> attrs;

	public XspInputHidden() {
		setRendererType(RENDERER_TYPE);
	}

	/**
	 * Returns null if nothing was added; the returned list is the control's own, not a copy made
	 * here.
	 */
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
		return new Object[] { super.saveState(context), StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[1]);
	}
}
