/*
 * Link output component that adds display text, a list of parameters and extra attributes to
 * UIOutputEx and renders with the LinkEx renderer. getText prefers an explicit text, then a "text"
 * binding whose value is turned into a string. saveState and restoreState carry the parameters,
 * the text and the attrs in a fixed slot order.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;

/**
 * An XSpot UIOutputLink extended component.
 * <p>
 * This component is also part of the XPages component tag library.
 * </p>
 * 
 * @see UIComponent
 * @see UIOutputEx
 * @see UIOutput
 * 
 */
public class UIOutputLink extends UIOutputEx implements ThemeControl,FacesAttrsObject {

	private String _text;
	private List<Parameter> _parameters;
	private List<Attr> _attrs;

    /**
     * Default renderer type
     * <p>
     * <strong>Value: {@value}</strong>
     * </p>
     */
	public static final String RENDERER_TYPE = "com.ibm.xsp.LinkEx";
	
	public UIOutputLink() {
		super();
		setRendererType(RENDERER_TYPE);
	}
	
	public String getStyleKitFamily() {
		return "Link";
	}
	
	public void setText(String newValue){
		_text = newValue;
	}
	public String getText(){
		// An explicit text always wins over the "text" binding.
		if(_text!=null) return _text;
		ValueBinding vb = getValueBinding("text");
		if(vb != null){
			FacesContext context = getFacesContext();
			Object x = vb.getValue(context);
			if(x!=null){
				if(x instanceof String){
					return (String)x;
				}
				// A non-string binding value is formatted by the converter the application
				// registers for its class, for example a Date converter; without one, toString is
				// used.
				Converter converter = context.getApplication().createConverter(x.getClass());
				if(converter!=null) {
					return converter.getAsString(context, this, x);
				}else{
					return x.toString();
				}
			}
		}
		// Also reached when the binding yields null.
		return null;
	}
	
	public void addParameter(Parameter param){
	    // The list is created lazily, so getParameters returns null until the first parameter is
	    // added.
	    if (_parameters == null) {
	        _parameters = new ArrayList<Parameter>();
	    }
	    _parameters.add(param);
	}
	public List<Parameter> getParameters(){
		return _parameters;
	}
	
	////////////////////////////////////////////////////////////////////
	// Attrs support
	////////////////////////////////////////////////////////////////////
	
	public List<Attr> getAttrs(){
		return _attrs;
	}
	public void addAttr(Attr attr) {
	    if (_attrs == null) {
	        _attrs = new ArrayList<Attr>();
	    }
		_attrs.add(attr);
	}
	public void setAttrs(List<Attr> attrs) {
        _attrs = attrs;
    }
    
    ////////////////////////////////////////////////////////////////////
    // State Holder
    ////////////////////////////////////////////////////////////////////

	public Object saveState(FacesContext context) {
		// The slot order must match restoreState: superclass state, parameters, text, then attrs.
		Object[] values = new Object[4];
		values[0] = super.saveState(context);
		// Save the parameter list
		values[1] = StateHolderUtil.saveList(context,_parameters);
		values[2] = _text;
		// Save the attrs
		values[3] = StateHolderUtil.saveList(context, _attrs);
		return values;
	}
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		// Restore the parameter list
		_parameters= StateHolderUtil.restoreList(context,this,values[1]);
		_text = (String)values[2];
		// Restore the attrs
		_attrs = StateHolderUtil.restoreList(context,this,values[3]); 
	}
}
