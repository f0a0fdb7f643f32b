/*
 * Read-only value binding that evaluates a server-side JavaScript expression and converts the
 * result to the binding's expected type. getValue first checks that the binding was built with a
 * script or restored. It makes sure the context has a view root while the script runs and
 * interprets the lazily parsed expression against the owning component. It then applies fast
 * conversions for common types before falling back to convertToExpectedType. The parsed expression
 * is cached behind a soft reference and is not saved; only the script text is.
 */
package com.ibm.xsp.binding.javascript;

import com.ibm.jscript.IValue;
import com.ibm.jscript.JSExpression;
import com.ibm.jscript.parser.ParseException;
import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.javascript.JavaScriptInterpreter;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.ValueBindingUtil;

import java.lang.ref.SoftReference;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;

/**
 * JavaScript value binding.
 * <p>
 * JavaScript value bindings are read-only.
 * </p>
 */
public class JavaScriptValueBinding extends ValueBindingEx {
    
    private String _script;         // the script to use
    /**
     * False only after the no-argument constructor, and until restoreState runs.
     */
    private boolean _validState;    // if the state is valid
    /**
     * A soft rather than weak reference, so the parsed script is normally kept until memory runs
     * short.
     */
    private transient SoftReference<JSExpression> _expression;
    
    public JavaScriptValueBinding(String script) {
        _validState = true;
        _script = script!=null ? script.intern() : null;
    }

    public JavaScriptValueBinding() {
        _validState = false;
    }
    
    public Object getValue(FacesContext context) throws EvaluationException, PropertyNotFoundException {
        validateState();
        try {
            // Temporarily provide a view root when the context has none
            boolean nullViewRoot=false;
            // When the context has no view root, the owning component's view root is set for the
            // evaluation and cleared again afterwards.
            if(context.getViewRoot()==null) {
                nullViewRoot=true;
                context.setViewRoot(FacesUtil.getViewRoot(getComponent()));
            }

            // Evaluate the expression
            JavaScriptInterpreter interpreter = JavaScriptUtil.getInterpreter(context);
            IValue value = interpreter.interpret(getComponent(), getExpression()); 

            if (nullViewRoot==true) {
                context.setViewRoot(null);
            }
            
            Class expectedType = getExpectedType();
            if(expectedType==null) {
                // With no expected type, the plain Java result still goes through the generic
                // conversion.
                return convertToExpectedType(context, value.toJavaObject());
            }
            // Quick tests for common types
            if(expectedType==String.class){
                // Undefined and null both map to a null String instead of their script string
                // forms.
                if(value.isUndefined() || value.isNull()){
                    return null;
                }
                return value.stringValue();
            }
            if(expectedType==Boolean.class || expectedType==Boolean.TYPE) {
                // Boolean targets use the script value's own truth conversion.
                return value.booleanValue();
            }
            if(expectedType==Character.class || expectedType==Character.TYPE) {
                String str = value.stringValue();
                // An empty string falls through. A char target then reaches the primitive block,
                // matches none of its types and ends in convertToExpectedType, as does Character.
                if(str.length()>0) {
                    return new Character(str.charAt(0));
                }
            }
            // Primitive and Number targets use the script value's numeric accessors. A Number type
            // not matched here, such as BigDecimal, goes on to the generic conversion.
            if(expectedType.isPrimitive() || Number.class.isAssignableFrom(expectedType)) {
                if(expectedType==Double.class || expectedType==Double.TYPE) {
                    return Double.valueOf(value.doubleValue());
                }
                if(expectedType==Integer.class || expectedType==Integer.TYPE) {
                    return Integer.valueOf(value.intValue());
                }
                if(expectedType==Long.class || expectedType==Long.TYPE) {
                    return Long.valueOf(value.longValue());
                }
                if(expectedType==Byte.class || expectedType==Byte.TYPE) {
                    // Byte goes through shortValue and a narrowing cast, so 300 becomes 44.
                    return Byte.valueOf((byte)value.shortValue());
                }
                if(expectedType==Short.class || expectedType==Short.TYPE) {
                    return Short.valueOf(value.shortValue());
                }
                if(expectedType==Float.class || expectedType==Float.TYPE) {
                    return Float.valueOf((float)value.doubleValue());
                }
            }
            // re-invoke the automatic type conversion for further conversions
            return convertToExpectedType(context, value.toJavaObject());
            
        } catch (Exception e) {
            // Parse errors, script errors and conversion failures are all wrapped, with this
            // binding attached.
            String message = ResourceHandler.getString("JavaScriptValueBinding.ErrorwhileexecutingJavaScriptexpr");
            throw new EvaluationExceptionEx(message,e,this);
        }
    }
    
    public void setValue(FacesContext context, Object value) throws EvaluationException, PropertyNotFoundException {
        // Read-only..
        throw new EvaluationExceptionEx(ResourceHandler.getString("JavaScriptValueBinding.Valuebindingexpressiondoesnotsupp"),this);
    }
    public boolean isReadOnly(FacesContext context) throws EvaluationException, PropertyNotFoundException {
        return true;
    }
    public Class getType(FacesContext context) throws EvaluationException, PropertyNotFoundException {
        // Reports the expected type set on the binding, which may be null.
        return getExpectedType();
    }
    
    /**
     * Only the script text is saved. restoreState reads slot 1 back and marks the state valid.
     */
    public Object saveState(FacesContext context) {
        Object[] state = new Object[2];
        state[0] = super.saveState(context);
        state[1] = _script;
        return state;
    }
    
    public void restoreState(FacesContext context, Object value) {
        // A restored binding counts as valid even though the no-argument constructor created it.
        _validState = true;
        Object[] values = (Object[]) value;
        super.restoreState(context, values[0]);
        _script = (String) values[1];
    }
    
    public String getExpressionString() {
        String prefix = JavaScriptBindingFactoryImpl.JAVASCRIPT;
        return ValueBindingUtil.getExpressionString(prefix,_script,1);
    }
    
   /**
    * Get the parsed expression, cached through a soft reference.
    */
    protected JSExpression getExpression() throws ParseException {
        // A first call and a reference cleared under memory pressure both lead to a fresh parse of
        // _script.
        if(_expression!=null) {
            JSExpression ex = _expression.get();
            if(ex!=null) {
                return ex;
            }
        }
        // The parsing is done when this is called the first time
        JSExpression ex = JavaScriptUtil.getJSContext().getExpression(_script);
        ex.setSourceReferenceID(getSourceReferenceId());
        _expression = new SoftReference<JSExpression>(ex);
        return ex;
    }
    
    private void validateState() {
        // Rejects use of a binding that was created without a script and never restored; this runs
        // outside the try, so the IllegalStateException is not wrapped.
        if(!_validState) {
            String msg = ResourceHandler.getString("JavaScriptValueBinding.InvalidstateIncorrectuseofconstru");
            throw new IllegalStateException(msg);
        }
    }
}
