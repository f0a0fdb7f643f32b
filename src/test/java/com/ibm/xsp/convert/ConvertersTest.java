/*
 * Each test fetches one converter from the application and sets it on a text input bound to
 * requestScope.v, renders a model value and reads the input's value attribute, then posts text
 * through a postback and reads what was stored in v. For text that fails, the stored value stays
 * null and the summary of the input's first message is checked. A new page is built before every
 * test, so converter settings do not carry over.
 */
package com.ibm.xsp.convert;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.convert.Converter;

import org.junit.Before;
import org.junit.Test;

import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * The converters as registered, on an input: the model value rendered as text, the posted text
 * converted into the model, and the message of a text that does not convert.
 */
public class ConvertersTest {

	private FacesTestContext f;
	private UIComponent form;
	private UIInput input;
	private Map<String,Object> scope;

	@Before
	public void page() throws Exception {
		f = new FacesTestContext();
		scope = f.context.getExternalContext().getRequestMap();
		form = f.add(null, "com.ibm.xsp.Form", "form1");
		input = (UIInput)f.add(form, "com.ibm.xsp.InputText", "in");
		// Binding to request scope lets the test set the model through scope before rendering and
		// read it after a postback.
		input.setValueBinding("value", f.context.getApplication().createValueBinding("#{requestScope.v}"));
		f.build();
	}

	private Converter converter(String id) {
		// The same object is set on the input and returned, so settings made on it afterwards
		// apply to the following render and post.
		Converter c = f.context.getApplication().createConverter(id);
		input.setConverter(c);
		return c;
	}
	private String render(Object value) throws Exception {
		scope.put("v", value);
		String html = f.render(input);
		// Takes the text between the first value=" (7 characters) and the next quote:
		// value="1,234.50" gives 1,234.50.
		return html.substring(html.indexOf("value=\"")+7, html.indexOf("\"", html.indexOf("value=\"")+7));
	}
	private Object post(String text) {
		// Cleared first, so a null result means the postback stored nothing, as on a conversion
		// failure.
		scope.remove("v");
		f.postback("view:form1:in", text);
		return scope.get("v");
	}
	private String error() {
		// next() throws if the input has no message, so a conversion that wrongly succeeded fails
		// here.
		FacesMessage m = (FacesMessage)f.context.getMessages("view:form1:in").next();
		return m.getSummary();
	}

	@Test
	public void number() throws Exception {
		NumberConverter c = (NumberConverter)converter("com.ibm.xsp.Number");
		c.setPattern("#,##0.00");
		assertEquals("1,234.50", render(new Double(1234.5)));
		assertEquals(new Double(1234.5), ((Number)post("1,234.50")).doubleValue(), 0);
		assertEquals(null, post("abc"));
		assertEquals("This field is not a valid number.", error());
	}

	@Test
	public void integerOnlyNumberDropsTheDecimalPart() throws Exception {
		((NumberConverter)converter("com.ibm.xsp.Number")).setIntegerOnly(true);
		// With integerOnly, 2.9 is rendered as 2 and the posted 2.9 is stored as 2.0.
		assertEquals("2", render(new Double(2.9)));
		assertEquals(2.0, ((Number)post("2.9")).doubleValue(), 0);
	}

	@Test
	public void dateTimeInTimeZone() throws Exception {
		DateTimeConverter c = (DateTimeConverter)converter("com.ibm.xsp.DateTime");
		c.setPattern("yyyy-MM-dd HH:mm");
		c.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
		// Month 0 is January: 22:30 GMT on January 31 is 00:30 on February 1 in GMT+02:00, which
		// is why the rendering crosses the date.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(2026, 0, 31, 22, 30);
		Date date = cal.getTime();
		assertEquals("2026-02-01 00:30", render(date));
		assertEquals(date, post("2026-02-01 00:30"));
		assertEquals(null, post("tomorrow"));
		assertEquals("This field is not a valid date.", error());
	}

	@Test
	public void dateAndTimeWithoutPattern() throws Exception {
		((DateTimeConverter)converter("com.ibm.xsp.DateTime")).setType("both");
		assertEquals(null, post("31/02/xx"));
		// trim makes the check ignore whitespace around the summary.
		assertEquals("This field is not a valid date and time.", error().trim());
	}

	@Test
	public void mask() throws Exception {
		MaskConverter c = (MaskConverter)converter("com.ibm.xsp.Mask");
		c.setMask("(###) ###-####");
		assertEquals("(555) 123-4567", render("5551234567"));
		assertEquals("5551234567", post("(555) 123-4567"));
		assertEquals(null, post("(55x) 123-4567"));
		assertEquals("Conversion error: the text does not match the mask.", error());
	}

	@Test
	public void booleanStrict() throws Exception {
		BooleanConverter c = (BooleanConverter)converter("com.ibm.xsp.Boolean");
		assertEquals("true", render(Boolean.TRUE));
		assertEquals(Boolean.TRUE, post("true"));
		// Without strict, text that is not true becomes false; with strict it fails and leaves a
		// message.
		assertEquals(Boolean.FALSE, post("maybe"));
		c.setStrict(true);
		assertEquals(null, post("maybe"));
		assertEquals("This field is not a valid boolean.", error());
	}
}
