/*
 * Renders a JSF data component as an HTML table, either as one `table` or, when the
 * `forceFixedWidths` attribute is "true", as separate header, body and footer tables.
 * `encodeBegin` computes the column list, the hidden category columns and a set of bit flags once,
 * and stores them as encode parameters. `encodeChildren` and `encodeEnd` read those parameters
 * back, so `encodeBegin` must run first on the same component. `encodeChildren` writes one `tr`
 * per row, with extra category-row handling when the data model is a `TabularDataModel`: a
 * category cell spans the remaining columns and carries an expand/collapse button and link. Those
 * controls get ids that embed a delimiter and the row position, and `decode` parses such ids from
 * the submitted hidden field value into a `ToggleRowEvent`. `encodeEnd` writes the footers, closes
 * the main table, removes two of the cached parameters and queues a focus script for the toggle
 * that was clicked.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.FacesRowAttrsComponent;
import com.ibm.xsp.component.UIColumnEx;
import com.ibm.xsp.component.UIDataEx;
import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.internal.UIViewColumnCheckbox;
import com.ibm.xsp.component.internal.UIViewColumnImage;
import com.ibm.xsp.component.internal.UIViewColumnLink;
import com.ibm.xsp.component.xp.XspColumn;
import com.ibm.xsp.component.xp.XspDataTableEx;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspViewColumn;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.event.ToggleRowEvent;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.DataExAjaxRenderer;
import com.ibm.xsp.renderkit.html_basic.HtmlRendererUtil;
import com.ibm.xsp.util.AjaxUtilEx;
import com.ibm.xsp.util.DirLangUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.ResourceUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.faces.component.UIColumn;
import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;
import javax.faces.render.Renderer;

/**
 * Renders a data table, with expand/collapse support for categorized views.
 */
public class DataTableRendererEx extends Renderer implements DataExAjaxRenderer {
    
    /**
     * Public renderer-type string for this class; no method in this class reads it.
     */
    public static final String RENDERER_TYPE = "com.ibm.xsp.TableEx";
    
    // client id delimiters for the category toggle controls
    private final String EXPAND_DELIMITER = "__expand:"; // + category row position
    /**
     * Both the expand and shrink delimiters are nine characters long. `createToggleEvent` relies
     * on this because it uses the expand delimiter's length to cut the position off either kind of
     * id. Neither contains a regex metacharacter, so the `replaceAll` calls in `encodeEnd` treat
     * them literally.
     */
    private final String SHRINK_DELIMITER = "__shrink:"; // + category row position
    /**
     * Used only by `encodeTransparentBlock`, which builds its id from `getId()` rather than the
     * client id. `isToggleAction` checks only the expand and shrink delimiters, so an id
     * containing this one is never turned into a toggle event.
     */
    private final String SPACER_DELIMITER = "__spacer:"; // + category row position
    
    // ---------------------------------------------------------
    // Inherited methods
    // ---------------------------------------------------------

    /**
     * <p>
     * Closes the main table and renders the footers.
     * </p>
     * 
     * @param context
     *            javax.faces.context.FacesContext for the request we are
     *            processing
     * @param component
     *            javax.faces.component.UIComponent to be rendered
     * @exception java.io.IOException
     *                if an input/output error occurs while rendering
     * @exception NullPointerException
     *                if context or component is null
     */
    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        // Mirrors the standard renderer contract: a null context or component is rejected before
        // anything is written.
        if ((null == context) || (null == component)) {
            throw new NullPointerException();
        }
                
        // An unrendered component produces no closing markup at all; `encodeBegin` is expected to
        // have written nothing for it either.
        if (!component.isRendered()) {
            return;
        }
        
        // Reads the flags `encodeBegin` stored under "ntables". If the parameter is absent (for
        // example `encodeBegin` never ran for this component), the flags default to 0, so neither
        // footer row nor footer facet is written.
        Integer tableBitwiseFlagsObj = (Integer) HtmlUtil.readEncodeParameter(context, component, "ntables");
        int tableBitwiseFlags = (null != tableBitwiseFlagsObj) ? tableBitwiseFlagsObj.intValue() : 0;
        
        ResponseWriter writer = context.getResponseWriter();
        Map<String, Object> attrs = TypedUtil.getAttributes(component);
        String title = (String) attrs.get("title");
        String styleClass = (String) attrs.get("styleClass");
        String dir = (String) attrs.get("dir");
        String lang = (String) attrs.get("lang");
        String role = (String)attrs.get("role");
        
        // The border may be held as a String or an Integer; any other type leaves `border` null
        // and no border attribute is written. Integers are written with `toString()` as they
        // stand.
        String border = null;
        Object borderobj = attrs.get("border");
        if (null != borderobj) {
            if (borderobj instanceof String) {
                border = (String)borderobj;
            }
            if (borderobj instanceof Integer) {
                border = borderobj.toString();
            }
        }
        
        // Each remaining attribute is cast to String, so a non-String value under one of these
        // keys raises a `ClassCastException` here.
        String cellpadding = (String) attrs.get("cellpadding");
        String cellspacing = (String) attrs.get("cellspacing");
        String bgcolor = (String) attrs.get("bgcolor");
        String frame = (String) attrs.get("frame");
        String rules = (String) attrs.get("rules");
        String summary = (String) attrs.get("summary");
        String width = (String) attrs.get("width");
        String style = (String) attrs.get("style");
        String onclick = (String) attrs.get("onclick");
        String ondblclick = (String) attrs.get("ondblclick");
        String onkeydown = (String) attrs.get("onkeydown");
        String onkeypress = (String) attrs.get("onkeypress");
        String onkeyup = (String) attrs.get("onkeyup");
        String onmousedown = (String) attrs.get("onmousedown");
        String onmousemove = (String) attrs.get("onmousemove");
        String onmouseout = (String) attrs.get("onmouseout");
        String onmouseover = (String) attrs.get("onmouseover");
        String onmouseup = (String) attrs.get("onmouseup");
        
