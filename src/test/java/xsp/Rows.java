package xsp;

import com.ibm.xsp.component.UIDataIterator;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspColumn;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspDataTableEx;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.component.xp.XspPager;
import com.ibm.xsp.convert.DateTimeConverter;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Rows.xsp, as the page compiler writes it: the letters of the URL parameter "letters"
 * (else "abcdefg"), a script array, two a page, with a pager; the time of the date 0 in the user's zone;
 * the first three in a repeat, each with a button picking its letter; a date-time kept in the view scope.
 * <pre>
 * &lt;xp:view&gt;&lt;xp:form id="form1"&gt;
 *   &lt;xp:dataTable id="list" rows="2" var="row" value="#{javascript:(param.letters || 'abcdefg').split('')}"&gt;
 *     &lt;xp:this.facets&gt;&lt;xp:pager xp:key="header" id="pager" layout="Previous Next"/&gt;&lt;/xp:this.facets&gt;
 *     &lt;xp:column id="col"&gt;&lt;xp:text id="letter" value="#{row}"/&gt;&lt;/xp:column&gt;
 *   &lt;/xp:dataTable&gt;
 *   &lt;xp:text id="when" value="#{javascript:new Date(0)}"&gt;&lt;xp:this.converter&gt;&lt;xp:convertDateTime pattern="HH:mm"/&gt;&lt;/xp:this.converter&gt;&lt;/xp:text&gt;
 *   &lt;xp:repeat id="repeat" rows="3" var="r" value="#{javascript:(param.letters || 'abcdefg').split('')}"&gt;
 *     &lt;xp:text id="item" value="#{r}"/&gt;
 *     &lt;xp:button id="btn"&gt;&lt;xp:eventHandler id="eh" event="onclick" submit="true" action="#{javascript:viewScope.picked = r}"/&gt;&lt;/xp:button&gt;
 *   &lt;/xp:repeat&gt;
 *   &lt;xp:text id="picked" value="#{javascript:viewScope.picked}"/&gt;
 *   &lt;xp:text id="kept" value="#{javascript:viewScope.when = viewScope.when || session.createDateTime(new java.util.Date()); viewScope.when.toJavaDate().getTime()}"/&gt;
 * &lt;/xp:form&gt;&lt;/xp:view&gt;
 * </pre>
 */
public class Rows extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			// The root has no id and no data source; values come from URL parameters and the view
			// scope.
			protected UIViewRoot createRoot(FacesContext context) {
				return new UIViewRootEx2();
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspDataTableEx list = new XspDataTableEx();
					list.setId("list");
					list.setRows(2);
					list.setVar("row");
					// Splits the letters into one-character entries. Without the parameter that
					// gives seven rows, a to g, and at two a page four pages: ab, cd, ef, g.
					list.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:(param.letters || 'abcdefg').split('')}"));
					component.getChildren().add(list);
					XspOutputText when = new XspOutputText();
					when.setId("when");
					// Date 0 is the epoch, and HH:mm formats it in the user's zone: "00:00" at
					// UTC, "01:00" at UTC+1.
					when.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:new Date(0)}"));
					DateTimeConverter hours = new DateTimeConverter();
					hours.setPattern("HH:mm");
					when.setConverter(hours);
					component.getChildren().add(when);
					UIDataIterator repeat = new UIDataIterator();
					repeat.setId("repeat");
					// Uses the same array as list, but three rows a page, so with the default
					// letters it shows a, b, c first.
					repeat.setRows(3);
					repeat.setVar("r");
					repeat.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:(param.letters || 'abcdefg').split('')}"));
					component.getChildren().add(repeat);
					XspOutputText picked = new XspOutputText();
					picked.setId("picked");
					picked.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:viewScope.picked}"));
					component.getChildren().add(picked);
					XspOutputText kept = new XspOutputText();
					kept.setId("kept");
					// The date-time is created only while viewScope.when is empty and is reused
					// after that, so the milliseconds shown stay the same for the life of the
					// view.
					kept.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:viewScope.when = viewScope.when || session.createDateTime(new java.util.Date()); viewScope.when.toJavaDate().getTime()}"));
					component.getChildren().add(kept);
				} else if(component instanceof UIDataIterator) {
					XspOutputText item = new XspOutputText();
					item.setId("item");
					item.setValueBinding("value", context.getApplication().createValueBinding("#{r}"));
					component.getChildren().add(item);
					XspCommandButton btn = new XspCommandButton();
					btn.setId("btn");
					component.getChildren().add(btn);
				} else if(component instanceof XspCommandButton) {
					XspEventHandler eh = new XspEventHandler();
					eh.setId("eh");
					eh.setEvent("onclick");
					eh.setSubmit(true);
					// r is the repeat's var, so the click stores the letter of the row whose
					// button was pressed; the "picked" text shows it.
					eh.setAction(context.getApplication().createMethodBinding("#{javascript:viewScope.picked = r}", null));
					component.getChildren().add(eh);
				} else if(component instanceof XspDataTableEx) {
					// The pager is a header facet, added only when facets are requested; the
					// column is added either way.
					if(includeFacets) {
						XspPager pager = new XspPager();
						pager.setId("pager");
						pager.setLayout("Previous Next");
						component.getFacets().put("header", pager);
					}
					XspColumn col = new XspColumn();
					col.setId("col");
					component.getChildren().add(col);
				} else if(component instanceof XspColumn) {
					XspOutputText letter = new XspOutputText();
					letter.setId("letter");
					letter.setValueBinding("value", context.getApplication().createValueBinding("#{row}"));
					component.getChildren().add(letter);
				}
			}
		};
	}
}
