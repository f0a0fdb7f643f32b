package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * This component renders a button with the definitions to support DOJO
 *  
 */
public class UICommandButton extends UICommandEx2 implements FacesDojoComponent,
	ThemeControl, FacesAttrsObject {

	/**
	 * XSP component type
	 */
	public final static String COMPONENT_TYPE = "com.ibm.xsp.UICommandButton";
	
	/**
	 * HTML input type = "submit"
	 */
	public final static String TYPE_SUBMIT = "submit";

	/**
	 * HTML input type = "reset"
	 */
	public final static String TYPE_RESET = "reset";

	/**
	 * HTML input type = "button"
	 */
	public final static String TYPE_BUTTON = "button";
	
	/**
	 * Default value for the button type which is the type "button"
	 */
	public final static String TYPE_DEFAULT = "button";
	
	
	private String type;
	private String dojoType;
	private List<DojoAttribute> dojoAttributes;
	private List<Attr> _attrs;
	
	/* (non-Javadoc)
	 * @see com.ibm.xsp.component.FacesControl#getStyleKitFamily()
	 */
	public String getStyleKitFamily() {
		// Determine whether this is a command
		//   -or- a submit button
		//   -or- a cancel button
		if(getChildCount()>0) {
    		// Only the first onclick event handler decides the family; the loop returns on that
    		// handler, and other events are skipped.
    		List<UIComponent> children = TypedUtil.getChildren(this);
    		for(UIComponent c:children) {
    			if(c instanceof UIEventHandler) {
    				UIEventHandler ev = (UIEventHandler)c;
    				String eventName = ev.getEvent();
    				if(StringUtil.equals(eventName,"onclick")) {
    					// Determine if this is a submit or not
    					if(ev.isSubmit()) {
    						// A submitting save is a Submit button unless immediate, since an
    						// immediate save skips validation.
    						if(ev.isSave()) {
    							if(!ev.isImmediate()) {
    								return "Button.Submit";
    							}
    							return "Button.Command";
    						} else {
        						// A submit that neither saves nor validates (immediate) acts as a
        						// Cancel button.
        						if(ev.isImmediate()) {
        							return "Button.Cancel";
        						}
        						return "Button.Command";
    						}
    					} else {
    						return "Button.Command";
    					}
    				}
    	    	}
    		}
    		// With no onclick handler among the children, the button falls back to the plain
    		// command family.
    		return "Button.Command";
    	}
		return "Button.Command";
	}

	
	/**
	 * Returns the type of the button which may be "submit", "reset" or "button".
	 * @return
	 */
	public String getType() {
		// A locally set value wins over the "type" value binding; with neither, the result is
		// null, not TYPE_DEFAULT.
		if(this.type != null) {
			return this.type;
		}
		ValueBinding _vb = getValueBinding("type"); 
		if(_vb != null) {
			return (String) _vb.getValue(getFacesContext());
		}
		return this.type;
	}
	
	

	/**
	 * Sets the button type.
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}


	/**
	 * Returns the Dojo type of this component, if any.
	 * 
	 */
	public String getDojoType() {
		if(this.dojoType != null) {
			return this.dojoType;
		}
		ValueBinding _vb = getValueBinding("dojoType");
		if(_vb != null) {
			return (String) _vb.getValue(getFacesContext());
		}
		return (null);
	}


	/**
	 * Sets the Dojo type for this component.
	 * 
	 * @param dojoType
	 *            The Dijit widget name. No checking is performed.
	 * 
	 */
	public void setDojoType(String dojoType) {
		this.dojoType = dojoType;
	}


	/**
	 * Returns the list of Dojo attributes.
	 */
	public List<DojoAttribute> getDojoAttributes() {
		return dojoAttributes;
	}


	/**
	 * Adds a Dojo attribute for this component.
	 * 
	 * @param dojoAttribute
	 *            The attribute object
	 */
	public void addDojoAttribute(DojoAttribute dojoAttribute) {
		if(dojoAttributes == null) {
			dojoAttributes = new ArrayList<DojoAttribute>();
		}
		dojoAttributes.add(dojoAttribute);
	}

	
	/**
	 * Sets the Dojo attribute list for this component
	 */
	public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
		this.dojoAttributes = dojoAttributes;
	}

	
	
	/**
	 * Get the list of HTML attributes
	 * 
	 * @return the list of attr elements
	 */
	public List<Attr> getAttrs() {
		return _attrs;
	}
	

	/**
	 * Add a HTML attribute (complex) to this component
	 * 
	 * @param attr
	 */
	public void addAttr(Attr attr) {
		if(_attrs == null) {
			_attrs = new ArrayList<Attr>();
		}
		_attrs.add(attr);
	}
	

	/**
	 * Set the list of HTML attributes for this component
	 * 
	 * @param attrs
	 */
	public void setAttrs(List<Attr> attrs) {
		this._attrs = attrs;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#saveState(javax.faces.context.FacesContext)
	 */
	@Override
	public Object saveState(FacesContext context) {
		// Slot order must match restoreState exactly: super state, type, dojoType, dojo
		// attributes, attrs.
		Object[] values = new Object[5];
		values[0] = super.saveState(context);
		values[1] = this.type;
		values[2] = this.dojoType;
		values[3] = StateHolderUtil.saveList(context, dojoAttributes);
		values[4] = StateHolderUtil.saveList(context, _attrs);
		return values;
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#restoreState(javax.faces.context.FacesContext,
	 *      java.lang.Object)
	 */
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		this.type = (String) values[1];
		this.dojoType = (String) values[2];
		// restoreList is given this component as the parent of the restored attribute objects.
		this.dojoAttributes = StateHolderUtil.<DojoAttribute> restoreList(context, this, values[3]);
		this._attrs = StateHolderUtil.<Attr> restoreList(context, this, values[4]);
	}
}
