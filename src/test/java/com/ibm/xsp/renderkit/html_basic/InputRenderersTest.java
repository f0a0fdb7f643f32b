/*
 * Tests form inputs, choices and messages placed in one form: text, password, textarea and hidden
 * inputs, a label, a checkbox, two radios, a listbox, a menu, a multiple checkbox and two message
 * components. Each input is bound by value to a requestScope entry, and the two radios share one
 * entry. The request map is the model, so tests fill it before render and read it after postback.
 * The page is rebuilt for every test by the @Before method through a new FacesTestContext.
 */
package com.ibm.xsp.renderkit.html_basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UISelectItems;
import javax.faces.model.SelectItem;

import org.junit.Before;
import org.junit.Test;

import com.ibm.xsp.component.xp.XspInputCheckbox;
import com.ibm.xsp.component.xp.XspInputRadio;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspOutputLabel;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * Form inputs, choices and messages rendered and decoded through their registered renderers.
 */
public class InputRenderersTest {

	private FacesTestContext f;
	private UIComponent form;
	/**
	 * The request map of the context, which the value bindings below read and write.
	 */
	private Map<String,Object> scope;

	private UIComponent input(String type, String id, String bean) {
		UIComponent c = f.add(form, type, id);
		// The expression #{requestScope.<bean>} makes the model value live in the request map
		// under the bean name.
		c.setValueBinding("value", f.context.getApplication().createValueBinding("#{requestScope."+bean+"}"));
		return c;
	}
	private void choices(UIComponent c) {
		// The select items child has a null id; its items give the values a and b with the labels
		// A and B.
		UISelectItems si = (UISelectItems)f.add(c, "javax.faces.SelectItems", null);
		si.setValue(new SelectItem[]{new SelectItem("a","A"), new SelectItem("b","B")});
	}

	@Before
	public void page() throws Exception {
		f = new FacesTestContext();
		scope = f.context.getExternalContext().getRequestMap();
		scope.put("many", new String[0]); // the type of the model of the multiple choice
		form = f.add(null, "com.ibm.xsp.Form", "form1");
		((UIInput)input("com.ibm.xsp.InputText", "name", "name")).setRequired(true);
		((XspInputText)input("com.ibm.xsp.InputText", "pw", "pw")).setPassword(true);
		input("com.ibm.xsp.InputTextarea", "ta", "ta");
		input("com.ibm.xsp.InputHidden", "hi", "hi");
		XspOutputLabel label = (XspOutputLabel)f.add(form, "com.ibm.xsp.OutputLabel", "lb");
		// Set by component id; the rendered label shows it resolved to the client id
		// view:form1:name.
		label.setFor("name");
		label.setValue("Name");
		XspInputCheckbox cb = (XspInputCheckbox)input("com.ibm.xsp.InputCheckbox", "cb", "cb");
		// A posted checkbox stores "Y" and an absent one stores "N", as postbackUpdatesTheModel
		// shows.
		cb.setCheckedValue("Y");
		cb.setUncheckedValue("N");
		for(String r: new String[]{"one","two"}) {
			// Both radios bind to "radio" and share the group g, so they post under view:form1:g
			// and write the value of whichever radio was chosen.
			XspInputRadio radio = (XspInputRadio)input("com.ibm.xsp.InputRadio", r, "radio");
			radio.setGroupName("g");
			radio.setSelectedValue(r);
		}
		choices(input("com.ibm.xsp.SelectOneListbox", "list", "list"));
		choices(input("com.ibm.xsp.SelectOneMenu", "menu", "menu"));
		choices(input("com.ibm.xsp.SelectManyCheckbox", "many", "many"));
		// Set as a plain attribute, this points the single message at the required name field.
		f.add(form, "com.ibm.xsp.Message", "msg").getAttributes().put("for", "name");
		f.add(form, "com.ibm.xsp.Messages", "msgs");
		// Must follow all add calls, since only components declared before build are put into the
		// view.
		f.build();
	}

