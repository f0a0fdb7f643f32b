/*
 * Builds the text of a client-side JavaScript call that publishes a named property value tagged
 * with a type. invoke resolves the name, value and type and passes them to the static
 * generatePublishEvent. Each comes from its field or else from its value binding.
 * generatePublishEvent coerces the value according to the type, writes it as a script literal or
 * JSON text, and closes the call with the type or null. The returned string is only script text;
 * nothing runs here. The view column publish action reuses the static method with a value it reads
 * itself.
 */
package com.ibm.xsp.actions.client;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.jscript.types.FBSBoolean;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSString;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

/**
 * Publish a widget custom property using a property name, a value and a type.
 */
public class ComponentPublishPropertyAction extends AbstractClientSimpleAction {
	
    private String _name;
    private Object _value;
    private String _type;

    /**
     * A set field wins. Only when it is null is the "name" binding evaluated, and the result is
     * not cached, so every call evaluates the binding again. The binding result is cast to String.
     */
    public String getName() {
        if(_name==null) {
            ValueBinding vb = getValueBinding("name");
            if(vb!=null) {
                return (String)vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _name;
    }
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Same lookup order as getName, but the binding result is returned as any object, leaving all
     * conversion to generatePublishEvent.
     */
    public Object getValue() {
        if(_value==null) {
            ValueBinding vb = getValueBinding("value");
            if(vb!=null) {
                return vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _value;
    }
    public void setValue(Object value) {
        this._value = value;
    }

    public String getType() {
        if(_type==null) {
            ValueBinding vb = getValueBinding("type");
            if(vb!=null) {
                return (String)vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _type;
    }
    public void setType(String type) {
        this._type = type;
    }

    @Override
    public Object saveState(FacesContext context) {
        // Slot 0 holds the superclass state and slots 1 to 3 the raw fields. restoreState reads
        // the same indexes, so both methods must change together. Values that come from bindings
        // are not saved.
        Object[] state = new Object[4];
        state[0] = super.saveState(context);
        state[1] = _name;
        state[2] = _value;
        state[3] = _type;
        return state;
    }
    @Override
    public void restoreState(FacesContext context, Object value) {
        Object[] values = (Object[]) value;
        super.restoreState(context, values[0]);
        _name = (String) values[1];
        _value = values[2];
        _type = (String) values[3];
    }

    public Object invoke(FacesContext context, Object[] params)	throws EvaluationException, MethodNotFoundException {
		StringBuilder b = new StringBuilder(256);
		String name = getName();
		Object value = getValue();
		String type = getType();
		generatePublishEvent(b,name,value,type);
		return b.toString();
    }
    
    /**
	 * Generate the client property publish action;
     */
	public static void generatePublishEvent(StringBuilder b, String name, Object value, String type) {
		// XSP.publishEvent("<name>",<value>,"<type>")
		b.append("XSP.publishEvent(");
		// The name is always written first, as a JavaScript string argument.
		JavaScriptUtil.addString(b, name);
		b.append(",");
		// A missing or empty type is treated as text. A null value writes the literal null and
		// stays null, so the JSON step below adds nothing. Numbers and booleans become their
		// script string forms, other objects their toString, and all of them are then emitted as
		// quoted strings.
		if(StringUtil.isEmpty(type) || StringUtil.equals(type,"text")) {
		    // Convert the object to a string
		    if(!(value instanceof String)) {
		        if(value==null) {
		            b.append("null");
		        } else {
		            if(value instanceof Number) {
		                // For example, the Integer 5 becomes the string FBSNumber gives for 5.0
		                // and is published as a string, not as a number.
		                value = FBSNumber.stringValue(((Number)value).doubleValue());
		            } else if(value instanceof Boolean) {
		                value = FBSBoolean.stringValue((Boolean)value);
		            } else {
		                value = value.toString();
		            }
		        }
		    }
		} else if(StringUtil.equals(type,"boolean")) {
		    // Null becomes false, strings and numbers follow the script engine's truth rules, and
		    // any other object becomes true.
		    if(!(value instanceof Boolean)) {
		        if(value==null) {
		            value = Boolean.FALSE;
		        } else if(value instanceof String) {
		            value = FBSString.booleanValue((String)value);
		        } else if(value instanceof Number) {
		            value = FBSNumber.booleanValue(((Number)value).doubleValue());
		        } else {
		            value = Boolean.TRUE;
		        }
		    }
		} else if(StringUtil.equals(type,"number") ||
		          StringUtil.equals(type,"currency") ||
		          type.startsWith("currency.") ) {
		    // Covers "number", "currency" and any type starting with "currency.", such as
		    // "currency.x". Null and unrecognised objects become 0, while strings and booleans use
		    // the script engine's number conversion.
		    if(!(value instanceof Number)) {
		        if(value==null) {
		            value = 0;
		        } else if(value instanceof String) {
		            value = FBSString.numberValue((String)value);
		        } else if(value instanceof Boolean) {
		            value = FBSBoolean.numberValue((Boolean)value);
		        } else {
		            value = 0;
		        }
		    }
		} else if(StringUtil.equals(type,"json")) {
		    // A null JSON value writes null directly. A non-null value passes through unchanged,
		    // so a String is emitted as a quoted string rather than parsed.
		    if(value==null) {
		        b.append("null");
		    }
		}
		
		// Generate JSON
		if(value!=null) {
	        // Writes the possibly converted value. A type outside the known ones leaves the value
	        // as given, so it must already be a String, Boolean, Number or script object.
	        if(value instanceof String) {
	            JSUtil.addString(b, (String)value);
	        } else if(value instanceof Boolean) {
	            JSUtil.addBoolean(b, (Boolean)value);
	        } else if(value instanceof Number) {
	            JSUtil.addNumber(b, (Number)value);
	        } else if(value instanceof FBSObject) {
	        	try {
	                // Script objects are serialised with the current script context's JSON
	                // factory, and any failure is wrapped in a FacesExceptionEx.
	                b.append(JsonGenerator.toJson(JavaScriptUtil.getJSContext().getJsonFactory(), value));
	            } catch(Exception ex) {
	        		throw new FacesExceptionEx(ResourceHandler.getString("ComponentPublishPropertyAction.ErrorwhilegeneratingJSON"),ex);
	            }
	        } else {
	        	// Reached for any other class; the message names both the value and the type.
	        	throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("ComponentPublishPropertyAction.Cannotconvertpropertyvalue0type1"),new Object[]{value,type}));
	        }
		}
		// The third argument is null when the type is null or "", and otherwise the type string.
		if(StringUtil.isEmpty(type)) {
			b.append(",");
			b.append("null");
			b.append(")");
		} else {
			b.append(",");
			JavaScriptUtil.addString(b, type);
			b.append(")");
		}
	}
}
