package com.ibm.xsp.binding.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.binding.id.ClientIdBindingFactory;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspOutputLabel;
import com.ibm.xsp.context.FacesTestSupport;

import java.io.ByteArrayOutputStream;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavaScriptBindingTest {

	private FacesContext context;
	private XspOutputLabel label;

	@Before
	public void setUp() throws Exception {
		context = FacesTestSupport.createContext("/page.xsp", new ByteArrayOutputStream());
		UIViewRootEx2 root = new UIViewRootEx2();
		root.setId("view");
		root.setRenderKitId("HTML_BASIC");
		XspForm form = new XspForm();
		form.setId("form1");
		root.getChildren().add(form);
		XspInputText input = new XspInputText();
		input.setId("name");
		form.getChildren().add(input);
		label = new XspOutputLabel();
		label.setId("nameLabel");
		label.setFor("name");
		form.getChildren().add(label);
		context.setViewRoot(root);
	}

	@After
	public void tearDown() {
		FacesTestSupport.release(context);
	}

	private Object eval(String script) {
		ValueBinding vb = new JavaScriptBindingFactoryImpl().createValueBinding(context.getApplication(), "#{javascript:"+script+"}");
		((ValueBindingEx)vb).setComponent(label);
		return vb.getValue(context);
	}

	@Test
	public void builtinFunctionsAnswerForTheTree() {
		assertEquals("view:form1:name|name|nameLabel|3",
				eval("getClientId('name')+'|'+getComponent('name').getId()+'|'+getLabelFor('name').getId()+'|'+(1+2)"));
		ValueBinding id = new ClientIdBindingFactory().createValueBinding(context.getApplication(), "#{id:name}");
		((ValueBindingEx)id).setComponent(label);
		assertEquals("view:form1:name", id.getValue(context));
	}

	@Test
	public void unknownComponentIsAnEvaluationError() {
		try {
			eval("getClientId('nothing')");
			fail();
		} catch(EvaluationException ex) {
			assertTrue(String.valueOf(ex.getCause()).contains("nothing"));
		}
	}
}