	@Test
	public void rendersInputsWithTheirValues() throws Exception {
		// The password value is not written back: the expected markup has value="".
		scope.put("pw", "secret");
		scope.put("ta", "a<b");
		scope.put("hi", "h");
		scope.put("cb", "Y");
		scope.put("radio", "two");
		scope.put("list", "b");
		scope.put("menu", "a");
		scope.put("many", new String[]{"b"});
		// The whole form is rendered into one string, so each check searches for its control with
		// contains.
		String html = f.render(form);
		assertTrue(html, html.contains("<input type=\"text\" id=\"view:form1:name\" name=\"view:form1:name\" aria-required=\"true\" />"));
		assertTrue(html, html.contains("<input id=\"view:form1:pw\" type=\"password\" name=\"view:form1:pw\" value=\"\" />"));
		// The textarea escapes < and starts its content with a newline.
		assertTrue(html, html.contains("<textarea id=\"view:form1:ta\" name=\"view:form1:ta\">\na&lt;b</textarea>"));
		assertTrue(html, html.contains("<input type=\"hidden\" id=\"view:form1:hi\" name=\"view:form1:hi\" value=\"h\" />"));
		assertTrue(html, html.contains("<label id=\"view:form1:lb\" for=\"view:form1:name\">Name</label>"));
		// "Y" equals the checked value, which gives the bare checked attribute.
		assertTrue(html, html.contains("<input id=\"view:form1:cb\" type=\"checkbox\" name=\"view:form1:cb\" checked />"));
		assertTrue(html, html.contains("<input id=\"view:form1:one\" type=\"radio\" name=\"view:form1:g\" value=\"one\" /><input id=\"view:form1:two\" type=\"radio\" name=\"view:form1:g\" checked value=\"two\" />"));
		// The listbox size equals its two items, while the menu is rendered with size 1.
		assertTrue(html, html.contains("<select id=\"view:form1:list\" name=\"view:form1:list\" size=\"2\">\t<option value=\"a\">A</option>\n\t<option value=\"b\" selected=\"selected\">B</option>"));
		assertTrue(html, html.contains("<select id=\"view:form1:menu\" name=\"view:form1:menu\" size=\"1\">\t<option value=\"a\" selected=\"selected\">A</option>"));
		assertTrue(html, html.contains("<fieldset id=\"view:form1:many\"><table role=\"presentation\" border=\"0\">"));
		assertTrue(html, html.contains("<input name=\"view:form1:many\" value=\"b\" type=\"checkbox\"  checked> B</input>"));
		// With no messages, both message components still write their alert spans, the list one
		// with an empty ul.
		assertTrue(html, html.contains("<span role=\"alert\"></span><span role=\"alert\"><ul id=\"view:form1:msgs\"></ul></span>"));
	}

	@Test
	public void postbackUpdatesTheModel() throws Exception {
		// cb is not posted, so it stores its unchecked value "N"; "a,b" is split by the request
		// proxy into two values, which arrive as an array because the model already holds a String
		// array.
		f.postback("view:form1:name", "Joe", "view:form1:g", "two", "view:form1:list", "b", "view:form1:menu", "a", "view:form1:many", "a,b");
		assertEquals("Joe", scope.get("name"));
		assertEquals("N", scope.get("cb"));
		assertEquals("two", scope.get("radio"));
		assertEquals("b", scope.get("list"));
		assertEquals("a", scope.get("menu"));
		assertArrayEquals(new Object[]{"a","b"}, (Object[])scope.get("many"));
		// Earlier parameters stay posted, so only cb changes, and being present now it stores "Y".
		f.postback("view:form1:cb", "on");
		assertEquals("Y", scope.get("cb"));
	}

	@Test
	public void missingRequiredValueIsShownByTheMessages() throws Exception {
		// The empty value fails the required check, which ends the postback before the model
		// update, so "name" never gets into scope.
		f.postback("view:form1:name", "");
		assertEquals(null, scope.get("name"));
		String html = f.render(form);
		// After the failed postback the field is marked invalid, and both message components show
		// the same error.
		assertTrue(html, html.contains("aria-required=\"true\" aria-invalid=\"true\" />"));
		assertTrue(html, html.contains("<span role=\"alert\"><span id=\"view:form1:msg\">Validation Error: Value is required.</span></span>"));
		assertTrue(html, html.contains("<ul id=\"view:form1:msgs\"><li>\tValidation Error: Value is required. </li></ul>"));
	}
}
