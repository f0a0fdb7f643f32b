/*
 * Single-selection component that carries a dojo type and a list of dojo attributes for its
 * renderer. The dojo type comes from the local value or else from the dojoType binding. The
 * attribute list is held only locally and is saved and restored as a list through StateHolderUtil.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UISelectOne;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Single selection list that can be rendered as a dojo widget.
 */
public class UISelectOneEx extends UISelectOne implements FacesDojoComponent {

	private String dojoType;
	private List<DojoAttribute> dojoAttributes;

	public String getDojoType() {
		if(dojoType!=null) return dojoType;
		ValueBinding vb = getValueBinding("dojoType"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDojoType(String dojoType) {
		this.dojoType = dojoType;
	}
	/**
	 * Returns null until an attribute list is set or an attribute is added.
	 */
	public List<DojoAttribute> getDojoAttributes() {
		return dojoAttributes;
	}
	public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
		this.dojoAttributes = dojoAttributes;
	}
	/**
	 * Creates the list on the first add; attributes keep their add order, and duplicates are kept.
	 */
	public void addDojoAttribute(DojoAttribute dojoAttribute) {
		if(dojoAttributes==null) {
			dojoAttributes = new ArrayList<DojoAttribute>();
		}
		dojoAttributes.add(dojoAttribute);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Index 1 holds dojoType and index 2 the saved attribute list, in the order restoreState
		// reads them.
		return new Object[] { super.saveState(context), dojoType, StateHolderUtil.saveList(context, dojoAttributes) };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		dojoType = (String)values[1];
		dojoAttributes = StateHolderUtil.<DojoAttribute>restoreList(context, this, values[2]);
	}
}
