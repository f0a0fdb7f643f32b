/*
 * Renders a view column header as one div built from up to four internal children, found by the
 * fixed ids declared below and each wrapped in a span, in this order: checkbox, icon image, title
 * and sort icon. encodeBegin writes all of the output, and encodeChildren and encodeEnd do
 * nothing, so this renderer emits no other child. Sortability comes from the nearest enclosing
 * UIData's TabularDataModel, queried with the parent column's name. It decides whether the sort
 * icon appears and whether a link title is turned into plain text.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIDataEx;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.xp.XspViewColumnHeader;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.renderkit.FacesRenderer;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.model.DataModel;

public class ViewColumnHeaderRenderer extends FacesRenderer {
	public static final String INTERNAL_GRAPHIC_IMAGE_ID = "__internal_header_graphic_image";
	public static final String INTERNAL_CHECKBOX_ID = "_hdrcbox";
	public static final String INTERNAL_SORT_ICON_ID = "__internal_header_sort_icon";
	public static final String INTERNAL_TITLE_ID = "__internal_header_title_id";

	private static final String LINK_RENDERER_TYPE = "com.ibm.xsp.LinkEx";
	private static final String TEXT_RENDERER_TYPE = "com.ibm.xsp.text";
	
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		if (context == null || component == null)
			throw new IOException();
		// Check to see if we're rendering components
		UIViewColumnHeader vch = null;
		if (component instanceof UIViewColumnHeader) {
			vch = (UIViewColumnHeader) component;
		}
		// Output is skipped if the header or its parent column is not rendered; a component that
		// is not a UIViewColumnHeader always gets past this check.
		if ((vch != null) && !(vch.isRendered() && vch.getParent().isRendered())) {
			return;
		}

		boolean hasCheckbox = false;
		if (vch != null) {
			hasCheckbox = vch.isShowCheckbox();
		} else {
			// Without a UIViewColumnHeader, hasCheckbox may be a String, parsed so that "TRUE" or
			// "true" gives true, or a Boolean; any other type, or no value, leaves it false.
			Object hasCheckboxObj = component.getAttributes().get(
					"hasCheckbox");
			if (hasCheckboxObj != null) {
				if (hasCheckboxObj instanceof String) {
					hasCheckbox = Boolean.parseBoolean(hasCheckboxObj.toString());
				} else if (hasCheckboxObj instanceof Boolean) {
					hasCheckbox = ((Boolean) hasCheckboxObj).booleanValue();
				}
			}
		}
		boolean hasImage = false;
		if (vch != null) {
			// Only presence is tested, so an empty icon source still counts as an image and adds
			// an image span.
			hasImage = vch.getIconSrc() != null;
		} else {
			hasImage = component.getAttributes().get("iconSrc") != null;
		}
		
		String style = null;
		if(vch != null) {
			style = vch.getStyle();
		} else {
			style = (String)component.getAttributes().get("style");
		}
		String styleClass = null;
		if(vch != null) {
			styleClass = vch.getStyleClass();
		} else {
			// Without a UIViewColumnHeader, the styleClass and role attributes are read with
			// toString(), and a missing value is left as null.
			Object styleClassObj = component.getAttributes().get("styleClass");
			styleClass = (styleClassObj != null) ? styleClassObj.toString() : null;
		}
		String role = null;
		if (component instanceof XspViewColumnHeader) {
			XspViewColumnHeader xvch = (XspViewColumnHeader)component;
			role = xvch.getRole();
		} else {
			Object roleObj = component.getAttributes().get("role");
			role = (roleObj != null) ? roleObj.toString() : null;
		}

		ResponseWriter w = context.getResponseWriter();
		// Start the main div container
		w.startElement("div", component);
		if (style != null) {
			w.writeAttribute("style", style, null);
		}
		if (styleClass != null) {
			w.writeAttribute("class", styleClass, null);
		}
		if (role != null) {
			w.writeAttribute("role", role, null);
		}

		// Encode the advanced component HTML attributes
		if (component instanceof FacesAttrsObject) {
			FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
			AttrsUtil.encodeAttrs(context, w, attrsHolder);
		}

		// These calls set the span order. The title span is always written, even when no title
		// child exists. The sort span is written only when isSortable is true.
		if (hasCheckbox) {
			processComponent(w, context, vch, INTERNAL_CHECKBOX_ID);
		}
		if (hasImage) {
			processComponent(w, context, vch, INTERNAL_GRAPHIC_IMAGE_ID);
		}
		processComponent(w, context, vch, INTERNAL_TITLE_ID);
		processComponent(w, context, vch, INTERNAL_SORT_ICON_ID);

		// Finish the div
		w.endElement("div");
	}

	public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
		// Children rendered in pieces above
	}

	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
	}

	/**
	 * Writes one span and renders the child with the given id inside it, leaving the span empty if
	 * no such child exists. For the sort icon id it writes nothing at all unless the header is
	 * sortable. isSortable is computed on every call, even for ids that do not need it.
	 */
	private void processComponent(ResponseWriter w, FacesContext context, UIViewColumnHeader vch,
			String componentId) throws IOException {
		boolean sortable = isSortable(context, vch);
		if(StringUtil.equals(componentId, INTERNAL_SORT_ICON_ID)) {
			if(! sortable) {
				return;
			}
		}
		w.startElement("span", vch);
		
		UIComponent comp = FacesUtil.findChildComponent(vch, componentId);
		if (comp != null &&
			StringUtil.equals(componentId, INTERNAL_TITLE_ID) &&
			StringUtil.equals(comp.getRendererType(), LINK_RENDERER_TYPE) &&
			 ! sortable) {
			// A link title under a column that cannot be sorted switches to the text renderer. The
			// change is made on the component itself, not only for this render.
			comp.setRendererType(TEXT_RENDERER_TYPE);
		}
		
		if (comp != null) {
			FacesUtil.renderComponent(context, comp);
		}
		w.endElement("span");
	}

	/**
	 * Sortable only if the header's own sortable flag is set and a TabularDataModel reports the
	 * column as sortable. If the parent is not a UIViewColumn, the model is asked about a null
	 * column name.
	 */
	private boolean isSortable(FacesContext context, UIViewColumnHeader vch) {
		if(vch == null) {
			return false;
		}
		//the header sortable property overrides the column sortable property
		if(!vch.isSortable()) {
			return false;
		}
		UIViewColumn vc = (vch.getParent() instanceof UIViewColumn) ? (UIViewColumn)vch.getParent() : null;
		String columnName = ((vc != null) ? vc.getColumnName() : null);
		TabularDataModel dataModel = getSortableDataModel(vch);
		if(dataModel != null) {
			return dataModel.isColumnSortable(columnName);
		}
		return false;
	}
	
	private TabularDataModel getSortableDataModel(UIComponent component) {
        // The nearest UIData found must be a UIDataEx for this cast to succeed; any model that is
        // not a TabularDataModel yields null.
        UIDataEx data = (UIDataEx) findDataTable(component);
        if ((data != null)) {
            DataModel model = data.getDataModel();
            if ((model instanceof TabularDataModel)) {
                return (TabularDataModel) model;
            }
        }
        return null;
	}

    /**
     * The search starts at the component itself and walks up through its parents. It stops at the
     * first UIData, at the view root, or at a null parent.
     */
    private UIData findDataTable(UIComponent component) {
        if (component == null) {
            return null;
        }
        if (component instanceof UIData) {
            return (UIData) component;
        }
        // don't get past UIViewRoot
        if (component instanceof UIViewRoot) {
            return null;
        }
        return findDataTable(component.getParent());
    }
	
}