        // The flag is trimmed and compared case-insensitively, so " TRUE " switches split mode on.
        // `doFooterCells`, `doFooterFacet`, `doHeaderFacet` and `doHeaderCells` recompute the same
        // flag on their own, so all of them must agree on this rule.
        String forceFixedWidthsHelper = (String) attrs.get("forceFixedWidths"); // Table property: defaults to false
        boolean forceFixedWidths = false;
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.trim().equalsIgnoreCase("true");
        }
        
        // Split mode depends only on `forceFixedWidths`; there is no separate attribute for it.
        boolean splitTables = false; // not configurable any longer
        if (forceFixedWidths) {
            splitTables = true;        // this forces splitted tables
        }
        
        // Split mode needs fixed layout and a definite width so that the separate tables line up
        // column for column. With no width, "100%" is used. A style of "color:red;" becomes
        // "color:red;table-layout: fixed;". In this mode `style` is therefore never null.
        if (splitTables) {
            if (null == width) {
                width = "100%";        // forces default table width
            }
            if (null == style) {
                style = "table-layout: fixed;";
            } else {
                style = style + "table-layout: fixed;";
            }
        }
        
        // Bit 0x0008 marks that at least one column has a footer facet and 0x0010 that the table
        // has a footer facet, as set by `computeTableBitwiseFlags`. For example, flags 24 (0x18)
        // set both.
        boolean renderFooterCells  = (tableBitwiseFlags & 0x0008) != 0;
        boolean renderFooterFacet = (tableBitwiseFlags & 0x0010) != 0;
        
        // Outside split mode the footers go inside the main table before it is closed.
        // `doFooterCells` leaves its `tfoot` open when a footer facet follows, and `doFooterFacet`
        // then reuses it, so both rows share one `tfoot`.
        if (!splitTables) { 
            if (renderFooterCells) {
                doFooterCells(context, component, tableBitwiseFlags);
            }
            if (renderFooterFacet) {
                doFooterFacet(context, component, tableBitwiseFlags);
            }
        }
        
        // Closes the main table that `encodeBegin` opened and `encodeChildren` filled with rows.
        writer.endElement("table");
        JSUtil.writeTextln(writer);
        
        // In split mode the footers become separate tables placed after the main table, with ids
        // suffixed "foot1" for the column footers and "foot2" for the table footer facet.
        if (splitTables) { // Do we have more tables here?
            // at first the first footer table
            if (renderFooterCells) {
                // start new table for the footer cells
                writer.startElement("table", component);
                // The suffix keeps this id distinct from the main table, which uses the plain
                // client id.
                writer.writeAttribute("id", component.getClientId(context)+ "foot1", null);
                String footerCellsStyle = style;
                // The zero border widths come before the user style. Under the CSS rule that a
                // later declaration wins, any border widths set in the component's own style still
                // take effect.
                footerCellsStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + footerCellsStyle;
                if (renderFooterFacet) {
                    footerCellsStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + footerCellsStyle;
                }
                // `style` is never null in split mode (see the fixed-layout step above), so in
                // practice this check always passes.
                if (null != footerCellsStyle) {
                    writer.writeAttribute("style", footerCellsStyle, "style");
                }
                if (null != title) {
                    writer.writeAttribute("title", title, "title");
                }
                if (null != styleClass) {
                    writer.writeAttribute("class", styleClass, null);
                }
                if (null != dir) {
                    writer.writeAttribute("dir", dir, "dir");
                }
                if (null != lang) {
                    writer.writeAttribute("lang", lang, "lang");
                }
                // Helper tables in split mode take the component's role, or "presentation" when
                // none is set. The main table is always given role "grid" instead.
                if (null != role) {
                    writer.writeAttribute("role", role, "role");
                } else {
                    writer.writeAttribute("role", "presentation", null);
                }
                if (null != width) {
                    writer.writeAttribute("width", width, "width");
                }                
                if (null != border) {
                    writer.writeAttribute("border", border, "border");
                }
                if (null != cellpadding) {
                    writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
                }
                if (null != cellspacing) {
                    writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
                }
                if (null != bgcolor) {
                    writer.writeAttribute("bgcolor", bgcolor, "bgcolor");
                }
                if (null != frame) {
                    writer.writeAttribute("frame", frame, "frame");
                }
                if (null != rules) {
                    writer.writeAttribute("rules", rules, "rules");
                }
                if (null != summary) {
                    writer.writeAttribute("summary", summary, "summary");
                }
                if (null != onclick) {
                    writer.writeAttribute("onclick", onclick, "onclick");
                }
                if (null != ondblclick) {
                    writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
                }
                if (null != onkeydown) {
                    writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
                }
                if (null != onkeypress) {
                    writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
                }
                if (null != onkeyup) {
                    writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
                }
                if (null != onmousedown) {
                    writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
                }
                if (null != onmousemove) {
                    writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
                }
                if (null != onmouseout) {
                    writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
                }
                if (null != onmouseover) {
                    writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
                }
                if (null != onmouseup) {
                    writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
                }
                // In split mode `doFooterCells` opens and closes its own `tfoot` inside this
                // table.
                doFooterCells(context, component, tableBitwiseFlags);
                writer.endElement("table");
                JSUtil.writeTextln(writer);
            }
            // now the second footer table
            if (renderFooterFacet) {
                // start new table for the footer facet
                writer.startElement("table", component);
                // Second footer table, holding only the table-level footer facet; `doFooterFacet`
                // gives its single cell no `colspan` in split mode.
                writer.writeAttribute("id", component.getClientId(context)+ "foot2", null);
                String footerFacetStyle = style;
                footerFacetStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + footerFacetStyle;
                if (null != footerFacetStyle) {
                    writer.writeAttribute("style", footerFacetStyle, "style");
                }
                if (null != title) {
                    writer.writeAttribute("title", title, "title");
                }
                if (null != styleClass) {
                    writer.writeAttribute("class", styleClass, null);
                }
                if (null != dir) {
                    writer.writeAttribute("dir", dir, "dir");
                }
                if (null != lang) {
                    writer.writeAttribute("lang", lang, "lang");
                }
                if (null != role) {
                    writer.writeAttribute("role", role, "role");
                } else {
                    writer.writeAttribute("role", "presentation", null);
                }
                if (null != width) {
                    writer.writeAttribute("width", width, "width");
                }                
                if (null != border) {
                    writer.writeAttribute("border", border, "border");
                }
                if (null != cellpadding) {
                    writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
                }
                if (null != cellspacing) {
                    writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
                }
                if (null != bgcolor) {
                    writer.writeAttribute("bgcolor", bgcolor, "bgcolor");
                }
                if (null != frame) {
                    writer.writeAttribute("frame", frame, "frame");
                }
                if (null != rules) {
                    writer.writeAttribute("rules", rules, "rules");
                }
                if (null != summary) {
                    writer.writeAttribute("summary", summary, "summary");
                }
                if (null != onclick) {
                    writer.writeAttribute("onclick", onclick, "onclick");
                }
                if (null != ondblclick) {
                    writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
                }
                if (null != onkeydown) {
                    writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
                }
                if (null != onkeypress) {
                    writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
                }
                if (null != onkeyup) {
                    writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
                }
                if (null != onmousedown) {
                    writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
                }
                if (null != onmousemove) {
                    writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
                }
                if (null != onmouseout) {
                    writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
                }
                if (null != onmouseover) {
                    writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
                }
                if (null != onmouseup) {
                    writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
                }
                // Writes a complete `tfoot` with one row and one cell inside this table.
                doFooterFacet(context, component, tableBitwiseFlags);
                writer.endElement("table");
                JSUtil.writeTextln(writer);
            }
        }
        
        // Drops the column list cached by `encodeBegin`. Any later call to `getColumnList` for
        // this component recomputes it from the children.
        HtmlUtil.removeEncodeParameter(context, component, "columns");
        
        // `getRendersChildren` returns true in this class, so this branch runs unless a subclass
        // overrides it. Only event-handler children are rendered here; the column children are
        // rendered per row by `encodeChildren`.
        if (component.getRendersChildren()) {
            List<?> children = component.getChildren();
            Iterator<?> i = children.iterator();
            while (i.hasNext()) {
                UIComponent child = (UIComponent) i.next();
                // Only `XspEventHandler` children are written after the table. `decode` uses the
                // broader `UIEventHandler` type when decoding handler children.
                if (child instanceof XspEventHandler) {
                    FacesUtil.renderComponent(context, child);
                }
            }
        }
        

        // Drops the hidden category column list cached by `encodeBegin`, so
        // `getHiddenCategoryColumnList` recomputes it on its next call.
        HtmlUtil.removeEncodeParameter(context, component, "hiddenCategoryColumns");
        
        // set focus after toggle button which is clicked
        String _toggleActionClientId = (String)HtmlUtil.readEncodeParameter(context, component, "__toggleActionClientId__", true); 
        // When an encode parameter records the id of the toggle control that was acted on, focus
        // is moved back to that control after the page loads.
        if (null != _toggleActionClientId) {
            // rebuild the id of the 'expand/shrink' button
            if (_toggleActionClientId.contains(SHRINK_DELIMITER)) {
                // Toggling flips the row's state, so the re-rendered button carries the opposite
                // delimiter. For example, "v:col1__expand:0.2" becomes "v:col1__shrink:0.2button",
                // which is the id `encodeExpandCollapseButton` gives the button of an expanded row
                // at position "0.2".
                _toggleActionClientId = _toggleActionClientId.replaceAll(SHRINK_DELIMITER, EXPAND_DELIMITER) + "button";
            } else {
                _toggleActionClientId = _toggleActionClientId.replaceAll(EXPAND_DELIMITER, SHRINK_DELIMITER) + "button";
            }            
            // Builds a one-line `XSP.setFocus(...)` call, with the id added as a JavaScript string
            // literal by `JavaScriptUtil.addString`, and queues it with the on-load scripts.
            StringBuilder buff = new StringBuilder();
            buff.append("XSP.setFocus(");
            JavaScriptUtil.addString(buff, _toggleActionClientId);
            buff.append(");\n");
            JavaScriptUtil.addScriptOnLoad(buff.toString());
        }
    }
    

    /*
     *  tfoot - footer elements for each column
     */
    private void doFooterCells(FacesContext context, UIComponent component, int tableBitwiseFlags) throws IOException {
        // Recomputes split mode with the same trimmed, case-insensitive rule as `encodeEnd`, so
        // that this method opens and closes `tfoot` consistently with its caller.
        boolean splitTables = false; // not configurable any longer
        boolean forceFixedWidths = false;
        String forceFixedWidthsHelper = null;
        forceFixedWidthsHelper = (String) component.getAttributes().get("forceFixedWidths");
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.trim().equalsIgnoreCase("true");
        }
        if (forceFixedWidths) {
            splitTables = true;        // this forces splitted tables
        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        // Uses the list cached by `encodeBegin` when present, so the footer cells follow the same
        // column order as the rows. The cast requires the component to be a `UIData`.
        List<UIColumn> columnList = getColumnList(context, (UIData) component);        
        
        writer.startElement("tfoot", component);
        // Columns without a footer facet still get a cell containing this spacer image, so every
        // visible column keeps a cell.
        String spacerImageSrc = "/.ibmxspres/global/theme/common/images/1x1.gif";  // spacer image for columns without a footer facet
        // The resource path is passed through the external context's resource URL encoding before
        // use.
        spacerImageSrc = context.getExternalContext().encodeResourceURL(spacerImageSrc);
                
        writer.startElement("tr", component);

        // Unrendered columns are skipped, so the number of cells equals the number of visible
        // columns, matching the `colspan` that `doFooterFacet` derives from
        // `getHiddenColumnCount`.
        for (Iterator<UIColumn> cols = columnList.iterator(); cols.hasNext();) {
            UIColumn column = cols.next();
            if (!column.isRendered()) {
                continue;
            }
            // Only `XspViewColumn` supplies a width; other column types give null and get no width
            // wrapper.
            String width = getColumnWidth(column);
            
            String footerClass = null;
            String styleCol = null;
            // The footer class and style come from the typed getters of `XspColumn` or
            // `XspViewColumn`, and for any other column from its generic attribute map.
            if (column instanceof com.ibm.xsp.component.xp.XspColumn) {
                com.ibm.xsp.component.xp.XspColumn xspColumn = (com.ibm.xsp.component.xp.XspColumn) column;
                footerClass = xspColumn.getFooterClass();
                styleCol = xspColumn.getStyle();
            } else if (column instanceof XspViewColumn) {
                XspViewColumn viewColumn = (XspViewColumn) column;
                footerClass = viewColumn.getFooterClass();
                styleCol = viewColumn.getStyle();
            } else {
                footerClass = (String) column.getAttributes().get("footerClass");
                styleCol = (String) column.getAttributes().get("style"); 
            }

            // The `td` is started with the column as its component, so the writer associates the
            // cell with that column.
            writer.startElement("td", column);
            if (null != footerClass) {
                writer.writeAttribute("class", footerClass, null);
            }
            // Footer cells are marked with `scope` "col", the same as header cells.
            writer.writeAttribute("scope", "col", null);
            if (null != styleCol) {
                writer.writeAttribute("style", styleCol, null);
            }
            
            // apply width of the column to the column cell
            if (null != width) {  // need to apply width
                // A width is written both on the cell and on an inner `div` with `overflow-x`
                // hidden, so content wider than the column is clipped rather than widening it.
                writer.writeAttribute("width", width, null);
                writer.startElement("div", column);
                // A percentage width already sizes the cell, so the inner `div` just fills it at
                // 100%.
                if (width.charAt(width.length() - 1) == '%') {
                    writer.writeAttribute("style", "overflow: -moz-scrollbars-none; overflow-x: hidden; width: 100%;", null);
                } else {
                    // An absolute width is normalized first: "120" becomes "120px", while "10em"
                    // stays as it is.
                    width = checkMeasurementMetric(width);
                    writer.writeAttribute("style", "overflow: -moz-scrollbars-none; overflow-x: hidden; width:" + width, null);
                }
            }
            
            // The column's footer facet is rendered if present; otherwise the spacer image keeps
            // the cell from being empty.
            UIComponent columnFacet = column.getFacet("footer");
            if (columnFacet != null) {
                FacesUtil.renderComponent(context, columnFacet);
            } else {
                // The spacer `img` is started with the null facet as its component argument.
                writer.startElement("img", columnFacet);
                writer.writeAttribute("src", spacerImageSrc, null);
                writer.endElement("img");
            }

            // Must mirror the condition that opened the `div` above, or the markup would be
            // unbalanced.
            if (null != width) {  // need to close div opened above because of width
                writer.endElement("div");
            }
            
            writer.endElement("td");
        }

        writer.endElement("tr");
        JSUtil.writeTextln(writer);
        
        // In split mode this method always closes its own `tfoot`. Otherwise it leaves `tfoot`
        // open only when `doFooterFacet` will follow and close it.
        boolean renderFooterFacet = (tableBitwiseFlags & 0x0010) != 0;
        if (splitTables) {
            writer.endElement("tfoot");            
        } else {
            if (!renderFooterFacet) // else close when not render footerFacet
                writer.endElement("tfoot");
        }

    }

    /*
     *  tfoot - footer facet for table
     */
    private void doFooterFacet(FacesContext context,  UIComponent component, int tableBitwiseFlags) throws IOException {
        // The table-level `footerClass` styles the single footer-facet cell.
        String footerclass = (String) component.getAttributes().get("footerClass");
        String forceFixedWidthsHelper = (String) component.getAttributes().get("forceFixedWidths"); // Table property: defaults to false
        boolean forceFixedWidths = false;
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.trim().equalsIgnoreCase("true");
        }
        
        boolean splitTables = false; // not configurable any longer
        if (forceFixedWidths) {
            splitTables = true;        // this forces splitted tables
        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        // Used only to compute the `colspan` outside split mode.
        List<UIColumn> columnList = getColumnList(context, (UIData) component);        
        UIComponent tableFooter = component.getFacet("footer");

        // Tells whether `doFooterCells` ran first and left a `tfoot` open.
        boolean renderFooterCells  = (tableBitwiseFlags & 0x0008) != 0;
        
        // Opens `tfoot` unless, outside split mode, the footer-cells row already opened one; this
        // mirrors the closing rule at the end of `doFooterCells`.
        if (splitTables) {
            writer.startElement("tfoot", component);
        } else {
            if (!renderFooterCells) // do not open again if still open
                writer.startElement("tfoot", component);
        }
                
        writer.startElement("tr", component);
        writer.startElement("td", component);
        
        // The single cell covers the whole column group, so it gets `scope` "colgroup".
        writer.writeAttribute("scope", "colgroup", null);
        if (null != footerclass) {
            writer.writeAttribute("class", footerclass, null);
        }  
        // Outside split mode the cell spans the visible columns. For example, five columns with
        // one unrendered give `colspan` "4". In split mode the footer sits alone in its own table
        // and needs no span.
        if (!splitTables) {
            if (null != columnList) {
                writer.writeAttribute("colspan", Integer.toString(columnList.size() - getHiddenColumnCount((UIData)component)), null);
            }
        } 
        // This method runs only when flag 0x0010 was set, that is, when `encodeBegin` found a
        // footer facet.
        FacesUtil.renderComponent(context, tableFooter);
        
        writer.endElement("td");
        writer.endElement("tr");
        JSUtil.writeTextln(writer);
        // This is always the last footer row, so `tfoot` is closed unconditionally.
        writer.endElement("tfoot");
    }
    
    /**
     * Returning true makes JSF call `encodeChildren` instead of rendering the children itself.
     * This renderer then renders each column's children once per row, and the event handlers in
     * `encodeEnd`.
     */
    @Override
    public boolean getRendersChildren() {
        return true;
    }

    // Get the list of columns, either from the cache, or from the renderer itself
    protected List<UIColumn> getColumnList(FacesContext context, UIComponent table) {
        // See if we cached it
        List<UIColumn> cols = (List<UIColumn>) HtmlUtil.readEncodeParameter(context, table, "columns", false);
        // Returns the list stored by `encodeBegin` for this component when one exists, so all
        // rendering steps in one pass see the same columns.
        if (null != cols) {
            return cols;
        }
        
        // Otherwise, compute it
        List<UIColumn> list = new ArrayList<UIColumn>(table.getChildCount());
        // Collects the direct `UIColumn` children in child order, including unrendered ones;
        // callers skip those themselves. The result is an empty list when there are no columns.
        for (UIComponent child : TypedUtil.getChildren(table)) {
            if (child instanceof UIColumn) {
                list.add((UIColumn) child);
            }
        }
        return list;
    }  
    
    /**
     * Counts direct `UIColumn` children that are not rendered, so the header and footer facet
     * cells can span exactly the visible columns (total columns minus this count).
     */
    private int getHiddenColumnCount(UIComponent table) {
        int c = 0;
        for (UIComponent child : TypedUtil.getChildren(table)) {
            if (child instanceof UIColumn) {
                if (!child.isRendered()) {
                    c++;
                }
            }
        }
        return c; 
    }

    /**
     * Overridable hook that opens each row. The callers write the role and class attributes
     * straight after it, so an override must leave the `tr` start tag open for attributes.
     */
    protected void startRow(ResponseWriter writer, FacesContext context, UIData dataComponent)
            throws IOException {
        writer.startElement("tr", dataComponent);
    }
    
    
    // ---------------------------------------------------------
    // Methods for event handlers
    // ---------------------------------------------------------

    @Override
    public void decode(FacesContext context, UIComponent component) {
        // Same null contract as the encode methods.
        if ((null == context) || (null == component)) {
            throw new NullPointerException();
        }
        
        if (!component.isRendered()) {
            return;
        }
        
        super.decode(context, component);

        // Only `UIDataEx` components are supported here; any other component type is rejected with
        // a `NullPointerException`.
        UIDataEx dataComponent = (component instanceof UIDataEx) ? (UIDataEx) component : null;
        if (null == dataComponent) {
            throw new NullPointerException();
        }
        
        // The hidden field value is treated as the id of the control that submitted the form, and
        // it is checked for the toggle-id pattern.
        String hiddenValue = FacesUtil.getHiddenFieldValue(context);
        // A matching id queues a `ToggleRowEvent` on the data component, carrying the row position
        // and the direction taken from the id.
        if (isToggleAction(context, dataComponent, hiddenValue)) {
            ToggleRowEvent ev = createToggleEvent(dataComponent, hiddenValue);
            dataComponent.queueEvent(ev);
        }

        // Decode the event handlers
        if (component.getRendersChildren()) {
            // Gives each `UIEventHandler` child the chance to decode, since with
            // `getRendersChildren` true JSF does not reach these children on its own here.
            List<?> children = component.getChildren();
            Iterator<?> i = children.iterator();
            while (i.hasNext()) {
                UIComponent child = (UIComponent) i.next();
                if (child instanceof UIEventHandler) {
                    child.decode(context);
                }
            }
        }
    }

    /**
     * True only for a non-empty id that contains an expand or shrink delimiter and starts with
     * this table's client id. For example, with table "view:viewPanel1" the id
     * "view:viewPanel1:col1__shrink:0.1" matches, while a toggle id under another table's prefix
     * is ignored.
     */
    private boolean isToggleAction(FacesContext context, UIDataEx component, String submitterId) {

        // get the expand/colapse button clientId from the hidden field
        if (StringUtil.isNotEmpty(submitterId)) {
            if (submitterId.contains(EXPAND_DELIMITER) || submitterId.contains(SHRINK_DELIMITER)) {
                String parentId = component.getClientId(context);
                if (submitterId.startsWith(parentId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the event from the submitted id: the position is the text after the last delimiter.
     * "…__expand:0.2" gives position "0.2" with expand true, and "…__shrink:0.2" gives expand
     * false. If both delimiters appear, the shrink block runs second and its values win.
     */
    private ToggleRowEvent createToggleEvent(UIComponent component, String catRowId) {
        // create the toggle event - it needs the position of the category row we want to show/hide
        ToggleRowEvent ev = new ToggleRowEvent(component);
        // The expand length (9) works for both delimiters because the shrink delimiter has the
        // same length.
        int delimiter_len = EXPAND_DELIMITER.length();
         // expand row which is addressed by catRowpos
        if (catRowId.lastIndexOf(EXPAND_DELIMITER) != -1) {
            // The full submitted id is also stored on the event as its client id.
            ev.setPosition(catRowId.substring(catRowId.lastIndexOf(EXPAND_DELIMITER)+delimiter_len));
            ev.setExpand(true);
            ev.setClientID(catRowId);
        }
        // collapse row which is addressed by catRowpos
        if (catRowId.lastIndexOf(SHRINK_DELIMITER) != -1) {
            ev.setPosition(catRowId.substring(catRowId.lastIndexOf(SHRINK_DELIMITER)+delimiter_len));
            ev.setExpand(false);
            ev.setClientID(catRowId);
        }
        return ev;
    }

    // ---------------------------------------------------------
    // Methods addressing rendering of a table
    // ---------------------------------------------------------
    
    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        // Computed once, before any markup is written, and cached so that `encodeChildren` reuses
        // the same list for every row. `encodeEnd` removes it again.
        List<UIViewColumn> hiddenCategoryColumns = getHiddenCategoryColumnList(context, component);
        HtmlUtil.storeEncodeParameter(context, component, "hiddenCategoryColumns", hiddenCategoryColumns);
        
        // Cached under "columns" so that the header, body and footer steps iterate the same column
        // list; `encodeEnd` removes it.
        List<UIColumn> columns = getColumnList(context, component);
        HtmlUtil.storeEncodeParameter(context, component, "columns", columns);
        
        // Compute whether we need to render split-tables and other conditions - just once - have it as a bit flags to store
        int tableBitwiseFlags = computeTableBitwiseFlags(context, component, columns);
        HtmlUtil.storeEncodeParameter(context, component, "ntables", Integer.valueOf(tableBitwiseFlags));

        
        ResponseWriter writer = context.getResponseWriter();
        
        // standard attribs from all tables
        Map<String, Object> attrs = TypedUtil.getAttributes(component);
        String title = (String) attrs.get("title");
        String styleClass = (String) attrs.get("styleClass");
        String dir = (String) attrs.get("dir");
        String lang = (String) attrs.get("lang");
        String role = (String)attrs.get("role");
        
        // Negative Integer borders are dropped, so -1 yields no border attribute while 2 yields
        // "2". String values are passed through unchanged.
        String border = null;
        Object borderobj = component.getAttributes().get("border");
        if (null != borderobj) {
            if (borderobj instanceof String) {
                border = (String)borderobj;
            }
            if (borderobj instanceof Integer) {
                // The bound compares the int value, so an Integer of 0 is still written as "0".
                int borderInt = ((Integer)borderobj).intValue();
                if (borderInt >= 0) {
                    border = Integer.toString(borderInt); // take only non-negative integers
                }
            }
        }
        String cellpadding = (String) attrs.get("cellpadding");
        String cellspacing = (String) attrs.get("cellspacing");
        String bgcolor = (String) attrs.get("bgcolor");
        String frame = (String) attrs.get("frame");
        String rules = (String) attrs.get("rules");
        String summary = (String) attrs.get("summary");
        String width = (String) attrs.get("width");
        String style = (String) attrs.get("style");
        String onclick = (String) attrs.get("onclick");
        String ondblclick = (String) attrs.get("ondblclick");
        String onkeydown = (String) attrs.get("onkeydown");
        String onkeypress = (String) attrs.get("onkeypress");
        String onkeyup = (String) attrs.get("onkeyup");
        String onmousedown = (String) attrs.get("onmousedown");
        String onmousemove = (String) attrs.get("onmousemove");
        String onmouseout = (String) attrs.get("onmouseout");
        String onmouseover = (String) attrs.get("onmouseover");
        String onmouseup = (String) attrs.get("onmouseup");
        
        // Unlike the other methods that read this flag, the value is compared here without
        // trimming.
        String forceFixedWidthsHelper = (String) attrs.get("forceFixedWidths"); // Table property: defaults to false
        boolean forceFixedWidths = false;
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.equalsIgnoreCase("true");
        }
        
        
        boolean splitTables = false; // not configurable any longer
        if (forceFixedWidths) {
            splitTables = true;      // this forces splitted tables
        }
        
        // Applies the same 100% width and fixed-layout defaults that `encodeEnd` applies to the
        // split footer tables, so all the split tables size alike.
        if (splitTables) { // may force table width to 100 percent
            if (null == width) {
                width = "100%";
            }
            if (null == style) {
                style = "table-layout: fixed;";
            } else {
                style = style + "table-layout: fixed;";
            }
        }
        
        // Bits 0x0002 (table header facet) and 0x0004 (some column has a header facet) decide
        // whether a header row and a column-header row are written. The footer bits are read only
        // to style the main table in split mode.
        boolean renderHeaderFacet   = (tableBitwiseFlags & 0x0002) != 0;
        boolean renderHeaderCells   = (tableBitwiseFlags & 0x0004) != 0;
        boolean renderFooterCells  = (tableBitwiseFlags & 0x0008) != 0;
        boolean renderFooterFacet = (tableBitwiseFlags & 0x0010) != 0;

        // Tracks whether a caption has already been written, so it appears only once across the
        // split header tables and the main table.
        boolean captionRendered = false;
        boolean viewPanelCaptionRendered = false;
        
        // main part for splitted tables - the first ones
        if (splitTables) {
            
            // In split mode the header facet gets its own table, with id suffix "head1", written
            // before the main table.
            if (renderHeaderFacet) {
                // start new table for 1st table part
                writer.startElement("table", component);
                // The suffix keeps the ids of the split tables distinct from the main table's
                // plain client id.
                writer.writeAttribute("id", component.getClientId(context) + "head1", null);
                String headerFacetStyle = style;
                // Unlike the footer prefix, this one has no trailing space, so the user style
                // follows the semicolon directly, for example "…right-width:0px;table-layout:
                // fixed;".
                headerFacetStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px;" + headerFacetStyle;
                if (null != headerFacetStyle) {
                    writer.writeAttribute("style", headerFacetStyle, "style");
                }
                if (null != style) {
                    writer.writeAttribute("style", style, "style");
                }
                if (null != title) {
                    writer.writeAttribute("title", title, "title");
                }
                if (null != styleClass) {
                    writer.writeAttribute("class", styleClass, null);
                }
                if (null != dir) {
                    writer.writeAttribute("dir", dir, "dir");
                }
                if (null != lang) {
                    writer.writeAttribute("lang", lang, "lang");
                }
                // Split helper tables default to role "presentation"; only the main table carries
                // role "grid".
                if (null != role) {
                    writer.writeAttribute("role", role, "role");
                }else {
                    writer.writeAttribute("role", "presentation", null);
                }
                if (null != width) {
                    writer.writeAttribute("width", width, "width");
                }
                if (null != border) {
                    writer.writeAttribute("border", border, "border");
                }
                if (null != cellpadding) {
                    writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
                }
                if (null != cellspacing) {
                    writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
                }
                if (null != bgcolor) {
                    writer.writeAttribute("bgcolor", bgcolor, "bgcolor");
                }
                if (null != frame) {
                    writer.writeAttribute("frame", frame, "frame");
                }
                if (null != rules) {
                    writer.writeAttribute("rules", rules, "rules");
                }
                if (null != summary) {
                    writer.writeAttribute("summary", summary, "summary");
                }
                if (null != onclick) {
                    writer.writeAttribute("onclick", onclick, "onclick");
                }
                if (null != ondblclick) {
                    writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
                }
                if (null != onkeydown) {
                    writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
                }
                if (null != onkeypress) {
                    writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
                }
                if (null != onkeyup) {
                    writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
                }
                if (null != onmousedown) {
                    writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
                }
                if (null != onmousemove) {
                    writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
                }
                if (null != onmouseout) {
                    writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
                }
                if (null != onmouseover) {
                    writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
                }
                if (null != onmouseup) {
                    writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
                }
                // In split mode, a caption facet goes into the first header table that is rendered. It
                // is not repeated in the main table.
                if (!captionRendered) {
                    if (null != component.getFacet("caption")) {
                        doCaptionFacet(context, component.getFacet("caption")); // render caption here
                        captionRendered = true;
                    }
                }
                // In split mode `doHeaderFacet` opens and closes its own `thead` inside this
                // table.
                doHeaderFacet(context, component, tableBitwiseFlags);
                writer.endElement("table");
                JSUtil.writeTextln(writer);
            }
            
            // The column-header row gets the second helper table, with suffix "head2".
            if (renderHeaderCells) {
                // start new table for 2nd part
                writer.startElement("table", component);
                // When "head1" was not written, this table is the first one and receives the
                // caption below.
                writer.writeAttribute("id", component.getClientId(context) + "head2", null);
                String headerCellsStyle = style;
                if (renderHeaderFacet) {
                    headerCellsStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + headerCellsStyle;
                } else {
                    headerCellsStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + headerCellsStyle;
                }
                if (null != headerCellsStyle) {
                    writer.writeAttribute("style", headerCellsStyle, "style");
                }
                if (null != title) {
                    writer.writeAttribute("title", title, "title");
                }
                if (null != styleClass) {
                    writer.writeAttribute("class", styleClass, null);
                }
                if (null != dir) {
                    writer.writeAttribute("dir", dir, "dir");
                }
                if (null != lang) {
                    writer.writeAttribute("lang", lang, "lang");
                }
                if (null != role) {
                    writer.writeAttribute("role", role, "role");
                }else {
                    writer.writeAttribute("role", "presentation", null);
                }
                if (null != width) {
                    writer.writeAttribute("width", width, "width");
                }
                if (null != border) {
                    writer.writeAttribute("border", border, "border");
                }
                if (null != cellpadding) {
                    writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
                }
                if (null != cellspacing) {
                    writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
                }
                if (null != bgcolor) {
                    writer.writeAttribute("bgcolor", bgcolor, "bgcolor");
                }
                if (null != frame) {
                    writer.writeAttribute("frame", frame, "frame");
                }
                if (null != rules) {
                    writer.writeAttribute("rules", rules, "rules");
                }
                if (null != summary) {
                    writer.writeAttribute("summary", summary, "summary");
                }
                if (null != onclick) {
                    writer.writeAttribute("onclick", onclick, "onclick");
                }
                if (null != ondblclick) {
                    writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
                }
                if (null != onkeydown) {
                    writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
                }
                if (null != onkeypress) {
                    writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
                }
                if (null != onkeyup) {
                    writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
                }
                if (null != onmousedown) {
                    writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
                }
                if (null != onmousemove) {
                    writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
                }
                if (null != onmouseout) {
                    writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
                }
                if (null != onmouseover) {
                    writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
                }
                if (null != onmouseup) {
                    writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
                }
                // The caption lands here only if the header-facet table was not rendered.
                if (!captionRendered) {
                    if (null != component.getFacet("caption")) {
                        doCaptionFacet(context, component.getFacet("caption")); // render caption here
                        captionRendered = true;
                    }
                }
                // Writes a complete `thead` whose header cells mirror the visible columns of the
                // main table.
                doHeaderCells(context, component, tableBitwiseFlags);
                writer.endElement("table");
                JSUtil.writeTextln(writer);
            }
        }
        
        // --------------------------------------------
        // main table
        // --------------------------------------------
        
        writer.startElement("table", component);
        // The main table keeps the plain client id. The toggle ids and the `isToggleAction` prefix
        // test are built on the client ids beneath it.
        writer.writeAttribute("id", component.getClientId(context), null);
        // The main table always gets role "grid" and `aria-readonly` "true", whatever the
        // component's own role attribute says.
        writer.writeAttribute("role", "grid", null);  
        writer.writeAttribute("aria-readonly", "true", null);
        
        // start main table tag - this is the table which gets populated with column values during encodeChildren() below
        String bodyStyle = style;
        // In split mode the main table's borders are zeroed where header or footer tables sit next
        // to it, and the prefix is added once for each side present. Outside split mode
        // `bodyStyle` may be null, and then no style attribute is written.
        if (splitTables) {
            if (renderHeaderFacet || renderHeaderCells) {
                bodyStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + bodyStyle;
            }
            if (renderFooterFacet || renderFooterCells) {
                bodyStyle = "border-bottom-width:0px; border-top-width:0px; border-left-width:0px; border-right-width:0px; " + bodyStyle;
            }
        }
        // Outside split mode this is exactly the component's own style, if any.
        if (null != bodyStyle) {
            writer.writeAttribute("style", bodyStyle, "style");
        }
        if (null != title) {
            writer.writeAttribute("title", title, "title");
        }
        if (null != styleClass) {
            writer.writeAttribute("class", styleClass, null);
        }
        if (null != dir) {
            writer.writeAttribute("dir", dir, "dir");
        }
        if (null != lang) {
            writer.writeAttribute("lang", lang, "lang");
        }
        if (null != width) {
            writer.writeAttribute("width", width, "width");
        }                
        if (null != border) {
            writer.writeAttribute("border", border, "border");
        }
        if (null != cellpadding) {
            writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
        }
        if (null != cellspacing) {
            writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
        }
        if (null != bgcolor) {
            writer.writeAttribute("bgcolor", bgcolor, "bgcolor");
        }
        if (null != frame) {
            writer.writeAttribute("frame", frame, "frame");
        }
        if (null != rules) {
            writer.writeAttribute("rules", rules, "rules");
        }
        if (null != summary) {
            writer.writeAttribute("summary", summary, "summary");
        }
        if (null != onclick) {
            writer.writeAttribute("onclick", onclick, "onclick");
        }
        if (null != ondblclick) {
            writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
        }
        if (null != onkeydown) {
            writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
        }
        if (null != onkeypress) {
            writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
        }
        if (null != onkeyup) {
            writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
        }
        if (null != onmousedown) {
            writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
        }
        if (null != onmousemove) {
            writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
        }
        if (null != onmouseout) {
            writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
        }
        if (null != onmouseover) {
            writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
        }
        if (null != onmouseup) {
            writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
        }
        
        // apply this table attrs as well ...
        encodeMainTableAttrs(context, writer, component);
        
        // special checking, whether this is a viewPanel
        if (component instanceof XspViewPanel) {
            // For a view panel this renderer writes no caption into the main table.
            viewPanelCaptionRendered = true;
        }
                
        // Otherwise a caption facet takes precedence. Without one, a plain-text caption is taken
        // from `XspDataTableEx.getCaption`, or from the "caption" attribute for other components.
        if (!captionRendered && !viewPanelCaptionRendered) {
            /*
             *  caption facet part
             */
            UIComponent captionFacet = component.getFacet("caption");  //$NON-NLS-1$
            // The facet, not the table, is passed in, so the facet's own style and `styleClass`
            // attributes style the caption.
            if (captionFacet != null) {
                // The facet, not the table, is passed in, so its style and styleClass attributes
                // style the caption. The split-mode calls above pass the facet as well.
                doCaptionFacet(context, captionFacet);
            } else {
                
                // special check, whether this is a dataTableEx with captions, else get the attributes for caption from the component
                XspDataTableEx dataTableComponent = (component instanceof XspDataTableEx) ? (XspDataTableEx) component : null;
                
                String caption;
                String captionStyleClass;
                
                // `XspDataTableEx` exposes the caption and its class through getters; other
                // components are read through the attribute map.
                if (dataTableComponent != null) {
                    caption = dataTableComponent.getCaption();
                    captionStyleClass = dataTableComponent.getCaptionStyleClass();
                } else {
                    caption = (String) component.getAttributes().get("caption");
                    captionStyleClass = (String) component.getAttributes().get("captionStyleClass");
                }
                
                
                // A null caption writes no `caption` element; the caption class is written only
                // alongside a caption.
                if (caption != null) {
                    writer.startElement("caption", component);

                    if (captionStyleClass != null) {
                        writer.writeAttribute("class", captionStyleClass, null);
                    }
                    // Written with `writeText`, so the caption is emitted as text rather than
                    // markup.
                    writer.writeText(caption, "caption");
                    writer.endElement("caption");
                }
            }
            // From here on the caption counts as handled whether or not anything was written.
            captionRendered = true;
        }
        // ----------------------------------------------------------------------------
        
        if (!splitTables) { // not in split mode, include the headers in the main table
            /*
             * The table header facet
             */
            if (renderHeaderFacet) {
                // Outside split mode the header rows go inside the main table. `doHeaderFacet`
                // leaves `thead` open when header cells follow, and `doHeaderCells` then reuses
                // it.
                doHeaderFacet(context, component, tableBitwiseFlags);
            }

            /*
             * Header cells
             */
            if (renderHeaderCells) {
                // `doHeaderCells` always closes `thead`, ending the header block before
                // `encodeChildren` opens `tbody`.
                doHeaderCells(context, component, tableBitwiseFlags);
            }
        }
        
    }

    /**
     * Called while the main table's start tag is still open, so any attributes written here land
     * on the `table` element.
     */
    protected void encodeMainTableAttrs(FacesContext context, ResponseWriter writer, UIComponent component) throws IOException {
        // View panels get none of the extra attributes; other `FacesAttrsObject` components have
        // theirs written by `AttrsUtil.encodeAttrs`.
        if (component instanceof XspViewPanel) {
            // viewPanels do not take over the attributes here
            return;
        } else if (component instanceof FacesAttrsObject) {
            // Components that are neither a view panel nor a `FacesAttrsObject` get no extra
            // attributes.
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }
    }
    
    /**
     * Called for every row just after its class attribute, so the data component's row attributes
     * are repeated on each `tr` while that `tr` start tag is still open.
     */
    protected void encodeRowAttrs(FacesContext context, ResponseWriter writer, UIComponent component) throws IOException {
        if (component instanceof FacesRowAttrsComponent) {
            FacesRowAttrsComponent rowAttrsHolder = (FacesRowAttrsComponent) component;
            AttrsUtil.encodeRowAttrs(context, writer, rowAttrsHolder);
        }
    }
    
    /*
     *  caption facet section
     */
    private void doCaptionFacet(FacesContext context, UIComponent captionFacet) throws IOException {
        // Writes a `caption` element for the given facet.
        ResponseWriter writer = context.getResponseWriter();

        writer.startElement("caption", captionFacet);

        // Style and class come from the facet's own attribute map, not from the table's.
        String captionStyle = (String) captionFacet.getAttributes().get("style");
        String captionClass = (String) captionFacet.getAttributes().get("styleClass");

        if (captionStyle != null) {
            writer.writeAttribute("style", captionStyle, null);
        }
        
        if (captionClass != null) {
            writer.writeAttribute("class", captionClass, null);
        }

        // The facet content is rendered inside the `caption` element, followed by a line break in
        // the output.
        FacesUtil.renderComponent(context, captionFacet);
        writer.endElement("caption");
        JSUtil.writeTextln(writer);
    }
    
    // show table header with a column group
    private void doHeaderFacet(FacesContext context, UIComponent component, int tableBitwiseFlags) throws IOException {
        // Recomputes split mode with the trimmed rule, because it decides both the `colspan` and
        // whether `thead` is closed here.
        String headerclass = (String)component.getAttributes().get("headerClass");
        String forceFixedWidthsHelper = (String) component.getAttributes().get("forceFixedWidths");
        boolean forceFixedWidths = false;
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.trim().equalsIgnoreCase("true");
        }
        
        boolean splitTables = false; // not configurable any longer
        if (forceFixedWidths) {
            splitTables = true;        // this forces splitted tables
        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        // Used only to size the `colspan`.
        List<UIColumn> columnList = getColumnList(context, (UIData) component);        
        UIComponent tableHeader = component.getFacet("header");

        // a single header cell spanning all visible columns
        writer.startElement("thead", component);
        
        writer.startElement("tr", component);
        writer.startElement("th", component);
        writer.writeAttribute("scope", "colgroup", null);
        if (null != headerclass) {
            writer.writeAttribute("class", headerclass, null);
        }
        // Outside split mode the single header cell spans the visible columns. With six columns,
        // two of them unrendered, `colspan` is "4".
        if (!splitTables) {
            if (null != columnList) {
                writer.writeAttribute("colspan", Integer.toString(columnList.size() - getHiddenColumnCount((UIData) component)), null);
            }
        }  
        // Only called when bit 0x0002 was set, that is, when a table header facet existed during
        // `encodeBegin`.
        FacesUtil.renderComponent(context, tableHeader);
        
        writer.endElement("th");
        writer.endElement("tr");
        JSUtil.writeTextln(writer);        
        // In split mode `thead` is closed here because this table holds only this row. Otherwise
        // it stays open when the column-header row follows, and `doHeaderCells` closes it.
        boolean renderHeaderCells = (tableBitwiseFlags & 0x0004) != 0;
        if (splitTables) {
            writer.endElement("thead");  // we have to close here, see below further header lines
        } else { // else close when not render headerCells
            if (!renderHeaderCells)
                writer.endElement("thead");
        }
    }
    
    /*
     *  <THEAD>
     *      - header cells for each column
     *      - column facets or spacer images for each cell header
     */
    private void doHeaderCells(FacesContext context, UIComponent component, int tableBitwiseFlags) throws IOException {
        
        // Recomputes split mode with the trimmed rule; it decides whether a new `thead` must be
        // opened.
        boolean splitTables = false; // not configurable any longer
        boolean forceFixedWidths = false;
        String forceFixedWidthsHelper = (String) component.getAttributes().get("forceFixedWidths");
        if (null != forceFixedWidthsHelper) {
            forceFixedWidths = forceFixedWidthsHelper.trim().equalsIgnoreCase("true");
        }
        if (forceFixedWidths) {
            splitTables = true;        // this forces splitted tables
        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        List<UIColumn> columnList = getColumnList(context, (UIData) component);
        
        // Tells whether `doHeaderFacet` ran first and left a `thead` open.
        boolean renderHeaderFacet = (tableBitwiseFlags & 0x0002) != 0;
        
        // Opens `thead` in split mode, or when no header facet row came first; otherwise the row
        // is appended to the `thead` left open by `doHeaderFacet`.
        if (splitTables) {
            writer.startElement("thead", component);
        } else {
            if (!renderHeaderFacet) // do not open again if still open
                writer.startElement("thead", component);
        }

        String spacerImageSrc = "/.ibmxspres/global/theme/common/images/1x1.gif"; // spacer image for columns without a header facet

        spacerImageSrc = context.getExternalContext().encodeResourceURL(spacerImageSrc);
                
        // The header row carries role "row" to match the role "grid" on the main table.
        writer.startElement("tr", component);
        writer.writeAttribute("role", "row", null); 

        for (Iterator<UIColumn> cols = columnList.iterator(); cols.hasNext();) {
            UIColumn column = cols.next();
            // Skipping unrendered columns keeps the header cells aligned with the body cells,
            // which skip the same columns.
            if (!column.isRendered()) {
                continue;
            }
            
            String width = getColumnWidth(column);
            
            String headerClass = null;
            String style = null;
            // The header class and style come from the column type. For an `XspViewColumn` the
            // style is taken from its header component's "style" attribute, not from the column.
            if (column instanceof com.ibm.xsp.component.xp.XspColumn) {
                com.ibm.xsp.component.xp.XspColumn xspColumn = (com.ibm.xsp.component.xp.XspColumn) column;
                headerClass = xspColumn.getHeaderClass();
                style = xspColumn.getStyle();
            } else if (column instanceof XspViewColumn) {
                XspViewColumn viewColumn = (XspViewColumn) column;
                headerClass = viewColumn.getHeaderClass();
                // A view column without a header component gets no cell style.
                UIComponent viewColumnHeader = viewColumn.getHeader();
                if (viewColumnHeader != null) {
                      style = (String) viewColumn.getHeader().getAttributes(). get("style");
                }
            } else {
                headerClass = (String) column.getAttributes().get("headerClass");
                style = (String) column.getAttributes().get("style"); 
            }
            
            // A column with no header class of its own falls back to the table's `headerClass`.
            if (headerClass == null) {
                headerClass = (String) component.getAttributes().get("headerClass");
            }
            
            // Each header cell is a `th` with `scope` "col" and role "columnheader".
            writer.startElement("th", column); 
            writer.writeAttribute("role", "columnheader", null);  
            if (null != headerClass) {
                writer.writeAttribute("class", headerClass, null);
            }
            writer.writeAttribute("scope", "col", null);
            if (null != style) {
                writer.writeAttribute("style", style, null);
            }

            // apply width of the column to the column header cell div
            if (null != width) {  // need to apply width
                // Same width handling as the footer cells: percentages fill an inner clipping
                // `div` at 100%, and bare numbers get "px" appended through
                // `checkMeasurementMetric`.
                writer.writeAttribute("width", width, null);
                writer.startElement("div", column);
                if (width.charAt(width.length() - 1) == '%') {         
                    writer.writeAttribute("style", "overflow: -moz-scrollbars-none; overflow-x: hidden; width: 100%;", null);
                } else {
                    width = checkMeasurementMetric(width);
                    writer.writeAttribute("style", "overflow: -moz-scrollbars-none; overflow-x: hidden; width:" + width, null);

                }
            }
                        
            /*
             * header facet
             */
                        
            UIComponent columnFacet = column.getFacet("header");
            // The header facet is rendered when present; otherwise a spacer image fills the cell.
            if (columnFacet != null) {
                FacesUtil.renderComponent(context, columnFacet);
            } else {
                writer.startElement("img", columnFacet);
                writer.writeAttribute("src", spacerImageSrc, null);
                writer.endElement("img");
            }


            // Closes the `div` only when the width branch above opened one.
            if (null != width) {  // need to close div opened above because of width
                writer.endElement("div");
            }
            writer.endElement("th");
        }

        writer.endElement("tr");
        JSUtil.writeTextln(writer);
        
        // always close here
        writer.endElement("thead");
    }
    
    /**
     * Returns true as soon as one column has the named facet; the iterator is consumed up to that
     * point. Unrendered columns count too, so a facet on a hidden column alone still produces a
     * row of spacer cells.
     */
    private boolean columnFacetCheck(Iterator<UIColumn> columns, String facetName) {
        UIColumn comp;

        while (columns.hasNext()) {
            comp = columns.next();
            if (null != comp.getFacet(facetName))
                return true;
        }
        return false;
    }
    
    /**
     * Builds the flags read by `encodeBegin`, `encodeEnd`, the header and footer methods. For
     * example, a caption facet, a table header facet and one column header facet give 1 | 2 | 4 =
     * 7.
     */
    private int computeTableBitwiseFlags(FacesContext context, UIComponent component, List<UIColumn> columnList) {

        // bitwise flags
        /* 
         1  hasTableCaption        
         2  hasTableHeader         
         4  hasColumnHeader    
         8  hasColumnFooter
        16  hasTableFooter
        
        */
        
        int tableBitwiseFlags = 0;
             
        UIComponent tableCaption = component.getFacet("caption");
        if (null != tableCaption) {
            tableBitwiseFlags |= 0x0001; // bit is set
        }
        
        UIComponent tableHeader = component.getFacet("header");
        if (null != tableHeader) {
            tableBitwiseFlags |= 0x0002; // bit is set
        }          
        
        // Column facet bits are checked only when there is at least one column; an empty list
        // leaves bits 4 and 8 clear.
        if (null != columnList && columnList.size() > 0) {  // requires one column at least
            if (columnFacetCheck(columnList.iterator(), "header")) {
                tableBitwiseFlags |= 0x0004; // bit is set
            }
        }
        
        if (null != columnList && columnList.size() > 0) { // requires one column at least
            if (columnFacetCheck(columnList.iterator(), "footer")) {
                tableBitwiseFlags |= 0x0008; // bit is set
            }
        }
        
        // Bit 16 (0x0010) is what later makes `encodeEnd` write the table footer.
        UIComponent tableFooter = component.getFacet("footer");
        if (null != tableFooter) {
            tableBitwiseFlags |= 0x0010; // bit is set
        }
              
        return tableBitwiseFlags;
    }
    
    /**
     * Same null contract as the other entry points.
     */
    @Override
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        if ((null == context) || (null == component)) {
            throw new NullPointerException();
        }
        
        if (!component.isRendered()) {
            return;
        }
        
        // Row rendering needs `UIDataEx`; any other component type is rejected with a
        // `NullPointerException`.
        UIDataEx dataComponent = (component instanceof UIDataEx) ? (UIDataEx) component : null;
        if (null == dataComponent) {
            throw new NullPointerException();
        }
        
        // A `TabularDataModel` gets the category-aware path with twisties and spanning category
        // cells; any other model gets plain rows.
        DataModel dataModel = dataComponent.getDataModel();
        if (dataModel instanceof TabularDataModel) {
            encodeTabularDataModelChildren(context, dataComponent, (TabularDataModel)dataModel);
        } else {
            encodeDataModelChildren(context, dataComponent, dataModel);
        }

    }
    
    // -- categorised tables
    
    public void encodeTabularDataModelChildren(FacesContext context, UIDataEx dataComponent, TabularDataModel dataModel) throws IOException {

        // The rows for this component are wrapped in one `tbody`, between the `thead` from
        // `encodeBegin` and the footers from `encodeEnd`.
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("tbody", dataComponent);
        JSUtil.writeTextln(writer);

        // Renders from the component's first row for up to its page size.
        int first = dataComponent.getFirst();
        int count = dataComponent.getRows();
        // Leaves the component positioned on its last visited row; it is reset right after.
        encodeTabularDataModelRows(context, dataComponent, dataModel, first, count);

        writer.endElement("tbody");
        JSUtil.writeTextln(writer);
        
        // Cleanup
        dataComponent.setRowIndex(-1);
    }

    /**
     * Walks the rows from `first`, deciding per cell whether it is an ordinary cell, a category
     * cell that spans the rest of the row, or a blank placeholder. It stops when the page is full
     * or the model has no more rows.
     */
    public void encodeTabularDataModelRows(FacesContext context, UIDataEx dataComponent, TabularDataModel dataModel, int first, int rows) throws IOException {
        
        // The context must be a `FacesContextEx`; otherwise this cast fails with a
        // `ClassCastException`.
        FacesContextEx contextEx = (FacesContextEx)context;
        ResponseWriter writer = context.getResponseWriter();

        int rowIndex = first;
        // For example, first 10 and rows 5 give an end of 15, so rows 10 to 14 are rendered.
        int lastRowToDisplay = rowIndex + rows;

        // The first row is rendered whenever it is available, before the page limit is tested in
        // the loop.
        dataComponent.setRowIndex(rowIndex);
        boolean processRow = dataComponent.isRowAvailable();

        // `columnClasses` is split on commas; each cell picks an entry by its column index modulo
        // the list length.
        String columnClasses = (String) dataComponent.getAttributes().get("columnClasses");
        String[] colClassArray = null;
        if (null != columnClasses) {
            colClassArray = StringUtil.splitString(columnClasses, ',');
        }

        // When `rowClasses` is bound to an expression, it is re-evaluated for every row, so the
        // expression can depend on the current row. Otherwise the list is split once here.
        String rowClasses = (String) dataComponent.getAttributes().get("rowClasses");
        // Compute the class per-row, not just once
        ValueBinding vb = dataComponent.getValueBinding("rowClasses");
        boolean computeRowStyleClass = false;
        if (null != vb) {
            computeRowStyleClass = true;
        }
        
        String[] rowClassArray = null;
        if (null != rowClasses && !computeRowStyleClass) {
            rowClassArray = StringUtil.splitString(rowClasses, ',');
        }
        String unreadMarksClass = (String)dataComponent.getAttributes().get("unreadMarksClass");  // read attributes from View extended
        String readMarksClass = (String)dataComponent.getAttributes().get("readMarksClass");  // read attributes from View extended
        // Unread marking applies only when `showUnreadMarks` is `Boolean.TRUE` and, as tested per
        // row below, both mark classes are non-empty.
        Boolean showUnreadMarks = (Boolean)dataComponent.getAttributes().get("showUnreadMarks");  // read attributes from View extended
        boolean showUnread = false;
        if(showUnreadMarks!=null)
        	showUnread = showUnreadMarks.booleanValue();
        // Declared outside the row loop: a row that skips the unread test keeps the value from the
        // previous row.
        boolean isRowUnread = false; // Does this row have an unread mark
 
        List<UIColumn> columns = getColumnList(context, dataComponent);
        List<UIViewColumn> hiddenCategoryColumns = getHiddenCategoryColumnList(context, dataComponent);
		// `numCols` includes unrendered columns, so `catCheckCols` is indexed by column position,
		// not by visible position.
		int numCols = columns.size();
        // `catCheckCols[j]` marks the categorized columns that show a checkbox; it is filled once,
        // on the first row, and reused for every later row.
        boolean[] catCheckCols = new boolean[numCols];

        // `row` tracks the absolute row index and is used for alternating row classes; the loop
        // condition is updated at the end of each pass.
        for (int row = rowIndex; processRow; row++) {
  
        	// `c` ends up as the number of rendered columns before column `i`, because a skipped
        	// column undoes its own increment. With columns A (hidden), B, C: at B `c` is 0 and at
        	// C it is 1.
        	int c = 0;
            
            startRow(writer, context, dataComponent);
            
            writer.writeAttribute("role", "row", null);  //$NON-NLS-1$

            /*
             * Calculate and add the next row style class:
             * 1. Get it from 'computeRowStyleClass' if it is set
             * 2. If still not set, get it from 'rowClassArray'
             */
            String clazz = null;             
            // The bound expression is evaluated in the current row context and split on commas,
            // like the static list.
            if (computeRowStyleClass) {
                rowClasses = (String) vb.getValue(context);
                rowClassArray = StringUtil.splitString(rowClasses, ',');
            }

            // Classes cycle by absolute row index: with "odd,even" and first 1, the first rendered
            // row takes index 1, "even".
            if (null != rowClasses && rowClassArray.length > 0) {
                clazz = rowClassArray[row % rowClassArray.length];
            }
            
            // Category rows never get the read/unread class; data rows get one of the two,
            // appended to any row class with a space.
            if (showUnread && (!dataModel.isRowCategory()) && StringUtil.isNotEmpty(unreadMarksClass) && StringUtil.isNotEmpty(readMarksClass)) { // Is the data unread and not a category row?
                if (dataModel.isRowUnread()) { // Is this row unread?
                    isRowUnread = true;
                    if ((null != clazz) && !("".equals(clazz))) { //$NON-NLS-1$
                        clazz = clazz + " " + unreadMarksClass;                     
                    } else {
                        clazz = unreadMarksClass;
                    }
                } else {
                    isRowUnread = false;
                    if ((null != clazz) && !("".equals(clazz))) { //$NON-NLS-1$
                        clazz = clazz + " " + readMarksClass;                     
                    } else {
                        clazz = readMarksClass;
                    }
                }
            }
            
            // No class attribute is written when no class was computed.
            if (StringUtil.isNotEmpty(clazz)) {
                writer.writeAttribute("class", clazz, null);
            }
            
            // apply this row attrs as well ...
            encodeRowAttrs(context, writer, dataComponent);
            
            // The raw column values of the current row, used to judge whether a category row
            // carries data beyond its category text.
            Vector<?> rowData = null;
            if (null != dataModel) {
                rowData = dataModel.getColumnValues();
            }
            // Set once the category cell of this row has been written. When that cell spans the
            // rest of the row, the column loop stops right after it.
            boolean categoryColumnFound = false;
            // Set when the category column itself is empty but its position fits the row level;
            // then the category text is not counted as data in `categoryRowHasOtherData`.
            boolean noCatValues = false;
            
            // c counts the rendered columns before column i
            for (int i = 0; i < numCols; i++, c++) {
                
                UIColumn column = columns.get(i);
                
                if (!column.isRendered()) {
                    c--;
                    continue;
                }

                String columnName = null;
                Object columnValue = null;
                boolean hasNonCatData = false;
                boolean isCategoryRow = false;
                boolean isCategoryCol = false;
                // Only view columns can be categorized; for other column types `vc` stays null and
                // the cell is treated as ordinary.
                UIViewColumn vc = (column instanceof UIViewColumn) ? ((UIViewColumn)column) : null; 
                if (vc != null) {
                    // On the first row build the list of columns that should have checkboxes in category rows
                    if ((i == 0) && (row == first)) {
                        // The checkbox only gets rendered on the first column of the category
                        // So the check for checkbox is done in reverse, starting from the last column
                        for (int j = numCols -1; j > -1; j--) {
                           // The scan runs from the last column to the first, so afterwards `vc`,
                           // `columnName` and `isCategoryCol` describe column 0, the column this
                           // iteration is handling.
                           vc = (UIViewColumn)columns.get(j);
                           columnName = vc.getColumnName();
                           if (StringUtil.isNotEmpty(columnName)) {
                               isCategoryCol = dataModel.isColumnCategorized(columnName);
                            }
                           if (isCategoryCol && vc.isShowCheckbox()) {
                              catCheckCols[j] = true;                            
                           }
                        }
                    } else {
                        // On later cells and rows only this column's categorization is looked up.
                        columnName = vc.getColumnName();
                        if (StringUtil.isNotEmpty(columnName)) {
                            isCategoryCol = dataModel.isColumnCategorized(columnName);
                        }
                    }
                }

                // Determine if this column is a category row column
                int colSpan = -1;
                // Category detection needs the model; without one the cell is rendered as an
                // ordinary cell.
                if (null != dataModel) {
                    // Row type 1 marks a category row; `encodeColumnHeader` treats type 0 as a
                    // data row.
                    isCategoryRow = dataModel.getRowType() == 1; // category row
                    if (isCategoryRow && vc != null) {
                        columnValue = vc.getValue();
                    } 
                    // A categorized column on a category row hides its own checkbox and text
                    // children and spans from here to the end. With 4 columns, none hidden, and
                    // the category at `c` = 1, `colspan` is 3.
                    if (isCategoryRow && isCategoryCol) {
                        filterCategoryColumnKids(column);
                        // `columns.size()` counts hidden columns too.
                        colSpan = columns.size() - c;
                        // An empty category value needs extra checks to decide whether this column
                        // really is the row's category cell.
                        if (hasNoValue(columnValue)) {
                            // Only the first empty categorized column on a row gets the extra
                            // checks; a second one is treated as an ordinary column.
                            if (!categoryColumnFound) {
                                // Two special checks to make this is indeed the correct
                                // Category column.  Additional categorized columns to the right
                                // may have no values themselves.
                                for (int j = i +1; j < columns.size(); j++) {
                                    // A value in a categorized column further right means this
                                    // empty column is an intermediate level, so the real category
                                    // cell comes later.
                                    UIViewColumn nextColumn = (UIViewColumn)columns.get(j);
                                    String nextColumnName = nextColumn.getColumnName();
                                    if (dataModel.isColumnCategorized(nextColumnName)) {
                                        // any values further right indicate this is an intermediate
                                        // empty category                                   
                                        if (!hasNoValue(nextColumn.getValue())) {
                                               isCategoryCol = false;
                                               break;
                                        }
                                    }
                                }
                                // Also make sure that the category column's position matches with the
                                // expected position from the data model column index
                                if (isCategoryCol) {
                                    // The column's category index must equal the dot count of the
                                    // row position; for position "0.2" that is 1.
                                    int ccIndex = dataModel.getCategoryColumnIndex(columnName);
                                    int slot = positionLevel(dataModel.getRowPosition()); // position string "0.2"
                                    if (ccIndex != slot) {
                                        isCategoryCol = false;
                                    } else {
                                        noCatValues = true;
                                    }
                                }
                            } else {
                                // more than one category column has no value,
                                // indicating that this is a confused position value
                                isCategoryCol = false;
                            }
                        }
                        // If any hidden category column has a value, this visible column does not
                        // become the category cell.
                        if (isCategoryCol && !hiddenCategoryColumns.isEmpty()) { // Should not render an empty category column if hidden category columns have values
                            Iterator<?> it = hiddenCategoryColumns.iterator();
                            while ( it.hasNext() ) {
                                UIViewColumn hiddenCatCol = (UIViewColumn) it.next();
                                if( !hasNoValue( hiddenCatCol.getValue() ) ) {
                                    isCategoryCol = false;
                                }
                            }
                        }
                    }

                    // From here on the loop knows this row's category cell has been written.
                    if (isCategoryCol && isCategoryRow) {
                        categoryColumnFound = true;
                    }
                    
                    // Determine if this is a category row with non catgeory table data
                    if (isCategoryRow) {
                        // Counts the non-empty values of the whole row. When a category cell has
                        // been found and its value counts, one value is allowed for it, so a
                        // second non-empty value means extra data. Totals next to a category name
                        // are an example.
                        hasNonCatData = categoryRowHasOtherData(rowData, noCatValues ? false : categoryColumnFound);
                    }
                    
                    // Special case for single category data with table data
                    if (!categoryColumnFound) {
                        // Only cateogry columns
                        colSpan = -1;
                    } else if (categoryColumnFound && hasNonCatData) {
                        // Special check in case that the data is actually for the last column
                        // and there is no more data to span                    
                        // Tete-a-tete check to determine if this is really the
                        // last category column
                        for (int j = i +1; j < columns.size(); j++) {
                            // If any later column has a value, the category cell must not swallow
                            // it, so the span is cancelled. If none do, `hasNonCatData` is cleared
                            // and the loop ends after this spanning cell.
                            UIViewColumn nextColumn = (UIViewColumn)columns.get(j);
                            if (!hasNoValue(nextColumn.getValue())) {
                                // any values further right indicate this is an intermediate
                                // category, not the last one
                                colSpan = -1;
                                break;
                            }
                        }
                        if (colSpan != -1) {
                            hasNonCatData = false;
                        }
                    }
                }

                // Opens the `td` or `th`, writes its attributes, and for a column width opens an
                // inner `div`. The index passed is the column position `i`, including hidden
                // columns.
                encodeStandardColumnAttributes(writer, column, colClassArray, i, // 8 arguments 
                		colSpan, showUnread, isRowUnread, isCategoryRow);

                // Only view columns can indent responses; indentation is written before and after
                // the cell content.
                boolean indentResponses = (vc != null) ? vc.isIndentResponses() : false;

                // Writes indentation and a twistie or spacer in front of the content, but not in
                // the category cell itself.
                if (!isCategoryCol && indentResponses) {
                    encodeColumnHeader(contextEx, dataComponent, vc, i, dataModel, writer);
                }
                
                // render column children to support any column component
                if( !isCategoryCol && !isCategoryRow || (hasNonCatData && !hasNoValue( columnValue )) ) { 
                    
                    // If the first UIComponent is a UIViewColumnLink, this needs to be
                    // updated with the from the line item value so we can check if it's
                    // 'unreadmarked' or not and render the link appropriatly.
                    int count = column.getChildCount();
                    // This branch is reached for ordinary cells, that is, neither a categorized
                    // column nor a category row, and for cells of a category row that carries
                    // other data and has a value in this column. Otherwise only the checkbox of a
                    // column marked in `catCheckCols` is rendered, and only on data rows.
                    if( count > 0 ) {
                        List<?> children = column.getChildren();
                        UIComponent child = (UIComponent)children.get(0);
                        // A leading link child shows the unread mark itself, and only in the first
                        // column of an unread row. The flag is set again for every cell because
                        // the same component is reused for every row.
                        if (child instanceof UIViewColumnLink) {
                            UIViewColumnLink link = (UIViewColumnLink)child;
                            // We need to update the link depending on whether it is
                            // unread marked or not 
                            if (showUnread && isRowUnread && i==0) {
                            	link.setShowUnreadMark(true);                            	
                            } else {
                                link.setShowUnreadMark(false);
                            }
                        } else {
                        	// Without a link, the unread mark is written as a separate image
                        	// before the children.
                        	if (showUnread && isRowUnread && i == 0) {
                        		// No link here, so we need to add an unreadmark image
                        	   HtmlUtil.encodeUnreadMarkImage(writer, column, context);
                        	}
                        }
                    }
                
                    // The column's children are rendered against the current row, so their
                    // bindings see that row's data.
                    FacesUtil.renderChildren(context, column);
                } else {
                    // If this is the interim/blank category column representation,
                    // also render the check box, if specified
                    if (catCheckCols[i] && !isCategoryRow) {
                        // Find the checkbox object in the children of the column
                        encodeColumnElement(context, vc, UIViewColumnCheckbox.class);
                    }
                }             
                // Paired with `encodeColumnHeader` under the same condition; `encodeColumnFooter`
                // writes nothing.
                if (!isCategoryCol && indentResponses) {
                    encodeColumnFooter(contextEx, dataComponent, vc, i, dataModel, writer);
                }

                // The category cell gets the twistie button and the clickable category name, both
                // tied to this row's position.
                if (isCategoryCol && isCategoryRow) {
                    encodeCategoryColumn(contextEx, dataComponent, vc, columnValue, writer);
                }
                
                writer.endElement("td");
                JSUtil.writeTextln(writer);


                // Once a spanning category cell is written and the row has no other data, the span
                // already covers the remaining columns, so no more cells are emitted.
                if (categoryColumnFound && !hasNonCatData) {
                    // If all columns have been rendered for this category break out
                    break;
                }                
            }
            
            endRow(writer, context, dataComponent);
            
            // Advances until the page end or until the model reports no row at the next index.
            if (rowIndex + 1 < lastRowToDisplay) {
                rowIndex += 1;
                dataComponent.setRowIndex(rowIndex);
                if (!dataComponent.isRowAvailable()) {
                    processRow = false;
                }
            } else {
                processRow = false;
            }
        }
    }                   
    
    // Calculate the hierarchy level of a position, e.g. "0.1.2" -> 2
    private static int positionLevel(String pos) {
        // Counts the dots only: "0" gives 0, "0.2" gives 1.
        int level = 0;
        int count = pos.length();
        for (int i = 0 ; i < count; i++) {
            if (pos.charAt(i) == '.') {
                level++;
            }
        }
        return level;
    }
    
    // Use the cached hidden category column list if there is one
    protected List<UIViewColumn> getHiddenCategoryColumnList(FacesContext context, UIComponent viewPanel) {
        // Reuses the list `encodeBegin` cached for this component; otherwise it is computed from
        // the children.
        List<UIViewColumn> cols = (List<UIViewColumn>) HtmlUtil.readEncodeParameter(context, viewPanel, "hiddenCategoryColumns", false);
        if (null != cols) {
            return cols;
        }
        return computeHiddenCategoryColumnList(viewPanel);
    }
    
    /**
     * Turns off the child components with ids "_colcbox" and "_internalViewText" so that only the
     * twistie and link show in a category cell. Nothing in this renderer sets them back to
     * rendered.
     */
    protected void filterCategoryColumnKids(UIComponent column) {
     // If there is a check box, assume a category column and turn off the kids
        UIComponent checkBox = FacesUtil.findChildComponent(column, "_colcbox" );
        // A column without such a child is left unchanged.
        if (checkBox != null) {
            checkBox.setRendered(false);
        }
        
        // If there is column text, assume a category column and turn it off
        UIComponent columnText = FacesUtil.findChildComponent(column, "_internalViewText");
        if (columnText != null) {
            columnText.setRendered(false);
        }
    }
    
    /**
     * Lists the view columns that are categorized in the data model but not rendered. Their values
     * still decide, in the row loop, whether a visible empty category column becomes the category
     * cell.
     */
    protected List<UIViewColumn> computeHiddenCategoryColumnList(UIComponent viewPanel) {
        List<UIViewColumn> hiddenCategoryColumns = new ArrayList<UIViewColumn>();
        for (UIComponent child : TypedUtil.getChildren(viewPanel)) {
            // Only a `UIDataEx` whose model is a `TabularDataModel` can have categorized columns;
            // for anything else the list is empty.
            if (child instanceof UIViewColumn && viewPanel instanceof UIDataEx) {

                DataModel dataModel = ((UIDataEx)viewPanel).getDataModel();
                if (dataModel instanceof TabularDataModel) {
                    UIViewColumn viewColumn = (UIViewColumn)child;
                    // Only categorized columns that are also unrendered are collected.
                    if (((TabularDataModel)dataModel).isColumnCategorized(viewColumn.getColumnName())) {
                        if (!child.isRendered()) {
                            hiddenCategoryColumns.add(viewColumn);
                        }
                    } 
                }
            }
        }
        return hiddenCategoryColumns;
    }
    
    /**
     * Null and values whose `toString()` is empty both count as "no value".
     */
    private boolean hasNoValue(Object entry) {
        if (entry == null) return true;
        if (StringUtil.isEmpty(entry.toString())) {
            return true;
        } else {
           return false;
        }
    }
    
    /**
     * Returns false for a null vector. Otherwise it counts the non-empty entries and returns true
     * as soon as the count exceeds the allowance.
     */
    private boolean categoryRowHasOtherData(Vector<?> v, boolean hasCategoryData) {
        
        if (v == null) {
            return false;
        }
        
        boolean moreData = false;
        
        int c = 0; // counter for valid data elements
        // With category data, the first non-empty entry is taken as the category text. For
        // ["Books", "", "12"] the count reaches 2 at "12" and the result is true; with no
        // allowance "Books" alone gives true.
        int minCount = (hasCategoryData) ? 1 : 0; // should only be one element in the row (the category)
        
        for (int i = 0; i < v.size(); i++) {
            
            Object o = v.get(i);
             
            // Null entries and entries whose `toString()` is empty are not counted.
            if (o != null && StringUtil.isNotEmpty(o.toString())) {
                c++;
            }
            
            if (c > minCount) {
                moreData = true;
                break;
            }
        }
        
        return moreData;
    }    
    
    // ---
    
   public void encodeDataModelChildren(FacesContext context, UIDataEx dataComponent, DataModel dataModel) throws IOException {
        // Plain path: one `tbody` with one `tr` per row and a cell per visible column, and no
        // category handling.
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("tbody", dataComponent);
        JSUtil.writeTextln(writer);

        // Renders from the component's first row for up to its page size.
        int first = dataComponent.getFirst();
        int count = dataComponent.getRows();
        encodeDataModelRows(context, dataComponent, dataModel, first, count);

        writer.endElement("tbody");
        JSUtil.writeTextln(writer);
        
        // Cleanup
        dataComponent.setRowIndex(-1);
    }
    
    /**
     * Renders rows from `first` while both the page limit and row availability allow it.
     */
    public void encodeDataModelRows(FacesContext context, UIDataEx dataComponent, DataModel dataModel, int first, int rows) throws IOException {
        
        ResponseWriter writer = context.getResponseWriter();

        int rowIndex = first;
        // `lastRowToDisplay` is exclusive: first 0 and rows 3 render rows 0, 1 and 2.
        int lastRowToDisplay = rowIndex + rows;

        dataComponent.setRowIndex(rowIndex);
        boolean processRow = false;
        // Unlike the tabular path, the limit is tested before the first row, so rows of 0 or less
        // render nothing.
        if (rowIndex < lastRowToDisplay && dataComponent.isRowAvailable()) {
            processRow = true;
        }
        // Uses the column list `encodeBegin` cached.
        List<UIColumn> columns = getColumnList(context, dataComponent);
        String columnClasses = (String) dataComponent.getAttributes().get("columnClasses");
        String[] colClassArray = null;
        if (null != columnClasses) {
            colClassArray = StringUtil.splitString(columnClasses, ',');
        }

        String rowClasses = (String) dataComponent.getAttributes().get("rowClasses");
        String[] rowClassArray = null;
        if (null != rowClasses) {
            rowClassArray = StringUtil.splitString(rowClasses, ',');
        }

        // `row` is the absolute row index, used for cycling `rowClasses` exactly as in the tabular
        // path.
        for (int row = rowIndex; processRow; row++) {
            startRow(writer, context, dataComponent);
            
            String rowStyleClass = null;  
            // With "a,b" and absolute row 4, the class is "a".
            if (null != rowClasses && rowClassArray.length > 0) {
                rowStyleClass = rowClassArray[row % rowClassArray.length];
            }
            
            if (StringUtil.isNotEmpty(rowStyleClass)) {
                writer.writeAttribute("class", rowStyleClass, null);
            }
            
            // apply this row attrs as well ...
            encodeRowAttrs(context, writer, dataComponent);
           
            for (int i = 0; i < columns.size(); i++) {
                // Every column child must be a `UIColumnEx`, or this cast throws.
                UIColumnEx column = (UIColumnEx) columns.get(i);
                if (!column.isRendered()) {
                    continue;
                }
                writer.startElement("td", column);

                // The column-class index is the position in the full list, so hidden columns still
                // advance the cycle.
                encodeColumnAttributes(writer, column, colClassArray, i);

                FacesUtil.renderChildren(context, column);
                
                writer.endElement("td");
                JSUtil.writeTextln(writer);
            }
            
            endRow(writer, context, dataComponent);
            
            if (rowIndex + 1 < lastRowToDisplay) {
                rowIndex += 1;
                dataComponent.setRowIndex(rowIndex);
                if (!dataComponent.isRowAvailable()) {
                    processRow = false;
                }
            } else {
                processRow = false;
            }
        }
    }

    // Render the column attributes
    protected void encodeColumnAttributes(ResponseWriter writer, UIColumn column, String[] colClassArray, int colClassIndex) throws IOException {

        // Only `XspViewColumn` yields a width here.
        String width = getColumnWidth(column);
        
        String style = null;     
        String styleClass = null;
        
        // Style and class come from typed getters for the known column types, and from the
        // attribute map for the rest.
        if (column instanceof XspColumn) {
            XspColumn xspColumn = (XspColumn) column;
            style = xspColumn.getStyle();
            styleClass = xspColumn.getStyleClass();
        } else if (column instanceof XspViewColumn) {
            XspViewColumn viewColumn = (XspViewColumn) column;
            style = viewColumn.getStyle();
            styleClass = viewColumn.getStyleClass();
        } else {
            Map<String, Object> attrs = TypedUtil.getAttributes(column);
            style = (String) attrs.get("style");
            styleClass = (String) attrs.get("styleClass");
        }

        if (null != width) {
            writer.writeAttribute("width", width, null);
        }
        if (null != style) {
            writer.writeAttribute("style", style, null);
        }

        // Compute the style class for the column
        String clazz = null;
        // With `columnClasses` "a,b" and index 3 the base class is "b"; the column's own
        // `styleClass` "x" then gives "b x".
        if (null != colClassArray) {
            clazz = colClassArray[colClassIndex % colClassArray.length];
        }
        // An empty base class is replaced by the `styleClass` instead of being prefixed.
        if (null != styleClass) {
            if (StringUtil.isNotEmpty(clazz)) {
                clazz = clazz + " " + styleClass;
            } else {
                clazz = styleClass;
            }
        }

        if (StringUtil.isNotEmpty(clazz)) {
            writer.writeAttribute("class", clazz, null);
        }
        
        
        // apply this column attrs as well ...
        if (column instanceof FacesAttrsObject) {
            // Extra column attributes are written through the current `FacesContext`, because no
            // context is passed in.
            FacesAttrsObject attrsHolder = (FacesAttrsObject) column;
            FacesContext context = FacesContext.getCurrentInstance();
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }

    }
    
    /**
     * Width is supported only for `XspViewColumn`; every other column yields null.
     */
    private String getColumnWidth(UIColumn column) {

        String width = null;
        
        if (column instanceof XspViewColumn) {
            XspViewColumn viewColumn = (XspViewColumn) column;
            width = viewColumn.getWidth();
        }

        return width;
    }
    
    /**
     * Trims the value and appends "px" when it ends in a digit: " 50 " gives "50px". "3em" and
     * "40%" are returned trimmed but otherwise unchanged, and null stays null.
     */
    private String checkMeasurementMetric(String measurement) {
        String retMeasurement = measurement;
        if (retMeasurement != null) {
            retMeasurement = retMeasurement.trim();
            if (retMeasurement.length() > 0 && Character.isDigit((retMeasurement.charAt(retMeasurement.length() - 1)))) {
                retMeasurement = retMeasurement + "px";
            }
        }
        return retMeasurement;
    }
    
    /* 
     * Only for views with categories 
     */

    private static String getDefaultAlt(boolean expanded) {
        // The tooltip and alt text come from localized resources. Which one is used depends on
        // whether the row is currently expanded.
        if (expanded) {
            return ResourceHandler.getString("DataTableRendererEx.twistieAltExpand");
        } else {
            return ResourceHandler.getString("DataTableRendererEx.twistieAltCollapse");
        }
    }

    /**
     * Overload for the indented data-row twistie, which has no category name to append to the
     * title.
     */
    private void encodeExpandCollapseButton(FacesContextEx context, UIDataEx dataComponent, UIViewColumn column, boolean expanded, TabularDataModel model, ResponseWriter writer) throws IOException {
    	encodeExpandCollapseButton(context, dataComponent, column, expanded, null, model, writer);
    }
    
    /**
     * Writes the twistie as a `button` wrapping an `img` and attaches its click handler. The id
     * encodes the column, the action and the row position, so `decode` can rebuild the toggle.
     */
    private void encodeExpandCollapseButton(FacesContextEx context, UIDataEx dataComponent, UIViewColumn column, boolean expanded, String categoryName, TabularDataModel model, ResponseWriter writer) throws IOException {
 
        Map<String, Object> attrs = TypedUtil.getAttributes(column);
        
        String idStr = null;
        // An expanded row's control collapses it, so it carries the shrink delimiter; a collapsed
        // row's control carries expand. Column "v:col1" at position "0.3", collapsed, gives
        // "v:col1__expand:0.3".
        if (expanded) {
        	idStr = column.getClientId(context) + SHRINK_DELIMITER + model.getRowPosition();
        } else {
    		idStr = column.getClientId(context) + EXPAND_DELIMITER + model.getRowPosition();
        }

        writer.startElement("button", column);
        
        // The button id adds "button" to the toggle id, and the image adds "img". `encodeEnd`
        // rebuilds the "button" form to set focus after a toggle.
        String buttonId = idStr + "button";
        
        writer.writeAttribute("id", buttonId, null);
        writer.writeAttribute("type", "button", null);
        
        if (null != categoryName) {
            writer.writeAttribute("title", getDefaultAlt(expanded) + " " + categoryName, null); 
        } else {
            writer.writeAttribute("title", getDefaultAlt(expanded), null);
        }
        
        // make button apprearence imageLike without border
        writer.writeAttribute("style", "border:none;background-color:transparent;cursor:pointer;width:20px;", null);

        // A `dir` set on the column is repeated on both the button and the image.
        String dir = (String) attrs.get("dir");
        if (null != dir) {
            writer.writeAttribute("dir", dir, null);
        }
        // end button part
        
        // begin new img part
        writer.startElement("img", column);

        writer.writeAttribute("id", idStr + "img", null);
        if (null != categoryName) {
            writer.writeAttribute("alt", getDefaultAlt(expanded) + " " + categoryName, null);
        } else {
            writer.writeAttribute("alt", getDefaultAlt(expanded), null);
        }
        
        if (null != dir) {
            writer.writeAttribute("dir", dir, null);
        }
 
        String categoryIcon = null;
        // Images configured on the column override the default icons; the default for a collapsed
        // row also depends on the column's text direction.
        if (expanded) {
            categoryIcon = column.getExpandedImage();
            if (StringUtil.isEmpty(categoryIcon)) {
                categoryIcon = ResourceUtil.getHref("/.ibmxspres/global/theme/common/images/collapse.gif", true);
            }
        } else { // collapse case
            categoryIcon = column.getCollapsedImage();
            if (StringUtil.isEmpty(categoryIcon)) {
                // Right-to-left columns get a mirrored expand icon.
                if (DirLangUtil.isRTL(column)) {
                    categoryIcon = ResourceUtil.getHref( "/.ibmxspres/global/theme/common/images/expand_rtl.gif", true);
                } else {
                    categoryIcon = ResourceUtil.getHref("/.ibmxspres/global/theme/common/images/expand.gif", true);
                }
            }
        }
        
        // The chosen path is turned into a full image URL before being written; an empty icon
        // leaves the `img` without a `src`.
        if (StringUtil.isNotEmpty(categoryIcon)) {
            categoryIcon = HtmlRendererUtil.getImageURL(context, categoryIcon);
            writer.writeAttribute("src", categoryIcon, null);
        }     
        writer.endElement("img");
        // end img part
        writer.endElement("button");
        
        // Registers the click handler on the button, passing the bare toggle id as the client id.
        setupSubmitOnClick(context, dataComponent, idStr, buttonId);
    }

    /**
     * Writes a 20px transparent image, the same width as the twistie button, so leaf rows indent
     * like rows that have a twistie. No click handler is attached.
     */
    private void encodeTransparentBlock(FacesContext context, UIDataEx dataComponent, UIViewColumn column, TabularDataModel model, ResponseWriter writer) throws IOException {
    	// Built from the component's short id, not its client id.
    	String idStr = dataComponent.getId() + SPACER_DELIMITER + model.getRowPosition();
        // transparent spacer image, styled like the toggle button
        writer.startElement("span", column);
        String spanId = idStr + "span";
        writer.writeAttribute("id", spanId, null);
        // Styled with a pointer cursor like the button, although no handler is attached.
        writer.writeAttribute("style", "border:none;background-color:transparent;cursor:pointer;", null);
        writer.startElement("img", column);
        writer.writeAttribute("id", idStr + "img", null);
        String icon = ResourceUtil.getHref("/.ibmxspres/global/theme/common/images/transparent.gif", true);
        if (StringUtil.isNotEmpty(icon)) {
            icon = HtmlRendererUtil.getImageURL(context, icon);
            writer.writeAttribute("src", icon, null); 
        }
        // The empty alt text leaves the spacer without a text alternative of its own.
        writer.writeAttribute("alt", "", null);
        writer.writeAttribute("style", "width:20px;", null);
        writer.endElement("img");
        writer.endElement("span");
    }
           
    /**
     * Writes the category name as a clickable link that toggles the row just like the twistie,
     * optionally preceded by the column's icon image.
     */
    private void encodeCategoryLink(FacesContextEx context, UIDataEx dataComponent, UIViewColumn column, boolean expanded, String categoryName, TabularDataModel model, ResponseWriter writer) throws IOException {
    	
        Map<String, Object> attrs = TypedUtil.getAttributes(column); 
        
        String idStr = null;

        // The icon is rendered from the column's `UIViewColumnImage` child, and only when an icon
        // source is set.
        if(StringUtil.isNotEmpty(column.getIconSrc())) {
            encodeColumnElement(context, column, UIViewColumnImage.class);
        }

        // Same toggle id as the button of the same row, so clicking the name triggers the same
        // expand or collapse.
        if (expanded) {
        	idStr = column.getClientId(context) + SHRINK_DELIMITER + model.getRowPosition();
        } else {
    		idStr = column.getClientId(context) + EXPAND_DELIMITER + model.getRowPosition();
        }
        writer.startElement("a", column);
        // The link id suffix "link" keeps it distinct from the button's "button" suffix.
        String linkId = idStr + "link";
        writer.writeAttribute("id", linkId, null);

        writer.writeAttribute("style", "cursor:pointer;", null);
        String styleClass = (String) attrs.get("styleClass");
        if (null != styleClass) {
            writer.writeAttribute("class", styleClass, null);
        }
        if (null != categoryName) {
            writer.writeText(categoryName, null);
        }
        writer.endElement("a");

        // The link's click handler receives the same toggle id as the button's.
        setupSubmitOnClick(context, dataComponent, idStr, linkId);
    }

    /**
     * Wraps the category twistie and name in a `div` that carries the column's class and style.
     */
    private void encodeCategoryColumn(FacesContextEx context, UIDataEx dataComponent, UIViewColumn column, Object categoryValue, ResponseWriter writer) throws IOException {
                
        // Without a component or column nothing is written.
        if (null == dataComponent || null == column) {
            return;
        }
        
        // The model is cast before it is checked, so a non-tabular model throws here instead of
        // reaching the guard below.
        TabularDataModel model = (TabularDataModel) dataComponent.getDataModel();
        
        if (null == model || !(model instanceof TabularDataModel)) {
            return;
        }
        
        // Style and class come from the column's attribute map.
        Map<String, Object> attrs = TypedUtil.getAttributes(column);
        
        writer.startElement("div", column);
        String styleClass = (String)attrs.get("styleClass");
        String style = (String)attrs.get("style");
        if(styleClass!=null) {
            writer.writeAttribute("class", styleClass, null);
        } 
        if (StringUtil.isNotEmpty(style)) {
            writer.writeAttribute("style", style, null);
        }
            
        String categoryName;

        // A converter formats a non-null value. Otherwise `toString()` is used, and a null or
        // empty value is shown as the localized "not categorized" text.
        Converter converter = column.getConverter();
        
        // A converter result is used as is, even when it is empty.
        if(converter!=null && categoryValue!=null) {  // encode the value
 	        categoryName = converter.getAsString(context, column, categoryValue);
        } 
        else if(categoryValue!=null) {
            categoryName = categoryValue.toString();
            if(StringUtil.isEmpty(categoryName)) {
                categoryName = ResourceHandler.getString("DataTableRendererEx.NotCategorized");
            }
        } else {
            categoryName = ResourceHandler.getString("DataTableRendererEx.NotCategorized");
        }
          
        // The row's collapsed state decides which icon is shown and which delimiter goes into the
        // ids.
        boolean expanded = !model.isRowCollapsed();
        // Button first, then the link, both inside the `div`.
        encodeExpandCollapseButton(context, dataComponent, column, expanded, categoryName, model, writer);
        encodeCategoryLink(context, dataComponent, column, expanded, categoryName, model, writer);
        writer.endElement("div");
    }
    
    /**
     * Writes the lead-in for an indenting column. The result is false only when an argument is
     * null; the caller ignores it.
     */
    private boolean encodeColumnHeader(FacesContextEx context, UIDataEx dataComponent, UIViewColumn column, int colIndex, TabularDataModel model, ResponseWriter writer) throws IOException {
        
        if (null == dataComponent || null == column || null == model) {
            return false;
        }
                
        // Category rows and any row type other than 0 get no lead-in.
        if (model.getRowType() != 0) { // not a data row
            return true;
        }
        
        // A top-level leaf row gets only the spacer.
        if (model.isRowLeaf() && (model.getColumnIndentLevel() == 0)) {
        	encodeTransparentBlock(context, dataComponent, column, model, writer);
            return true;
        }
         
        // A deeper leaf row gets four blanks per indent level, then the spacer; level 2 gives two
        // four-blank runs.
        if (model.isRowLeaf()) {

            for (int i = 0; i < model.getColumnIndentLevel(); i++) { 
                JSUtil.writeTextBlank(writer, 4);
            }
            encodeTransparentBlock(context, dataComponent, column, model, writer);
            return true;
        }
    
        // A row that has children is indented the same way but gets a real twistie instead of the
        // spacer.
        for (int i = 0; i < model.getColumnIndentLevel(); i++) { 
            JSUtil.writeTextBlank(writer, 4);
        }
        
        // The twistie reflects whether the row's responses are currently shown.
        boolean expanded = !model.isRowCollapsed();
        encodeExpandCollapseButton(context, dataComponent, column, expanded, model, writer);
        
        return true;
    }

    /**
     * Counterpart of `encodeColumnHeader` that writes nothing. It returns false only when an
     * argument is null and true otherwise.
     */
    private boolean encodeColumnFooter(FacesContext context, UIDataEx dataComponent, UIViewColumn column, int colIndex, TabularDataModel model, ResponseWriter writer) throws IOException  {
        if (null == dataComponent || null == column || null == model) {
            return false;
        }
                
        // Every remaining path returns true without output.
        if (model.getRowType() != 0) { // not a data row
            return true;
        }
        
        if (model.isRowLeaf() && (model.getColumnIndentLevel() == 0)) {
            return true;
        }
        
        return true;        
    }
       
    // Render the first child of the column whose class is exactly the given class
    private void encodeColumnElement(FacesContext context, UIViewColumn column, Class<?> clazz) throws IOException {
    	// Renders the first child whose runtime class is exactly the given class; subclasses do
    	// not match, and at most one child is rendered.
    	int count = column.getChildCount();
        if( count > 0 ) {
            List<?> children = column.getChildren();
            for (int i = 0; i < count; i++) {
                UIComponent child = (UIComponent)children.get(i);
                // Class identity, not `instanceof`, is used for the match.
                if (child.getClass()== clazz) {
                    FacesUtil.renderComponent(context, child);
                    return;
                }
            }
        }
    }
    
    /**
     * Builds the click script for a toggle control, choosing between a partial-refresh event and a
     * plain submit event. The execute and refresh targets come from the component's own settings
     * or else from the current subtree component.
     */
    private void setupSubmitOnClick(FacesContextEx context, UIDataEx component, String clientId, String targetSpanId) {

		boolean immediate = false;
		// A subtree component supplies the execute and refresh ids when the component sets
		// neither.
		UIComponent subTree = context.getSubTreeComponent();
        boolean partialExec = component.isPartialExecute(); 
        String execId = null;
        // With partial execute, the execute id is the component's client id minus its last
        // segment: "view:_id1:viewPanel1" gives "view:_id1".
        if(partialExec) {
            execId = component.getClientId(context);
            // The cut is at the last ':' in the client id.
            execId = execId.substring(0, execId.lastIndexOf(':'));
            immediate = true;
        } else if(subTree!=null) {
            partialExec = true;
            execId = subTree.getClientId(context);
            immediate = true;
        }
        // The component's own refresh id wins; an empty one is replaced by the id
        // `AjaxUtilEx.getRefreshId` computes.
        boolean partialRefresh = component.isPartialRefresh(); 
        String refreshId = null;
        if(partialRefresh) {
            refreshId = component.getRefreshId();
            if(StringUtil.isEmpty(refreshId)) {
                refreshId = AjaxUtilEx.getRefreshId(context, component);
            }
        } else if(subTree!=null) {
            partialRefresh = true;
            refreshId = subTree.getClientId(context); // subtree clientId
        }
        
        StringBuilder buff = new StringBuilder();
        // The immediate choice is passed on as 0 for immediate and 2 otherwise.
        if(partialRefresh) {
            JavaScriptUtil.appendAttachPartialRefreshEvent(buff, clientId, targetSpanId, execId, "onclick", null, immediate?0:2, refreshId,  /* delayMillisec */ null, /* waitFunction */null, /* beforeSubmitFunction */null);
        } else {
            JavaScriptUtil.appendAttachEvent(buff, clientId, targetSpanId, execId, "onclick", /*isClick*/null, /*async*/true, immediate?0:2);
        }
        String script = buff.toString();
        // The script runs on page load, which is when the handler is attached to the control's id.
        JavaScriptUtil.addScriptOnLoad(script);

    }
    
    /**
     * Opens the cell for the tabular path and writes its attributes, span, classes and optional
     * width `div`.
     */
    private void encodeStandardColumnAttributes(ResponseWriter writer, UIColumn column, String[] colClassArray, 
    											int colClassIndex, int colSpan, boolean showUnread,
    											boolean isRowUnread, boolean isCategoryRow) throws IOException {
        
        Map<String, Object> attrs = TypedUtil.getAttributes(column);

        String dir      = (String) attrs.get("dir");
        String scope    = (String) attrs.get("scope");
        String axis     = (String) attrs.get("axis");
        String width    = (String) attrs.get("width");
        String height   = (String) attrs.get("height");
        String nowrapString = (String) attrs.get("nowrap");
        boolean nowrap = false;
        // `nowrap` is written only for the exact string "true".
        if("true".equals(nowrapString)) {
        	nowrap = true;
        }
        String align    = (String) attrs.get("align");
        String valign   = (String) attrs.get("valign");
        String bgcolor  = (String) attrs.get("bgcolor");
        String background  = (String) attrs.get("background");
        String style    = (String) attrs.get("style");
        String title    = (String) attrs.get("title");
        String styleClass = (String) attrs.get("styleClass");
        
        // A `scope` of "row", in any letter case, makes the cell a `th`; every other cell is a
        // `td` with role "gridcell".
        if (null != scope && scope.equalsIgnoreCase("row")) {
            writer.startElement("th", column);
        } else {
            writer.startElement("td", column);
            writer.writeAttribute("role", "gridcell", null);
        }
        
        if(null != dir) writer.writeAttribute("dir", dir, null);
        if(null != scope) writer.writeAttribute("scope", scope, null);
        if(null != axis) writer.writeAttribute("axis", axis, null);        
        if(null != width) writer.writeAttribute("width", width, null);
        if(null != height) writer.writeAttribute("height", height, null);        
        if(nowrap) writer.writeAttribute("nowrap", Boolean.TRUE, null);
        if(null != align) writer.writeAttribute("align", align, null);        
        if(null != valign) writer.writeAttribute("valign", valign, null);
        if(null != bgcolor) writer.writeAttribute("bgcolor", bgcolor, null);
        if(null != background) writer.writeAttribute("background", background, null);
        if(null != style) writer.writeAttribute("style", style, null);
        if(null != title) writer.writeAttribute("title", title, null);        

        // -1 means no span; category cells pass the number of columns left, as computed by the
        // caller.
        if (-1 != colSpan) { // inherit for category row columns
            writer.writeAttribute("colspan", Integer.toString(colSpan), null);
        }
        // Compute the style class for the column
        String columnClass = null;
        // With `columnClasses` "a,b" and index 2 the base class is "a"; a `styleClass` "x" makes
        // it "a x".
        if (null != colClassArray) {
            columnClass = colClassArray[colClassIndex % colClassArray.length];
        }
        
        if (null != styleClass) {
            if (null != columnClass) {
                columnClass = columnClass + " " + styleClass;
            } else {
                columnClass = styleClass;
            }
        }
        
        // Only the cell at column index 0 of a non-category row gets "xspColumnUnread" or
        // "xspColumnRead", and only when unread marks are on. Index 0 is the first column in the
        // full list, even if that column is hidden.
        if (!isCategoryRow && (colClassIndex == 0) &&  showUnread && isRowUnread ) {
            if (null != columnClass) {
                columnClass = columnClass + " " + "xspColumnUnread";
            } else {
            	columnClass = "xspColumnUnread";
            }       	
        } else if (!isCategoryRow && (colClassIndex == 0) &&  showUnread && !isRowUnread ) {
            if (null != columnClass) {
                columnClass = columnClass + " " + "xspColumnRead";
            } else {
            	columnClass = "xspColumnRead";
            }               
        }

        if (null != columnClass) {
            writer.writeAttribute("class", columnClass, null);
        }

        // A width adds an inner `div` that clips overflow and keeps text on one line. "30%" fills
        // the cell at 100%, and "150" becomes "150px".
        if (null != width) {
            writer.startElement("div", column);
            String columnDivStyle = "overflow: -moz-scrollbars-none; overflow-x: hidden; white-space: nowrap; ";
            // The width is tested for a trailing '%' before any "px" is appended.
            if (width.charAt(width.length() - 1) == '%') {           
                writer.writeAttribute("style", columnDivStyle + "width: 100%;", null);
            } else {
            	width = checkMeasurementMetric(width);
                writer.writeAttribute("style", columnDivStyle + "width:" + width, null);
            }
        }
    }
    
    /**
     * Overridable counterpart of `startRow`; it closes the row and writes a line break.
     */
    protected void endRow(ResponseWriter writer, FacesContext context, UIData dataComponent) throws IOException {
        writer.endElement("tr");
        JSUtil.writeTextln(writer);
    }
    
}
