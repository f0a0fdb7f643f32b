package com.ibm.xsp.renderkit.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;

import org.junit.Test;

import com.ibm.xsp.convert.DateTimeConverter;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * A date/time picker on an input with a date/time converter in a time zone: the widget and its
 * ISO value rendered, an ISO value posted by the widget read back.
 */
public class DateTimeHelperRendererTest {

	@Test
	public void rendersPickerAndReadsIsoValue() throws Exception {
		FacesTestContext f = new FacesTestContext();
		UIInput input = picker(f, null);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		// 22:30 GMT on 31 January is 00:30 on 1 February in the converter's GMT+02:00, and the
		// widget shows it that way with no offset.
		cal.set(2026, 0, 31, 22, 30);
		input.setValue(cal.getTime());
		f.build();
		String html = f.render(input);
		assertTrue(html, html.startsWith("<input type=\"text\" value=\"2026-02-01T00:30:00\" id=\"view:form1:when\" name=\"view:form1:when\" dojoType=\"ibm.xsp.widget.layout.DateTimeTextBox\" iconStyleClass=\"xspInputFieldDateTimePickerIcon\" constraints=\"{datePattern:"));

		// The ISO value is read in the converter's zone: 10:15 at +02:00 is 08:15 GMT. Month 1 is
		// February, and the seconds stay cleared.
		f.postback("view:form1:when", "2026-02-03T10:15:00");
		cal.set(2026, 1, 3, 8, 15);
		assertEquals(cal.getTime(), input.getValue());
	}

	@Test
	public void readsValueTypedInConverterPattern() throws Exception {
		FacesTestContext f = new FacesTestContext();
		// With this pattern, "03/02/2026" is 3 February.
		UIInput input = picker(f, "dd/MM/yyyy HH:mm");
		f.build();

		// typed in the field as the converter's pattern, not the widget's ISO form
		f.postback("view:form1:when", "03/02/2026 10:15");
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(2026, 1, 3, 8, 15);
		assertEquals(cal.getTime(), input.getValue());
	}

	/** An input with a date/time picker and a date/time converter (the pattern, where given) in GMT+02:00. */
	private static UIInput picker(FacesTestContext f, String pattern) {
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		UIInput input = (UIInput)f.add(form, "com.ibm.xsp.InputText", "when");
		// The picker is added as a child of the input, which is what renders the input as a
		// date/time widget.
		f.add(input, "com.ibm.xsp.DateTimeHelper", "picker");
		DateTimeConverter c = (DateTimeConverter)f.context.getApplication().createConverter("com.ibm.xsp.DateTime");
		c.setType("both");
		if(pattern!=null) {
			c.setPattern(pattern);
		}
		// A fixed zone keeps the expected instants from depending on the JVM's default zone.
		c.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
		input.setConverter(c);
		return input;
	}
}
