/*
 * Renders single XPages controls placed in one form and drives postbacks at them, often naming the
 * target in the FacesUtil.HIDDEN_FIELD_ID parameter. The checks cover markup, scripts queued for
 * page load, and state changes: an action run, a section closed, a tab switched, a pager kept at
 * the first row, and form children kept after a save event. Each test starts from a new
 * FacesTestContext holding one form. onLoadScripts casts the root's first child to
 * UIScriptCollector.
 */
package com.ibm.xsp.renderkit.html_extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.faces.component.UIComponent;

import org.junit.Before;
import org.junit.Test;

import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.component.UIScriptCollector;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspDataTableEx;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspGraphicImage;
import com.ibm.xsp.component.xp.XspOutputLink;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.component.xp.XspSection;
import com.ibm.xsp.component.xp.XspTabPanel;
import com.ibm.xsp.renderkit.FacesTestContext;
import com.ibm.xsp.util.FacesUtil;

/**
 * Buttons with event handlers, links, images, data tables, sections, tabbed panels and tag
 * components rendered and posted back through their registered renderers.
 */
public class ControlRenderersTest {

	private FacesTestContext f;
	private UIComponent form;

	@Before
	public void page() throws Exception {
		f = new FacesTestContext();
		form = f.add(null, "com.ibm.xsp.Form", "form1");
	}
	private String onLoadScripts() {
		// Works only after build has placed the collector as the root's first child;
		// String.valueOf turns a null result into "null".
		return String.valueOf(((UIScriptCollector)f.root.getChildren().get(0)).getScriptsOnLoad());
	}

	@Test
	public void buttonEventHandlerAttachesAndRunsAction() throws Exception {
		XspCommandButton button = (XspCommandButton)f.add(form, "com.ibm.xsp.CommandButton", "btn");
		button.setValue("Clear");
		XspEventHandler handler = (XspEventHandler)f.add(button, "com.ibm.xsp.EventHandler", "eh");
		handler.setEvent("onclick");
		handler.setSubmit(true);
		// The action is a method binding that calls clear on the list kept in requestScope.
		handler.setAction(f.context.getApplication().createMethodBinding("#{requestScope.list.clear}", null));
		List<String> list = new ArrayList<String>();
		list.add("x");
		f.context.getExternalContext().getRequestMap().put("list", list);
		f.build();
		// The button renders with type button and no onclick attribute; the click is wired by the
		// on-load attachEvent script below.
		assertEquals("<button type=\"button\" name=\"view:form1:btn\" id=\"view:form1:btn\">Clear</button>", f.render(button));
		assertEquals("[XSP.attachEvent(\"view:form1:eh\", \"view:form1:btn\", \"onclick\", null, true, 2);]", onLoadScripts());
		// Posting the handler's client id in the hidden field fires it, and the emptied list
		// proves the action ran.
		f.postback(FacesUtil.HIDDEN_FIELD_ID, "view:form1:eh");
		assertTrue(list.isEmpty());
	}

	@Test
	public void rendersLinkImageAndTags() throws Exception {
		XspOutputLink link = (XspOutputLink)f.add(form, "com.ibm.xsp.OutputLink", "lnk");
		link.setValue("/other.xsp");
		link.setText("Other");
		XspGraphicImage image = (XspGraphicImage)f.add(form, "com.ibm.xsp.Image", "img");
		image.setUrl("/logo.gif");
		image.setAlt("Logo");
		UIComponent table = f.add(form, "com.ibm.xsp.Table", "tbl");
		UIComponent cell = f.add(f.add(table, "com.ibm.xsp.TableRow", "row"), "com.ibm.xsp.TableCell", "cell");
		UIComponent div = f.add(cell, "com.ibm.xsp.Div", "box");
		// A styleClass given through the attribute map renders as the class attribute.
		div.getAttributes().put("styleClass", "box");
		f.add(div, "com.ibm.xsp.LineBreak", null);
		f.build();
		// The link and image paths get the /db.nsf context path in front.
		assertEquals("<a id=\"view:form1:lnk\" href=\"/db.nsf/other.xsp\">Other</a>", f.render(link));
		assertEquals("<img id=\"view:form1:img\" src=\"/db.nsf/logo.gif\" alt=\"Logo\" />", f.render(image));
		assertEquals("<table id=\"view:form1:tbl\" role=\"presentation\"><tr id=\"view:form1:row\"><td id=\"view:form1:cell\"><div id=\"view:form1:box\" class=\"box\"><br />\n</div>\n</td>\n</tr>\n</table>\n", f.render(table));
	}

	@Test
	public void linkParameterValueEncoded() throws Exception {
		XspOutputLink link = (XspOutputLink)f.add(form, "com.ibm.xsp.OutputLink", "lnk");
		link.setValue("/search.xsp");
		link.setText("Search");
		Parameter q = new Parameter();
		q.setName("q");
		// In the query the space becomes + and & becomes %26, so the value stays one parameter.
		q.setValue("Tom & Jerry");
		link.addParameter(q);
		f.build();
		assertEquals("<a id=\"view:form1:lnk\" href=\"/db.nsf/search.xsp?q=Tom+%26+Jerry\">Search</a>", f.render(link));
	}

