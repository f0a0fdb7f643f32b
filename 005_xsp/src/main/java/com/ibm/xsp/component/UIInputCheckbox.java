/*
 * A checkbox input that maps its checked and unchecked states to values. Each value is looked up
 * in order: the explicit field, then the value binding, then the "true"/"false" defaults. When a
 * converter is present, string values are turned into objects. isChecked() compares the string
 * forms of the current value and the effective checked value, and falls back to defaultChecked
 * when the current value is empty. setDefaultValue() works the other way round, deriving
 * defaultChecked by comparing a value with the checked value.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;

public class UIInputCheckbox extends UIInputEx implements FacesAttrsObject {
	public static final String CHECKED_VALUE_DEFAULT = "true"; //$NON-NLS-1$
	public static final String UNCHECKED_VALUE_DEFAULT = "false"; //$NON-NLS-1$

	
	private boolean _defaultChecked;
	/**
	 * Separates an explicit false from "not set", so the defaultChecked binding is read only when
	 * the setter was never called.
	 */
	private boolean _defaultChecked_set;

	private String _checkedValue;
	private String _uncheckedValue;
	
	private List<Attr> _attrs;

	public static final String COMPONENT_TYPE = "com.ibm.xsp.UIInputCheckbox"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.Checkbox"; //$NON-NLS-1$

	public UIInputCheckbox() {
		super();
		setRendererType(RENDERER_TYPE);
	}

	@Override
	public String getStyleKitFamily() {
		return "CheckBox";
	}

	//Return true if a custom value should be used instead of the
	//standard checked/unchecked values
	public boolean useCustomHtmlValue(){
		// Returns false in this class, so the Boolean.TRUE/FALSE branches below are not taken
		// here.
		return false;
	}
	
	public String getCustomHtmlValue(){
		return null;
	}
	
	/**
	 * Returns the raw, unconverted string, or null when the property is neither set nor bound,
	 * unlike getEffectiveCheckedValue, which defaults to "true".
	 */
	public String getCheckedValue() {
		if (_checkedValue != null) {
			return _checkedValue;
		}
		ValueBinding vb = getValueBinding("checkedValue"); //$NON-NLS-1$
		if (vb != null) {
			return (String) vb.getValue(getFacesContext());
		}
		return null;
	}

	//Get a checked value, converted by the converter when one is present
	public Object getEffectiveCheckedValue() {
		Converter converter = getConverter();
		boolean converterPresent = converter != null;
		Object value;
		if(useCustomHtmlValue()){
			value = Boolean.TRUE;
		}
		else if (_checkedValue != null) {
			value = _checkedValue;
		}else{
			ValueBinding vb = getValueBinding("checkedValue"); //$NON-NLS-1$
			if (vb != null) {
				// With a converter and a ValueBindingEx, the expected type is switched to Object
				// so the binding returns its raw object instead of a string; the finally block
				// switches it back to String even if evaluation throws.
				boolean preventToString = converterPresent && (vb instanceof ValueBindingEx);
				if (converterPresent && preventToString) {
					((ValueBindingEx)vb).setExpectedType( Object.class );
				}
				try {
					value = vb.getValue(getFacesContext());					
				} finally {
					if (converterPresent && preventToString) {
						((ValueBindingEx)vb).setExpectedType( String.class );
					}
				}
			}else{
				value = CHECKED_VALUE_DEFAULT;
			}
		}
		// Only strings are converted. Example: "1" with an integer converter becomes Integer 1,
		// while a bound value that is already an object is left as it is.
		if( converterPresent && value instanceof String ) {
			value = converter.getAsObject( getFacesContext(), this, (String) value);
		}
		
		return value;
	}
	
	public void setCheckedValue(String checkedValue) {
		_checkedValue = checkedValue;
	}

	public String getUncheckedValue() {
		if (_uncheckedValue != null) {
			return _uncheckedValue;
		}
		ValueBinding vb = getValueBinding("uncheckedValue"); //$NON-NLS-1$
		if (vb != null) {
			return (String) vb.getValue(getFacesContext());
		}
		return null;
	}

	//Get an unchecked value, converted by the converter when one is present
	public Object getEffectiveUncheckedValue() {
		Converter converter = getConverter();
		boolean converterPresent = converter != null;
		Object value;		
		if(useCustomHtmlValue()){
			value = Boolean.FALSE;
		} else if (_uncheckedValue != null) {
			value = _uncheckedValue;
		}else {
			ValueBinding vb = getValueBinding("uncheckedValue"); //$NON-NLS-1$
			if (vb != null) {
				// Same temporary switch of the expected type as in getEffectiveCheckedValue.
				boolean preventToString = converterPresent && (vb instanceof ValueBindingEx);
				if (converterPresent && preventToString) {
					((ValueBindingEx)vb).setExpectedType( Object.class );
				}
				try {
					value = vb.getValue(getFacesContext());					
				} finally {
					if (converterPresent && preventToString) {
						((ValueBindingEx)vb).setExpectedType( String.class );
					}
				}
			}else{
				// Used when the property is neither set nor bound.
				value = UNCHECKED_VALUE_DEFAULT;
			}	
		}
		if( converterPresent && value instanceof String ) {
			value = converter.getAsObject( getFacesContext(), this, (String) value);
		}		
		return value;		
	}
	
	public void setUncheckedValue(String uncheckedValue) {
		_uncheckedValue = uncheckedValue;
	}

	public boolean isDefaultChecked() {
		if(_defaultChecked_set) {
			return _defaultChecked;
		}
		ValueBinding binding = getValueBinding("defaultChecked"); //$NON-NLS-1$
		if(binding != null) {
			Object result = binding.getValue(getFacesContext());
			if(result != null) {
				return (Boolean)result;
			}
		}
		return false;		
	}
	
	public void setDefaultChecked(boolean defaultChecked) {
		_defaultChecked = defaultChecked;
		_defaultChecked_set = true;
	}
	
	public List<Attr> getAttrs() {
		return _attrs;
	}

	public void addAttr(Attr attrEntry) {
		if (_attrs == null) {
			_attrs = new ArrayList<Attr>();
		}
		_attrs.add(attrEntry);
	}

	public void setAttrs(List<Attr> attrEntries) {
		_attrs = attrEntries;
	}

	public void setDefaultValue( Object defaultValue ) {
		FacesContext context = getFacesContext();
		
		// Example: with checked value "yes", a default of "yes" sets defaultChecked to true, and
		// any other value sets it to false.
		Object checkedValue = getEffectiveCheckedValue();
		if( defaultValue instanceof String ) {
			Converter converter = getConverter();
			if( converter != null ) {
				defaultValue = converter.getAsObject(context, this, (String) defaultValue );
			}
		}
		boolean newDefaultChecked = StringUtil.equals(defaultValue, checkedValue);
		// Marks defaultChecked as set, so a defaultChecked binding is no longer read.
		setDefaultChecked(newDefaultChecked);
	}
	
	@Override
	public Object getDefaultValue() {
		Object value;
		if(useCustomHtmlValue()){
			if(isDefaultChecked()){
				value = Boolean.TRUE;
			}else{
				value = Boolean.FALSE;
			}
		} else if ( isDefaultChecked() ) {
			// The default is the effective checked or unchecked value, so it is already converted
			// when a converter is present.
			value = getEffectiveCheckedValue();
		} else {
			value = getEffectiveUncheckedValue();
		}
		return value;
	}

  
	// ==============================================================
	// State saving / restoring
	// ==============================================================
	@Override
	public Object saveState(FacesContext context) {
		// The slot order must match restoreState.
		Object[] values = new Object[6];
		values[0] = super.saveState(context);
		values[1] = _checkedValue;
		values[2] = _uncheckedValue;
		values[3] = _defaultChecked;
		values[4] = _defaultChecked_set;
		values[5] = StateHolderUtil.saveList(context, _attrs);
		return (Object) values;
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object values[] = (Object[]) state;
		super.restoreState(context, values[0]);
		_checkedValue = (String)values[1];
		_uncheckedValue = (String)values[2];
		// These unboxing casts expect state produced by this class's saveState.
		_defaultChecked = (Boolean)values[3];
		_defaultChecked_set = (Boolean)values[4];
		_attrs = StateHolderUtil.restoreList(context, this, values[5]);
	}

	
	public boolean isChecked() {		
		FacesContext context = FacesContext.getCurrentInstance();
		// An empty current value falls back to defaultChecked instead of being compared.
		String valueAsString = FacesUtil.convertValue(context, this);
		if (StringUtil.isNotEmpty(valueAsString)) {
			Object checkedValue = getEffectiveCheckedValue();
			// Both sides are compared as strings produced with the same converter. Example: a
			// current value of "true" with no converter and no checkedValue matches the default
			// "true".
			String checkedValueAsString = convertPossibleValueToString(checkedValue);
			return StringUtil.equals(valueAsString, checkedValueAsString);
		} else {
			return isDefaultChecked();
		}
	}

	
	private String convertPossibleValueToString(Object possibleValue) {
		String possibleValueAsString;
		if (possibleValue == null) {
			// A null checked value becomes "", which cannot equal the non-empty current value, so
			// isChecked returns false.
			possibleValueAsString = "";
		} else {
			Converter converter = getConverter();
			if (converter == null) {
				possibleValueAsString = possibleValue.toString();
			} else {
				possibleValueAsString = converter.getAsString(getFacesContext(), this, possibleValue);
			}
		}
		return possibleValueAsString;
	}


	public static boolean isChecked(FacesContext context, UIComponent component) {
		// Any component that is not a UIInputCheckbox counts as unchecked.
		if (component instanceof UIInputCheckbox) {
			UIInputCheckbox checkboxInput = (UIInputCheckbox)component;
			return checkboxInput.isChecked();
		}
		return false;
	}

	
}
