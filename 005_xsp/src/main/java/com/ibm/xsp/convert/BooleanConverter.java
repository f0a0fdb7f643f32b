/*
 * Converts submitted strings to Boolean and back, and emits the JavaScript that builds the
 * matching client-side converter. The message and strict settings each come from an explicit
 * setter first, then from a value binding of the same name, then from a default. Bindings, the
 * owning component, and the explicitly set values are carried between requests by saveState and
 * restoreState. These two methods use a fixed five-slot array, so they must change together. Both
 * getAsObject and generateClientSideConverter read isStrict and getMessage, so the server and
 * client checks agree.
 */
package com.ibm.xsp.convert;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.binding.ComponentBindingObject;
import com.ibm.xsp.complex.ValueBindingObject;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.StateHolderUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.el.ValueBinding;

public class BooleanConverter extends javax.faces.convert.BooleanConverter implements ValueBindingObject, ComponentBindingObject, StateHolder, ClientSideConverter {
    
	public static final String CONVERTER_ID = "com.ibm.xsp.Boolean";
	/**
	 * Shared by all instances and registered with the view root each time client-side code is
	 * generated.
	 */
	private static DojoModuleResource BOOLEAN_CONVERTER_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.BooleanConverter");
	
	/**
	 * Created lazily by setValueBinding, so it stays null until the first binding is set;
	 * getValueBinding treats null as having no bindings.
	 */
	private Map<String, ValueBinding> _valueBindings;
    private boolean _transientFlag;
    private UIComponent _component;
	private String message;    
    private boolean strict;
    /**
     * Records that setStrict was called, so an explicit false still overrides a "strict" value
     * binding.
     */
    private boolean strict_set;
    
    public BooleanConverter() {
    }

    /**
     * Null or empty input gives null rather than FALSE, so an empty field clears the value.
     */
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
        if (value != null && value.length() != 0) {
            
            if(StringUtil.isTrueValue(value)) {
                return Boolean.TRUE;
            }
            if(StringUtil.isFalseValue(value)) {
                return Boolean.FALSE;
            }
            // Text that is neither a true nor a false value is rejected only in strict mode;
            // otherwise, for example, "maybe" quietly becomes Boolean.FALSE.
            if(isStrict()) {                
                String message = getMessage();
                if(message==null) {
                    message = getDefaultMessage();
                }
                // The same text is used as both the summary and the detail of the error message.
                FacesMessage msgObj = new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message);
                throw new ConverterException(msgObj);
            }
            return Boolean.FALSE;
        }
        return null;
    }

    protected String getDefaultMessage() {
        return ResourceHandler.getString("BooleanConverter_ThisFieldIsNotAValidBoolean");
    }

    public String getAsString(FacesContext context, UIComponent component, Object value) {
        // A null value renders as an empty string; a value that is not a Boolean fails this cast
        // with ClassCastException.
        Boolean valueAsBool = (Boolean)value;
        if (valueAsBool == null) {
            return "";
        }
        return valueAsBool.toString();
    }

    /**
     * Returns null when neither an explicit message nor a "message" binding exists; callers then
     * substitute getDefaultMessage.
     */
    public String getMessage() {
        if(message!=null) {
            return message;
        }
        ValueBinding vb = getValueBinding("message"); //$NON-NLS-1$
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A "strict" binding that evaluates to null counts as false, as does the absence of any
     * binding.
     */
    public boolean isStrict() {
        if(strict_set) {
            return strict;
        }
        ValueBinding vb = getValueBinding("strict"); //$NON-NLS-1$
        if (vb != null) {
            Boolean computed = (Boolean) vb.getValue(getFacesContext());
            if(computed!=null) {
                return computed;
            }
        }
        return false;
    }
    public void setStrict(boolean strict) {
        this.strict = strict;
        this.strict_set = true;
    }

    protected FacesContext getFacesContext() {
        return FacesContext.getCurrentInstance();
    }
    
    // Value binding object methods
    
    public ValueBinding getValueBinding(String string) {
        if(_valueBindings==null) {
            return null;
        }
        return _valueBindings.get(string);
    }
    public void setValueBinding(String string, ValueBinding valueBinding) {
        if (_valueBindings == null) {
            _valueBindings = new HashMap<String, ValueBinding>(5, 2f);
        }
        _valueBindings.put(string, valueBinding);
    }

    public void setComponent(UIComponent component) {
        _component = component;
    }
    public UIComponent getComponent() {
        return _component;
    }

    public boolean isTransient() {
        return _transientFlag;
    }
    public void setTransient(boolean transientFlag) {
        _transientFlag = transientFlag;
    }

    /**
     * The slot order here is the order restoreState reads back. The component is stored as a
     * restore id rather than as the object itself.
     */
    public Object saveState(FacesContext context) {
        Object[] state = new Object[5];
        state[0] = FacesUtil.getRestoreId(context, _component);
        state[1] = StateHolderUtil.saveValueBindings(context, _valueBindings);
        state[2] = strict;
        state[3] = strict_set;
        state[4] = message;
        return state;
    }
    
    public String generateClientSideConverter( FacesContext context, UIComponent component )
    		throws IOException {
    	DojoModuleResource module = BOOLEAN_CONVERTER_MODULE;
    	// Assumes the view root is a UIViewRootEx; adding the module makes the page load it before
    	// the generated constructor call runs.
    	UIViewRootEx rootEx = (UIViewRootEx)context.getViewRoot();
	   	rootEx.addEncodeResource(context,module);
	   	StringBuilder builder = new StringBuilder();
    	boolean configuredAsStrict = isStrict();
    	// Non-strict output is a bare constructor call with no options. Strict output passes
    	// strict:true and the resolved message, which JSUtil.addString appends to the script.
    	if( ! configuredAsStrict ) {    		
	    	builder.append("new ").append(module.getName()).append("()");
    	} else {
    		String message = getMessage();
    		if(message==null) {
    			message = getDefaultMessage();
    		}
	    	builder.append("new ").append(module.getName()).append("({");
	    		builder.append("strict:true, ");
	    		builder.append("message:");
	    		JSUtil.addString(builder, message );
	    	builder.append("})");
    	}
    	return builder.toString();
    }
    
    

    public void restoreState(FacesContext context, Object value) {
        Object[] state = (Object[]) value;
        // The component must be found before the bindings are restored, because
        // restoreValueBindings receives it.
        _component = FacesUtil.findRestoreComponent(context, (String)state[0]);
        _valueBindings = StateHolderUtil.restoreValueBindings(context, _component, state[1]);
        strict = (Boolean) state[2];
        strict_set = (Boolean) state[3];
        message = (String) state[4];
    }
}
