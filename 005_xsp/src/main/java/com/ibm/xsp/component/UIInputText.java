/*
 * Text input component that renders either as a normal edit box or, once password is set to true,
 * with the javax.faces.Secret renderer. The theme family comes from the renderer component when
 * that is a ThemeControl, otherwise from the password flag. Redisplay and the extra attributes are
 * kept as fields, and saveState and restoreState carry the flags and the attrs list across
 * requests.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * An XSpot UIInputEx extended component.
 * <p>
 * This component is also part of the XPages component tag library.
 * </p>
 * 
 * @see UIComponent
 * @see UIInputEx
 * @see UIInput
 * 
 */
public class UIInputText extends UIInputEx implements FacesAttrsObject {

    public static final String PASSWORD_RENDERER_TYPE = "javax.faces.Secret";
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIInputText";

	////////////////////////////////////////////////////////////////////
	// Style Kit Family
	////////////////////////////////////////////////////////////////////
	public String getStyleKitFamily() {
		// A renderer component that is a ThemeControl decides the family ahead of the password
		// check.
		if(getRendererComponent()!=null && getRendererComponent() instanceof ThemeControl) {
			ThemeControl xx = (ThemeControl)getRendererComponent();
			return xx.getStyleKitFamily();
		}
		if(isPassword()) {
			return "InputField.Secret";
		}
		return "InputField.EditBox";
	}
	
	////////////////////////////////////////////////////////////////////
	// Password
	// Note: We are overlaying on top of javax.faces.Secret logic.  
	////////////////////////////////////////////////////////////////////

	private boolean _password = false;
	private boolean _password_set = false;
	public boolean isPassword() {
		// Reads only the field, with no value binding lookup, so a "password" binding does not
		// affect it.
		return this._password;
	}
	public void setPassword(boolean password) {
		_password = password;
		_password_set = true;
		// Changes the renderer type right away, so the Secret renderer is chosen before the
		// component is rendered.
		updateRendererType();
	}
	
	protected void updateRendererType(){
		// Only the true case changes the renderer type; setting password to false leaves the
		// current renderer type as it is.
		if(isPassword()){
			setRendererType(PASSWORD_RENDERER_TYPE);
		}
	}

	////////////////////////////////////////////////////////////////////
	// Attribute redisplay (for password)
	////////////////////////////////////////////////////////////////////
	
	private boolean _redisplay = false;
	private boolean _redisplay_set = false;

	public boolean isRedisplay() {
		// An explicit setRedisplay value wins; otherwise a "redisplay" binding is read, where a
		// null result counts as false.
		if(_redisplay_set) return _redisplay;

		ValueBinding vb = getValueBinding("redisplay");
		if( vb!= null ){
			Object x = vb.getValue(getFacesContext());
			if(x==null) return false;
			return (Boolean)x;
		}		
		// Reached only when neither an explicit value nor a binding exists, so it returns the
		// field's initial false.
		return _redisplay;
	}

	/**
	 * @param redisplay The redisplay to set.
	 */
	public void setRedisplay(boolean redisplay) {
		_redisplay = redisplay;
		_redisplay_set = true;
	}

    ////////////////////////////////////////////////////////////////////
	// Attrs support
	////////////////////////////////////////////////////////////////////
	
	private List<Attr> _attrs;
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
	
	public Object saveState(FacesContext _context){
		// Six slots whose order must match restoreState: superclass state, the password and
		// redisplay values with their set flags, then the attrs.
		Object values[] = new Object[6];
		values[0] = super.saveState(_context);
		values[1] = Boolean.valueOf(_password);
		values[2] = Boolean.valueOf(_password_set);
		values[3] = Boolean.valueOf(_redisplay);
		values[4] = Boolean.valueOf(_redisplay_set);
		// Save the attrs
		values[5] = StateHolderUtil.saveList(_context, _attrs);
		return values;
	}
	public void restoreState(FacesContext _context, Object _state){
		Object values[] = (Object[])_state;
		super.restoreState(_context,values[0]);
		_password = ((Boolean)values[1]).booleanValue();
		_password_set = ((Boolean)values[2]).booleanValue();
		_redisplay = ((Boolean)values[3]).booleanValue();
		_redisplay_set = ((Boolean)values[4]).booleanValue();
		// Restore the attrs
		_attrs = StateHolderUtil.restoreList(_context, this, values[5]); 
	}
}