	@Test
	public void fixedWidthDataTableRendersHeaderAndRows() throws Exception {
		UIComponent table = f.add(form, "com.ibm.xsp.DataTableEx", "list");
		// These properties are set through the attribute map rather than setters; the two-element
		// list is iterated with each row exposed as "row".
		table.getAttributes().put("forceFixedWidths", "true");
		table.getAttributes().put("caption", "Letters");
		table.getAttributes().put("var", "row");
		table.getAttributes().put("value", Arrays.asList("a", "b"));
		UIComponent col = f.add(table, "com.ibm.xsp.Column", "col");
		((XspOutputText)f.add(col, "header", "com.ibm.xsp.OutputText", "head")).setValue("Letter");
		// #{row} gives the current list element, so one span is written per row, a then b.
		f.add(col, "com.ibm.xsp.OutputText", "letter").setValueBinding("value", f.context.getApplication().createValueBinding("#{row}"));
		UIComponent hidden = f.add(table, "com.ibm.xsp.Column", "hidden");
		// The column is not rendered, and the check below finds no "hidden" anywhere, so neither
		// its text nor its id is written.
		hidden.setRendered(false);
		((XspOutputText)f.add(hidden, "com.ibm.xsp.OutputText", "note")).setValue("hidden");
		f.build();
		String html = f.render(table);
		assertTrue(html, html.contains("<caption>Letters</caption>") && html.contains("Letter</span>"));
		assertTrue(html, html.contains(">a</span>") && html.contains(">b</span>"));
		assertFalse(html, html.contains("hidden"));
	}

	@Test
	public void sectionClosesOnPostback() throws Exception {
		XspSection section = (XspSection)f.add(form, "com.ibm.xsp.Section", "sec");
		section.setHeader("Details");
		f.add(section, "com.ibm.xsp.OutputText", "body");
		f.build();
		String html = f.render(section);
		assertTrue(html, html.contains("<div id=\"view:form1:sec\" role=\"region\" aria-labelledby=\"view:form1:sec_title\" aria-expanded=\"true\">"));
		// A new section is open, so its contents are shown with display: block.
		assertTrue(html, html.contains("<div id=\"view:form1:sec_contents\" style=\"display: block;\"><span id=\"view:form1:body\"></span></div>"));
		assertTrue(onLoadScripts(), onLoadScripts().contains("XSP.initSectionScript(\"view:form1:sec_lk_close\", \"view:form1:sec\", true);"));
		// Posting sec_closed as true closes the section, and the next render shows it collapsed
		// and hidden.
		f.postback("view:form1:sec_closed", "true");
		html = f.render(section);
		assertTrue(html, html.contains("aria-expanded=\"false\""));
		assertTrue(html, html.contains("<div id=\"view:form1:sec_contents\" style=\"display: none;\">"));
	}

	@Test
	public void tabbedPanelSwitchesToClickedTab() throws Exception {
		UIComponent tabs = f.add(form, "com.ibm.xsp.TabbedPanel", "tabs");
		for(String t: new String[]{"One","Two"}) {
			XspTabPanel tab = (XspTabPanel)f.add(tabs, "com.ibm.xsp.TabPanel", "tab"+t);
			tab.setLabel(t);
			((XspOutputText)f.add(tab, "com.ibm.xsp.OutputText", "text"+t)).setValue("in "+t);
		}
		f.build();
		String html = f.render(tabs);
		// The first tab starts selected, and only the selected tab gets aria-controls.
		assertTrue(html, html.contains("<li id=\"view:form1:tabOne\" role=\"presentation\"><a role=\"tab\" aria-controls=\"view:form1:tabOne_tabpanel\" aria-selected=\"true\" href=\"#\">One</a></li><li id=\"view:form1:tabTwo\" role=\"presentation\"><a role=\"tab\" aria-selected=\"false\" href=\"#\">Two</a></li></ul>"));
		assertTrue(html, html.contains("<div id=\"view:form1:tabOne_tabpanel\" role=\"tabpanel\" aria-labelledby=\"view:form1:tabOne\"><span id=\"view:form1:textOne\">in One</span></div>"));
		// Posting the second tab's client id in the hidden field makes it the selected tab, so its
		// panel is rendered instead.
		f.postback(FacesUtil.HIDDEN_FIELD_ID, "view:form1:tabTwo");
		html = f.render(tabs);
		assertTrue(html, html.contains("<div id=\"view:form1:tabTwo_tabpanel\" role=\"tabpanel\" aria-labelledby=\"view:form1:tabTwo\"><span id=\"view:form1:textTwo\">in Two</span></div>"));
	}

	@Test
	public void pagerLastOfAnEmptyTableStaysOnTheFirstRow() throws Exception {
		XspDataTableEx table = (XspDataTableEx)f.add(form, "com.ibm.xsp.DataTableEx", "list");
		// Two rows per page over an empty list, so there is no last page beyond the first.
		table.setRows(2);
		table.setValue(Collections.emptyList());
		f.add(table, "header", "com.ibm.xsp.Pager", "pager");
		f.build();
		// The pager's client id with the __last suffix asks for the last page, and with no rows
		// first must stay 0.
		f.postback(FacesUtil.HIDDEN_FIELD_ID, "view:form1:list:pager__last");
		assertEquals(0, table.getFirst());
	}

	@Test
	public void dirtySaveWithoutHandlerKeepsTheFormsControls() throws Exception {
		UIComponent text = f.add(form, "com.ibm.xsp.OutputText", "text");
		f.build();
		((UIViewRootEx2)f.root).setModifiedControl("text");
		// The save event handler is posted after a control has been marked modified, although no
		// handler with that id was declared.
		f.postback(FacesUtil.HIDDEN_FIELD_ID, "view:form1:saveActionEventHandler");
		// The form must still hold exactly the one text component afterwards.
		assertEquals(Collections.singletonList(text), form.getChildren());
	}
}
