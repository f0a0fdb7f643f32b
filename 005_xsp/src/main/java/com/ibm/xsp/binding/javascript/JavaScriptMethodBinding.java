/*
 * Method binding that runs a server-side JavaScript expression and returns its result as a Java
 * object. getExpression parses the script lazily and caches it behind a weak reference, so it may
 * be parsed again after garbage collection. On invoke, the positional arguments are paired with
 * the names from getParamNames into a script object. That object goes to the interpreter together
 * with the owning component. Script text and argument types are kept in the saved state; the
 * parsed expression is transient.
 */
package com.ibm.xsp.binding.javascript;

import com.ibm.jscript.IValue;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JSExpression;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.javascript.JavaScriptInterpreter;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.ValueBindingUtil;

import java.lang.ref.WeakReference;

import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.validator.ValidatorException;

/**
 * JavaScript MethodBinding.
 */
public class JavaScriptMethodBinding extends MethodBindingEx {

    private String _script;					// The script source
    private Class<?>[] _types;				// args types
    /**
     * Null after construction and after restoreState, so the first invoke in either case parses
     * the script.
     */
    private transient WeakReference<JSExpression> _expression;
    
    public JavaScriptMethodBinding() {
        // Leaves script and types null until restoreState sets them.
        this(null,null);
    }

    public JavaScriptMethodBinding(String script, Class[] types) {
        // Interning lets bindings built from equal script text share one String instance.
        _script = script!=null ? script.intern() : null;
        _types = types;
    }

    @Override
    public Object saveState(FacesContext context) {
        Object[] state = new Object[3];
        state[0] = super.saveState(context);
        state[1] = _script;
        // The type array goes through StateHolderUtil, and restoreState uses the matching
        // restoreArray.
        state[2] = StateHolderUtil.saveArray(context, _types, false);
        return state;
    }

    @Override
    public void restoreState(FacesContext context, Object value) {
        Object[] values = (Object[]) value;
        super.restoreState(context, values[0]);
        _script = (String) values[1];
        _types = (Class[]) StateHolderUtil.restoreArray(context, null, values[2]);
    }

    public String getExpressionString() {
        String prefix = JavaScriptBindingFactoryImpl.JAVASCRIPT;
        return ValueBindingUtil.getExpressionString(prefix,_script,1);
    }

    public Object invoke(FacesContext context, Object[] params) throws EvaluationException, MethodNotFoundException {
        try {
            // Execute the root JS expression            
            JavaScriptInterpreter interpreter = JavaScriptUtil.getInterpreter(context);
            // Parsing happens inside the try, so a parse error is reported as an evaluation
            // failure, like an error raised while running.
            IValue value = interpreter.interpret(getComponent(), getExpression(), getParamObject(interpreter, params)); 
            return value.toJavaObject();
            
        } catch(ConverterException c) {
            // Converter and validator exceptions from the script pass out unchanged rather than
            // being wrapped.
            throw c;
            
        } catch (ValidatorException  v) {
            throw v; // These exceptions must be let through
            
        } catch (Exception e) {
            String message = ResourceHandler.getString("JavaScriptMethodBinding.ErrorwhileexecutingJavaScriptexpr");
            // The wrapping exception also carries this binding.
            throw new EvaluationExceptionEx(message,e,this);
        }
    }

    public Class getType(FacesContext context) throws MethodNotFoundException {
        // The result type is unknown before the script runs, so Object is reported.
        return Object.class;
    }

    @Override
    public String toString() {
        StringBuilder sb  = new StringBuilder();
        sb.append(_script);
        // For example, script "f" with types String and Integer prints f(class
        // java.lang.String,class java.lang.Integer); without types, only the script is printed.
        if(_types != null){
            sb.append("(");
            for(int i = 0; i < _types.length; i++) {
                sb.append(_types[i]);
                if(i+1 < _types.length){
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

   /**
    * Get the parsed expression, cached through a weak reference.
    */
    protected JSExpression getExpression() throws ParseException {
        // A first call and a reference cleared by the collector both fall through to parsing.
        if(_expression!=null) {
            JSExpression ex = _expression.get();
            if(ex!=null) {
                return ex;
            }
        }
        // The parsing is done when this is called the first time
        JSExpression ex = JavaScriptUtil.getJSContext().getExpression(_script);
        // The source reference id is set before the expression is cached, so every cached copy
        // carries it.
        ex.setSourceReferenceID(getSourceReferenceId());
        _expression = new WeakReference<JSExpression>(ex);
        return ex;
    }
    
    private FBSObject getParamObject(JavaScriptInterpreter js, Object[] params) throws InterpretException {
        String[] names = getParamNames();
        // Without names or without arguments, the script gets no parameter object.
        if(names==null || params==null) {
            return null;
        }
        // Only the shorter list is used: with names a, b and c and two arguments, a and b are
        // bound and c is left out. Zero of either also gives null.
        int p = Math.min(names.length, params.length);
        if(p<=0) {
            return null;
        }
        JSContext context = js.getJSContext();
        FBSParams map = new FBSParams(context);
        
        for(int i=0; i<p; i++) {
            // Each Java argument is wrapped as a script value in the interpreter's script context.
            map.put(names[i], FBSUtility.wrap(context, params[i]));
        }
        return map;
    }

    /**
     * An empty subclass of the default script object, used only to hold the named arguments.
     */
    private static class FBSParams extends FBSDefaultObject {
        FBSParams(JSContext context) {
            super(context);
        }
    }
}
