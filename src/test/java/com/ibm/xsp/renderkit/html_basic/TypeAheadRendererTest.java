/*
 * Attaches a UITypeAhead with a comma-separated value list to a text input and renders the form,
 * checking the store span and the input widget that points at it. It then sets the $$ajaxid,
 * $$ajaxmode and $$value parameters for that component and renders it again to get the list of
 * matches. A separate test calls ListBuilder and XmlBuilder directly.
 */
package com.ibm.xsp.renderkit.html_basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.faces.component.UIComponent;

import org.junit.Test;

import com.ibm.xsp.component.UITypeAhead;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * A type-ahead on an input: the store and the input widget it renders, the list it answers to a
 * $$value request, and the list builders such answers are made with.
 */
public class TypeAheadRendererTest {

	@Test
	public void rendersStoreAndAnswersValueRequest() throws Exception {
		FacesTestContext f = new FacesTestContext();
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		UIComponent input = f.add(form, "com.ibm.xsp.InputText", "fruit");
		UITypeAhead ta = (UITypeAhead)f.add(input, "com.ibm.xsp.typeAhead", "ta");
		ta.setValueList("apple,apricot,banana,Avocado");
		ta.setValueListSeparator(",");
		f.build();
		String html = f.render(form);
		assertTrue(html, html.contains("<span id=\"view:form1:ta\" dojoType=\"ibm.xsp.widget.layout.data.TypeAheadReadStore\" jsId=\"view_form1_ta\"></span>\n"
				+"<input type=\"text\" id=\"view:form1:fruit\" name=\"view:form1:fruit\" dojoType=\"ibm.xsp.widget.layout.TypeAhead\" store=\"view_form1_ta\" />"));

		// The parameters go straight into params, which the request proxy reads at call time; no
		// postback is needed for the request to be seen.
		f.params.put("$$ajaxid", "view:form1:ta");
		f.params.put("$$ajaxmode", "typeahead");
		f.params.put("$$value", "ap");
		// banana and Avocado do not start with "ap" and are left out; each match is wrapped in a
		// pre element.
		assertEquals("<ul><li><pre>apple</pre></li><li><pre>apricot</pre></li></ul>", f.render(ta));
		// Answering the request marks the response complete, the JSF signal that no further
		// rendering is needed.
		assertTrue(f.context.getResponseComplete());
	}

	@Test
	public void buildersEscapeItems() {
		ListBuilder list = new ListBuilder();
		list.startDocument();
		list.addItem("a<b");
		list.addItem("c");
		// ListBuilder escapes item text, while XmlBuilder leaves CDATA content unescaped and
		// writes a null-content element as self-closing.
		assertEquals("<ul><li>a&lt;b</li><li>c</li></ul>", list.endDocument());
		XmlBuilder xml = new XmlBuilder();
		xml.startDocument();
		xml.writeElement("e", null);
		xml.writeElementCData("d", "x<y");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><e/><d><![CDATA[x<y]]></d>", xml.endDocument());
	}
}
