package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Radio button input component.
 */
public class UIInputRadio extends UIInputEx implements FacesAttrsObject {

	/**
	 * Uses the radio renderer type; the constructor is the only place it is set, so a later
	 * setRendererType call replaces it.
	 */
	public UIInputRadio() {
		super();
		setRendererType(RENDERER_TYPE);
	}
	
	public String getStyleKitFamily() {
		return "RadioButton";
	}
	
    public static final String RENDERER_TYPE = "com.ibm.xsp.Radio";

	
	private String _groupName; 
	public String getGroupName() {
		// A null field means "not set explicitly", so the value binding is read on each call; an
		// explicit non-null value always wins over the binding.
		if(_groupName==null){
			ValueBinding vb = getValueBinding("groupName");
			if(vb != null){
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _groupName;
	}
	
	/**
	 * Name of the radio group that this radio button belongs to.
	 * <p>
	 * The groupName is computed as follow:
	 * <ul>
	 * <li>Any radio button within the same "naming container" sharing the same groupName are bundled into one group
	 * <li>The client id of the component is used if no groupName
	 * </ul>
	 * </p>
	 * @param newValue
	 * @see FacesUtil#getNamingContainer
	 * @see #setSkipContainers
	 */
	public void setGroupName(String newValue){
		_groupName = newValue;
	}
	
	private int _skipContainers;
	private boolean _skipContainers_set;
	/**
	 * Defines the number of naming container levels to skip when the group name
	 * is calculated.
	 * <p>
	 * Default value is 0, where the group name is defined relative
	 * to the naming container that the radio is contained in. 
	 * </p>
	 * <p>
	 * If set to a value higher than 0, that number of naming containers is
	 * skipped. This is relevant when radio buttons are used in databound
	 * contexts, such as a repeat, where each row would otherwise make
	 * its own group.
	 * </p>
	 * @see FacesUtil#getNamingContainer
	 * @see #setGroupName
	 */
	public int getSkipContainers() {
		// Uses a separate _set flag because 0 is both the default and a legal explicit value, so
		// the int alone cannot show whether it was set.
		if(!_skipContainers_set) {
			ValueBinding vb = getValueBinding("skipContainers");
			if(vb != null){
				Object x = vb.getValue(getFacesContext());
				// A binding that yields null falls back to the stored field, which is 0 unless
				// set; a non-Integer result fails the cast.
				if(x!=null)
					return (Integer)x;
			}
		}
		return _skipContainers;
	}
	public void setSkipContainers(int skipContainers) {
		_skipContainers = skipContainers;
		_skipContainers_set = true;
	}
	
	private boolean _defaultSelected;
	private boolean _defaultSelected_set;	
	/**
	 * A flag to indicate if the radio button is selected initially.
	 * <p>
	 * This is a convenient attribute which serves as a short cut for 
	 * supplying the defaultValue.
	 * </p>
	 */
	public boolean isDefaultSelected() {
		// Once set explicitly, false is returned as given and the "defaultSelected" binding is no
		// longer consulted.
		if(_defaultSelected_set) return _defaultSelected;
		ValueBinding vb = getValueBinding("defaultSelected");
		if(vb != null){
			Object x = vb.getValue(getFacesContext());
			if(x!=null)
				return (Boolean)x;
		}
		return false;
	}
	public void setDefaultSelected(boolean defaultSelected) {
		_defaultSelected = defaultSelected;
		_defaultSelected_set = true;
	}
	
	/**
	 * Sets defaultSelected when the value equals the selected value.
	 * @param newValue
	 */
	public void setDefaultValue(Object newValue) {
		// Throws NullPointerException on a null argument. With no selected value, equals(null) is
		// false, so defaultSelected becomes false.
		setDefaultSelected(newValue.equals(getSelectedValue()));
	}
	/**
	 * The default value that is checked if defaultSelected is true.
	 * @return Object
	 */
	public Object getDefaultValue() {
		// Returns null when not selected by default, so only the checked radio of a group yields a
		// default value.
		return isDefaultSelected() ? getSelectedValue() : null ;
	}
	
	private String _selectedValue;
	public String getSelectedValue() {
		if(_selectedValue==null) {
			ValueBinding vb = getValueBinding("selectedValue");
			if(vb != null){
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _selectedValue;
	}
	/**
	 * The value that is checked when the configured component
	 * value matches this value.
	 * <p>
	 * In other words if the Selected Value is "Yes" and the component
	 * value is set to "Yes", then the radio button is checked when
	 * rendered.
	 * </p>
	 * @param selectedValue
	 */
	public void setSelectedValue(String selectedValue) {
		_selectedValue = selectedValue;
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
    
    public Object saveState(FacesContext context) {
		// The array order is the state format: restoreState reads the same indexes, so both
		// methods must change together. Saving the _set flags keeps "explicitly false or 0" apart
		// from "unset" after restore.
		Object[] values = new Object[8];
		values[0] = super.saveState(context);
		values[1] = _groupName;
		values[2] = _selectedValue;
		values[3] = Boolean.valueOf(_defaultSelected);
		values[4] = Boolean.valueOf(_defaultSelected_set);
		values[5] = Boolean.valueOf(_skipContainers_set);
		values[6] = Integer.valueOf(_skipContainers);
		// Save the attrs
		values[7] = StateHolderUtil.saveList(context, _attrs);
		return values;
	}
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		_groupName = (String)values[1];
		_selectedValue = (String)values[2];
		// The saved Boolean and Integer values are never null, because saveState always boxes the
		// primitives.
		_defaultSelected = ((Boolean)values[3]).booleanValue();
		_defaultSelected_set = ((Boolean)values[4]).booleanValue();
		_skipContainers_set = ((Boolean)values[5]).booleanValue();
		_skipContainers = ((Integer)values[6]).intValue();
		// Restore the attrs
		_attrs = StateHolderUtil.restoreList(context,this,values[7]); 
	}
	
	///////////////////////////////////////////////////////
	// Helper function for getting GroupName
	///////////////////////////////////////////////////////
	
	/**
	 * Returns a boolean to indicate if the radio button represents
	 * the "selected" value. Compares the converted component value with
	 * the selected value, or falls back to defaultSelected when there is no value.
	 */
	public static boolean isSelected(FacesContext context, UIComponent component){
		// Any other component type is never selected.
		if( (component instanceof UIInputRadio)){
			UIInputRadio radio = (UIInputRadio)component;
        	Object value = FacesUtil.convertValue(context, radio);
        	// A converted value of null, such as on first display, falls back to defaultSelected;
        	// otherwise only an equal selected value counts. For example, value "Yes" and
        	// selectedValue "Yes" gives true.
        	if (value != null) {
                return value.equals(radio.getSelectedValue());
            } else {
                return radio.isDefaultSelected();
            }
		}
		return false;
	}
	
	/**
	 * Returns the Group Name compute from the radio button.
	 * The radio group name is compute based on explicit name and 
	 * the parent naming container.  It also takes skipcontainers (if any)
	 * into account.  If no explicit name is set, the component's clientId is the group name.
	 * @param context
	 * @param component
	 * @return
	 */
	public static String getClientGroupName(FacesContext context, UIComponent component){
		if( (component instanceof UIInputRadio)){
			UIInputRadio radio = (UIInputRadio)component;
			String groupName = radio.getGroupName();
			int skipContainers = radio.getSkipContainers();
			// Without a group name each radio forms its own group, named by its own client id.
			// skipContainers only applies when a name is given.
			if(groupName==null){
				groupName = radio.getClientId(context);
			}else{
				UIComponent parent = (UIComponent)FacesUtil.getNamingContainer(radio, skipContainers);
				// Prefixes the chosen naming container's client id so that equal names under
				// different containers stay separate. For example, container "view:repeat1" with
				// name "color" gives "view:repeat1:color".
				groupName = parent.getClientId(context)+":"+groupName;
			}
			return groupName;
		}
		return null;
	}
	
}
