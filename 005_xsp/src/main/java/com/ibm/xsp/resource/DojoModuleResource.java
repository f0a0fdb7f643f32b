/*
 * Declares a dojo module the page requires and writes the require call as its own script tag. Name
 * and condition come from the set value first and from a value binding otherwise. encodeObject
 * reads them through those getters, while equals, hashCode and the state methods use only the set
 * fields.
 */
package com.ibm.xsp.resource;

import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

/**
 * A dojo module the page needs, written as dojo.require("name") (inside if(condition){...} when a
 * client-side condition is given).
 */
public class DojoModuleResource extends Resource implements EncodableObject {

	/** The dojo parser, which instantiates the widgets declared in the page markup. */
	public static final DojoModuleResource DOJO_PARSER = new DojoModuleResource("dojo.parser"); //$NON-NLS-1$

	private String _name;
	private String _condition;

	public DojoModuleResource() {
	}

	public DojoModuleResource(String name) {
		_name = name;
	}

	/**
	 * A value set with setName or the constructor wins over a binding named "name". With neither,
	 * the result is null.
	 */
	public String getName() {
		if (_name != null) {
			return _name;
		}
		ValueBinding vb = getValueBinding("name"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setName(String name) {
		_name = name;
	}

	/** Client-side expression deciding whether the module is loaded. */
	public String getCondition() {
		if (_condition != null) {
			return _condition;
		}
		ValueBinding vb = getValueBinding("condition"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setCondition(String condition) {
		_condition = condition;
	}

	/**
	 * Writes nothing for a null or empty name. With name "dijit.Dialog" and condition "dojo.isIE"
	 * the script body is if(dojo.isIE){dojo.require("dijit.Dialog")}. Without a condition, both
	 * the guard and its closing brace are left out, which is why the same test is made twice.
	 */
	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		String name = getName();
		if (name == null || name.length() == 0) {
			return;
		}
		StringBuilder b = new StringBuilder();
		String condition = getCondition();
		if (condition != null && condition.length() > 0) {
			b.append("if(").append(condition).append("){"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		b.append("dojo.require("); //$NON-NLS-1$
		JSUtil.addString(b, name);
		b.append(')');
		if (condition != null && condition.length() > 0) {
			b.append('}');
		}
		ResponseWriter w = context.getResponseWriter();
		w.startElement("script", null); //$NON-NLS-1$
		w.writeAttribute("type", "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.write(b.toString());
		w.endElement("script"); //$NON-NLS-1$
		JSUtil.writeln(w);
	}

	/** The same module under the same condition. */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// A module known only through a binding has no stored name, so it equals only itself.
		if (!(o instanceof DojoModuleResource) || _name == null) {
			return false;
		}
		DojoModuleResource r = (DojoModuleResource) o;
		return _name.equals(r._name) && ScriptResource.same(_condition, r._condition);
	}

	public int hashCode() {
		return _name != null ? _name.hashCode() : 0;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Positions must match restoreState, and index 0 is the superclass state.
		return new Object[] { super.saveState(context), _name, _condition };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		_name = (String) values[1];
		_condition = (String) values[2];
	}
}
