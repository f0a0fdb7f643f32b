/*
 * Once attached to a parent, this child component registers itself as the renderer component of a
 * UIInputEx parent. It switches the parent's renderer type to the date/time helper type when
 * InputRendererUtil allows it, and walks up the ancestors to turn on the dojo theme in the nearest
 * UIViewRootEx. It has no renderer of its own and reports its parent as the dojo component. Its
 * dojo type and dojo attributes are component state, saved and restored as a three-slot array.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponentDelegate;
import com.ibm.xsp.renderkit.html_basic.InputRendererUtil;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * A component that switches its parent input to the date/time helper renderer and enables the dojo theme in the
 * view root.
 */
public class UIDateTimeHelper extends UIComponentBase implements ThemeControl, FacesDojoComponentDelegate {

	public static final String	PARENT_RENDERER_TYPE	= "com.ibm.xsp.DateTimeHelper";

	public static final String	COMPONENT_FAMILY		= "com.ibm.xsp.dateTimeHelper";

	public static final String	COMPONENT_TYPE			= "com.ibm.xsp.UIDateTimeHelper";

	private String				dojoType;

	private List<DojoAttribute>	dojoAttributes;

	public UIDateTimeHelper() {
		// A null renderer type leaves this component without a renderer of its own; the visible
		// output comes from the parent, whose renderer type setParent may change.
		setRendererType(null);
	}

	@Override
	public void setParent(UIComponent parent) {
		// Calling super first makes getParent return the new parent, which isChangeParentRenderer
		// reads.
		super.setParent(parent);
		if (parent instanceof UIInputEx) {
			UIInputEx ex = (UIInputEx) parent;
			ex.setRendererComponent(this);
		}
		// Update the parent renderer
		if (isChangeParentRenderer()) {
			parent.setRendererType(getParentRendererType());
		}
		// Update some settings in the view root
		UIComponent ancestor = parent;
		// Climbs from the parent until a UIViewRootEx or the top of the tree is reached; a parent
		// not yet placed in a view leaves the dojo theme unchanged.
		while (!(ancestor instanceof UIViewRootEx) && ancestor != null) {
			ancestor = ancestor.getParent();
		}
		if (ancestor instanceof UIViewRootEx) {
			UIViewRootEx rootEx = (UIViewRootEx) ancestor;
			rootEx.setDojoTheme(true);
		}
	}

	public UIComponent getDojoComponent() {
		// Null until setParent has run.
		return getParent();
	}

	protected boolean isChangeParentRenderer() {
		return InputRendererUtil.isAllowChangeRendererToHelper(getParent());
	}

	@Override
	public String getStyleKitFamily() {
		return "InputField.DateTimePicker";
	}

	/*
	 * (non-Javadoc)
	 * @see javax.faces.component.UIComponent#getFamily()
	 */
	@Override
	public String getFamily() {
		return COMPONENT_FAMILY;
	}

	/**
	 * Gets the name of the renderer for the parent.
	 * 
	 * @return the value of the parent renderer component type
	 */
	public String getParentRendererType() {
		return PARENT_RENDERER_TYPE;
	}

	/**
	 * Property dojo type 
	 */	
	public String getDojoType() {
		// A locally set dojo type takes precedence over a "dojoType" value binding; null when
		// neither is present.
		if (null != this.dojoType) {
			return this.dojoType;
		}
		ValueBinding _vb = getValueBinding("dojoType"); //$NON-NLS-1$
		if (_vb != null) {
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}
	public void setDojoType(String dojoType) {
		this.dojoType=dojoType;
	}
	
	public List<DojoAttribute> getDojoAttributes() {
		return this.dojoAttributes;
	}

	public void addDojoAttribute(DojoAttribute attribute) {
		// The list is created lazily, so getDojoAttributes returns null until an attribute is
		// added or a list is set.
		if (null == this.dojoAttributes) {
			this.dojoAttributes = new ArrayList<DojoAttribute>();
		}
		this.dojoAttributes.add(attribute);
	}
	
	public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
		this.dojoAttributes=dojoAttributes;
	}	
		
	/*
	 * (non-Javadoc)
	 * @see javax.faces.component.UIComponentBase#saveState(javax.faces.context.FacesContext)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object saveState(FacesContext context) {
		// Slot order (super state, dojo type, dojo attributes) must match the indexes read back in
		// restoreState.
		Object values[] = new Object[3];
		values[0] = super.saveState(context);
		values[1] = this.dojoType;
		values[2] = StateHolderUtil.saveList(context, this.dojoAttributes);
		return values;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.faces.component.UIComponentBase#restoreState(javax.faces.context.FacesContext, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object values[] = (Object[]) state;
		super.restoreState(context, values[0]);
		this.dojoType=(String) values[1];
		this.dojoAttributes=StateHolderUtil.restoreList(context, this, values[2]);
	}
}
