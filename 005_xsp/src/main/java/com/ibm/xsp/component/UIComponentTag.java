package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.xp.XspDiv;
import com.ibm.xsp.component.xp.XspLineBreak;
import com.ibm.xsp.component.xp.XspParagraph;
import com.ibm.xsp.component.xp.XspSpan;
import com.ibm.xsp.component.xp.XspTable;
import com.ibm.xsp.component.xp.XspTableCell;
import com.ibm.xsp.component.xp.XspTableRow;
import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * This class is the implementation for all the XSP tag.
 *  
 */
public abstract class UIComponentTag extends UIComponentBase implements ThemeControl, FacesDojoComponent,
	FacesAttrsObject {

	private String dojoType;
	private List<DojoAttribute> dojoAttributes;
	private List<Attr> _attrs;
	
	/**
	 * XSP component family.
	 */
	public final static String COMPONENT_FAMILY = "com.ibm.xsp.Tag";
	
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponentBase#_xspCleanTransientData()
	 */
	public void _xspCleanTransientData() {
		// The cast assumes the list is an ArrayList; a different list type passed to
		// setDojoAttributes would throw ClassCastException here.
		if( dojoAttributes != null ) {
			((ArrayList)dojoAttributes).trimToSize();
		}
	}
	
	/**
	 * Returns the style-kit family name for a given tag.
	 */
	public String getStyleKitFamily() {
		// The class is matched exactly, so subclasses of these tags get no family and return null.
		Class c = this.getClass();
		if(c==XspDiv.class) {
			return "HtmlDiv";
		}
		if(c==XspLineBreak.class) {
			return "HtmlBr";
		}
		if(c==XspParagraph.class) {
			return "HtmlP";
		}
		if(c==XspSpan.class) {
			return "HtmlSpan";
		}
		if(c==XspTable.class) {
			return "HtmlTable";
		}
		if(c==XspTableCell.class) {
			return "HtmlTd";
		}
		if(c==XspTableRow.class) {
			return "HtmlTr";
		}
		return null;
	}
	

	/**
	 * Returns the XSP component family.
	 */
	public String getFamily() {
		return COMPONENT_FAMILY;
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
		return null;
	}


	/**
	 * Sets the Dojo type for this component.
	 * 
	 * @param value
	 *            The Dijit widget name. No checking is performed.
	 * 
	 */
	public void setDojoType(String value) {
		this.dojoType = value;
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
		_attrs = attrs;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#saveState(javax.faces.context.FacesContext)
	 */
	@Override
	public Object saveState(FacesContext _context) {
		
		// Slot order must match restoreState: super state, dojoType, dojo attributes, attrs.
		Object[] _values = new Object[4];
		_values[0] = super.saveState(_context);
		_values[1] = dojoType;
		_values[2] = StateHolderUtil.saveList(_context, dojoAttributes);
		_values[3] = StateHolderUtil.saveList(_context, this._attrs);
		return _values;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponentBase#restoreState(javax.faces.context.FacesContext,
	 *      java.lang.Object)
	 */
	@Override
	public void restoreState(FacesContext _context, Object state) {
		Object[] _values = (Object[])state;
		super.restoreState(_context, _values[0]);
		dojoType = (String)_values[1];
		// restoreList is given this component as the parent of the restored objects.
		dojoAttributes = (List<DojoAttribute>)StateHolderUtil.restoreList(_context, this, _values[2]);
		_attrs = (List<Attr>)StateHolderUtil.restoreList(_context, this, _values[3]);
	}

}
