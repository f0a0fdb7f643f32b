/*
 * Builds a form on a test page and adds controls whose values bind to request scope entries named
 * by their ids. A rich text control is rendered and checked as hidden fields plus an editor
 * textarea. HTML posted through its hidden field is stored as MIME with the script removed. A file
 * upload control with an exclusion list accepts a text file into its binding. It refuses an .exe,
 * leaving the binding empty and posting an error message.
 */
package com.ibm.xsp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;

import org.junit.Before;
import org.junit.Test;

import com.ibm.xsp.http.MimeMultipart;
import com.ibm.xsp.http.UploadedFile;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * The rich text editor (rendered, its posted HTML filtered into MIME) and the file upload control
 * accepting a file into its binding and refusing an excluded one.
 */
public class RichTextAndUploadTest {

	private FacesTestContext f;
	private UIComponent form;
	private Map<String,Object> scope;

	@Before
	public void page() throws Exception {
		f = new FacesTestContext();
		// The request map is where each #{requestScope.id} binding stores its value, so tests read
		// results here.
		scope = f.context.getExternalContext().getRequestMap();
		form = f.add(null, "com.ibm.xsp.Form", "form1");
	}
	private UIComponent input(String type, String id) {
		UIComponent c = f.add(form, type, id);
		// Binding by id means the control "body" reads and writes requestScope.body.
		c.setValueBinding("value", f.context.getApplication().createValueBinding("#{requestScope."+id+"}"));
		return c;
	}

	@Test
	public void richTextRendersEditorAndFiltersPostedHtml() throws Exception {
		UIComponent rt = input("com.ibm.xsp.InputRichText", "body");
		f.build();
		scope.put("body", "<p>Hello <b>you</b></p>");
		String html = f.render(rt);
		// Rendering gives two hidden fields, _h and _mod, and a textarea holding the HTML-escaped
		// current value.
		assertEquals("<input id=\"view:form1:body_h\" name=\"view:form1:body_h\" type=\"hidden\" value=\"\" />"
				+"<input id=\"view:form1:body_mod\" name=\"view:form1:body_mod\" type=\"hidden\" value=\"\" />"
				+"<textarea rows=\"1\" cols=\"1\" id=\"view:form1:body\" name=\"view:form1:body\" dojoType=\"ibm.xsp.widget.layout.xspCKEditor\">&lt;p&gt;Hello &lt;b&gt;you&lt;/b&gt;&lt;/p&gt;</textarea>", html);
		// The new HTML arrives through the _h field. The filter drops the script element, and the
		// value is stored as a MimeMultipart.
		f.postback("view:form1:body_h", "<p>New <script>x()</script>text</p>");
		MimeMultipart mime = (MimeMultipart)scope.get("body");
		assertEquals("<p>New text</p>", mime.toString());
	}

	@Test
	public void uploadAcceptsFileAndRefusesExcludedOne() throws Exception {
		UIFileuploadEx up = (UIFileuploadEx)input("com.ibm.xsp.UIFileuploadEx", "file");
		// The exclusion list is comma separated, so "exe" refuses run.exe below.
		up.getAttributes().put(UIFileuploadEx.EXCLUDE_ATTR, "exe, bat");
		f.build();
		String html = f.render(up);
		assertEquals("<input type=\"file\" id=\"view:form1:file\" name=\"view:form1:file\" />", html);
		f.postback("view:form1:file", upload("notes.txt", "text/plain"));
		UIFileuploadEx.UploadedFile accepted = (UIFileuploadEx.UploadedFile)scope.get("file");
		assertEquals("notes.txt", accepted.getFilename());
		assertTrue(up.isValid());

		// Clearing the entry shows that the refused upload stores nothing.
		scope.remove("file");
		f.postback("view:form1:file", upload("run.exe", "application/octet-stream"));
		assertFalse(up.isValid());
		assertNull(scope.get("file"));
		// The message is filed under the control's client id.
		assertEquals("The file extension of exe is not accepted.", ((FacesMessage)f.context.getMessages("view:form1:file").next()).getSummary());
	}

	/**
	 * Each upload wraps one empty temporary file, with the given name and type and a declared size
	 * of 10.
	 */
	private static UploadedFile upload(String name, String type) throws Exception {
		File tmp = File.createTempFile("upload", ".tmp");
		tmp.deleteOnExit();
		return new UploadedFile("view:form1:file", new String[]{name}, new File[]{tmp}, new String[]{type}, new long[]{10});
	}
}
