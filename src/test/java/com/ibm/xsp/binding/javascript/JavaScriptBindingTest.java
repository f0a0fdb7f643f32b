/*
 * Builds a page whose root is "view", holding a form with an input "name" and a label for it. eval
 * wraps a script in a #{javascript:} value binding anchored on that label and evaluates it. The
 * tests check that the built-in functions find components and client ids in this tree, including
 * in a multi-statement script. They also check the id: binding, and that naming an absent
 * component raises an evaluation error.
 */
package com.ibm.xsp.binding.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.component.xp.XspOutputLabel;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.renderkit.FacesTestContext;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavaScriptBindingTest {

	private FacesTestContext page;
	private FacesContext context;
	private XspOutputLabel label;

	@Before
	public void setUp() throws Exception {
		FacesTestSupport.getServletContext(); // the program's JSF configuration, whatever ran before
		page = new FacesTestContext();
		context = page.context;
		// Setting the root id makes client ids start with "view:", as in view:form1:name.
		page.root.setId("view");
		UIComponent form = page.add(null, "com.ibm.xsp.Form", "form1");
		page.add(form, "com.ibm.xsp.InputText", "name");
		label = (XspOutputLabel)page.add(form, "com.ibm.xsp.OutputLabel", "nameLabel");
		label.setFor("name");
		page.build();
	}

	@After
	public void tearDown() {
		// The context is released after each test, so the next setUp starts with a fresh page.
		context.release();
	}

	private Object eval(String script) {
		ValueBinding vb = context.getApplication().createValueBinding("#{javascript:"+script+"}");
		((ValueBindingEx)vb).setComponent(label);
		return vb.getValue(context);
	}

	@Test
	public void builtinFunctionsAnswerForTheTree() {
		// The client id joins the root, form and input ids with ':'. The sum shows plain
		// expressions still evaluate, giving 3.
		assertEquals("view:form1:name|name|nameLabel|3",
				eval("getClientId('name')+'|'+getComponent('name').getId()+'|'+getLabelFor('name').getId()+'|'+(1+2)"));
		// A script of several statements with return statements evaluates to the returned value.
		assertEquals("view:form1:name", eval("var c = getClientId('name');\nif(!c) return 'none';\nreturn c;"));
		ValueBinding id = context.getApplication().createValueBinding("#{id:name}");
		((ValueBindingEx)id).setComponent(label);
		assertEquals("view:form1:name", id.getValue(context));
	}

	@Test
	public void unknownComponentIsAnEvaluationError() {
		try {
			eval("getClientId('nothing')");
			fail();
		} catch(EvaluationException ex) {
			// The cause's text names the missing id "nothing".
			assertTrue(String.valueOf(ex.getCause()).contains("nothing"));
		}
	}
}
