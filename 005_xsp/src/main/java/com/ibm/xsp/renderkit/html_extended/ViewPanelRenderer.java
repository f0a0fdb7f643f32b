package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIViewPager;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.component.xp.XspViewTitle;
import com.ibm.xsp.renderkit.FacesRenderer;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;

public class ViewPanelRenderer extends FacesRenderer {

    public static final String POS_BOTTOM = "bottom";
    public static final String POS_TOP = "top";
    public static final String INTERNAL_DATATABLE_SUFFIX = "__internalDataTable";
    public static final String INTERNAL_TOPPAGER_DELUX = "__internalTop_DeluxPager";
    public static final String INTERNAL_TOPPAGER_GOTO = "__internalTop_gotoPager";
    public static final String INTERNAL_BOTTOMPAGER_DELUX = "__internalBottom_DeluxPager";
    public static final String INTERNAL_BOTTOMPAGER_GOTO = "__internalBottom_gotoPager";
    public static final String INTERNAL_TITLE_SUFFIX = "_internalTitle";

    // This defines the default value for the panelPosition property of the pager and title facets
    public static final String DEFAULT_PAGER_POSITION = "right";
    public static final String DEFAULT_TITLE_POSITION = "left";

    public ViewPanelRenderer() {

    }

    public boolean getRendersChildren() {
        return true;
    }

    @Override
    public void decode(FacesContext context, UIComponent component) {
        super.decode(context, component);
        // This will call the decode on any components in the
        // inner data table, so they can be referenced as if
        // they were an integral part of this component.
        RenderKit renderKit = context.getRenderKit();
        // The inner data table renderer is given this same component, not a child table. Its
        // decode therefore sees the rows and columns as part of the view panel. This assumes the
        // render kit has that renderer registered, because a null result would fail here.
        Renderer dataTableRenderer = renderKit.getRenderer("javax.faces.Data", "com.ibm.xsp.TableEx");
        dataTableRenderer.decode(context, component);
    }

    //encodeChildren 	..would normally render the children ...however we wish to do something special here by
    //encodeBegin      creating an inner dataTable and rendering that.  Thus we render manually the child table.

    @Override
    // We need to emit the start of the table used to hold
    // the Paging components and data table
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        if( (context == null) || (component == null) ) {
            throw new IOException();
        }

        if (!component.isRendered()) {
            return;
        }

        //If called from within a partial refresh, we need to
        //  temporarily reset the global context ajaxRendering flag
        //  to the appropriate indicator value such that only the
        //  correct component will be rendered.
        //We reset the global context flag to maintain a nested ajax
        //  structure (such as when we dynamically add a nested
        //  data table to a page which already supports another
        //  nested data table entity
        //The unique object identifier is the viewPanel 'OuterTable' client Id
        //
        XspViewPanel viewPanel = null;
        if ( component  instanceof XspViewPanel ){
            viewPanel = (XspViewPanel)component;
        }
        boolean ajaxRendering = false;
        // A partial refresh only writes components while the AJAX rendering flag is set. If this
        // panel's outer table is the refresh target, the flag is switched on here so the panel and
        // its children get written. The incoming value is kept in ajaxRendering so it can be put
        // back at the end, which keeps nested refresh targets working.
        if (AjaxUtil.isAjaxPartialRefresh(context)) {
            ajaxRendering = AjaxUtil.isRendering(context);
            if( !ajaxRendering) {
                String clientId = null;
                if( null != viewPanel ){
                    clientId = viewPanel.getOuterTableClientId(context);
                }else{
                    clientId = component.getClientId(context);
                }
                // The id compared here must match the id written on the outermost table. That is
                // the outer facet table when a north or south facet exists, and the layout table
                // otherwise. If the two ever differ, a refresh aimed at this panel writes nothing.
                if( AjaxUtil.getAjaxComponentId(context).equals(clientId)) {
                    AjaxUtil.setRendering(context, true);
                }
            }
        }

        super.encodeBegin(context, component);

        ResponseWriter writer = context.getResponseWriter();

        //
        // The pagination panels is a 3x3 table...
        //
        // Column 1     - Column 2      - Column 3
        //
        // northWest    - north         - northEast
        // west         - DataTable     - east
        // southWest    - south         - southEast
        //

        // Get the pass through HTML table properties
        //
        String viewWidth = null;
        String viewHeight = null;
        String dir = null;
        String lang = null;
        String role = null;
        if( null != viewPanel ){
            viewWidth = viewPanel.getViewWidth();
            viewHeight = viewPanel.getViewHeight();
            dir = viewPanel.getDir();
            lang = viewPanel.getLang();
            role = viewPanel.getRole();
        }else{
            viewWidth = (String) component.getAttributes().get("viewWidth");
            viewHeight = (String) component.getAttributes().get("viewHeight");
            dir = (String) component.getAttributes().get("dir");
            lang = (String) component.getAttributes().get("lang");
            role = (String) component.getAttributes().get("role");
        }

        String outerClientId = null;
        if( null != viewPanel ){
            outerClientId = viewPanel.getOuterTableClientId(context);
        }else{
            outerClientId = component.getClientId(context);
        }
        boolean outerFacetTableUsed = false;
        // A north or south facet wraps everything in an extra one-column table. The pass-through
        // attributes and the id then go on that outer table rather than on the layout table below.
        // Role is the exception: both tables always get a role.
        if( (null!=component.getFacet("north")) || (null!=component.getFacet("south")) ){
            outerFacetTableUsed = true;
            writer.startElement("table", component);
            if( viewWidth != null ) {
                writer.writeAttribute("width", viewWidth , null);
            }
            if( viewHeight != null ) {
                writer.writeAttribute("height", viewHeight, null);
            }
            if( dir != null ) {
                writer.writeAttribute("dir", dir, null);
            }
            if( lang != null ) {
                writer.writeAttribute("lang", lang, null);
            }
            if( role != null ) {
                writer.writeAttribute("role", role, null);
            }else {
                // Without an explicit role the table is marked as presentation, so assistive
                // technology does not read the layout as a data table.
                writer.writeAttribute("role", "presentation", null);
            }

            writer.writeAttribute("id", outerClientId, null);

            if (component instanceof FacesAttrsObject){
                FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
                AttrsUtil.encodeAttrs(context, writer, attrsHolder);
            }

            UIComponent header = component.getFacet("north");
            if( null != header ){
                writer.startElement("tr", header);
                writer.startElement("td",header); formatInnerCell(writer);
                FacesUtil.renderComponent(context, header);
                writer.endElement("td"); //td
                writer.endElement("tr"); //tr
            }

            // Start tr with a single column for the first facet to come along.
            writer.startElement("tr", component);
            JSUtil.writeTextln(writer);

            writer.startElement("td", component); formatInnerCell(writer);
            JSUtil.writeTextln(writer);
        }

        writer.startElement("table", component);

        if( role != null ) {
            writer.writeAttribute("role", role, null);
        }else {
            writer.writeAttribute("role", "presentation", null);
        }

        // The width, height, dir, lang, id and extra attributes go here only when no outer facet
        // table already took them. This keeps a single element with the panel's client id.
        if( !outerFacetTableUsed ){

            if( viewWidth != null ) {
                writer.writeAttribute("width", viewWidth , null);
            }
            if( viewHeight != null ) {
                writer.writeAttribute("height", viewHeight, null);
            }
            if( dir != null ) {
                writer.writeAttribute("dir", dir, null);
            }
            if( lang != null ) {
                writer.writeAttribute("lang", lang, null);
            }
            writer.writeAttribute("id", outerClientId, null);
            if (component instanceof FacesAttrsObject){
                FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
                AttrsUtil.encodeAttrs(context, writer, attrsHolder);
            }
        }
        formatTable( component, writer, viewPanel );
        if ( null != viewPanel ){
            RenderUtil.writeAttribute(writer, "style", viewPanel.getViewStyle() );
            RenderUtil.writeAttribute(writer, "class", viewPanel.getViewStyleClass() );
        }else{
            RenderUtil.writeAttribute(writer, "style", component.getAttributes().get("viewStyle") );
            RenderUtil.writeAttribute(writer, "class", component.getAttributes().get("viewStyleClass") );
        }
        String caption = null ;
        String captionStyleClass = null;

        if( null != viewPanel ){
            caption = viewPanel.getCaption();
            captionStyleClass = viewPanel.getCaptionStyleClass();
        }else{
            caption = (String)component.getAttributes().get("caption");
            captionStyleClass = (String)component.getAttributes().get("captionStyleClass");
        }
        if( null != caption ){
            writer.startElement("caption", component);
            if( null != captionStyleClass ){
                writer.writeAttribute("class", captionStyleClass,null);
            }
            writer.writeText(caption, "caption");
            writer.endElement("caption");
        }
        // The layout table is a 3x3 grid. Each row also gets a start cell and an end cell, from
        // processFacet with a null key, so a visible row holds up to five cells.
        JSUtil.writeTextln(writer);

        //
        // Print/Render the tr for columns 1, 2 and 3
        //

        writer.startElement("tr", component);

        // For a panelTable the top/bottom table style/styleClass pass through apply there...
        // The header/footer column style/styleClass must be configured here on the cell.
        //
        String topPagingPanelEndStyle = getStringValue(component.getAttributes().get("headerEndStyle"));
        String topPagingPanelEndStyleClass = getStringValue(component.getAttributes().get("headerEndStyleClass"));

        String topPagingPanelStartStyle = getStringValue(component.getAttributes().get("headerStartStyle"));
        String topPagingPanelStartStyleClass = getStringValue(component.getAttributes().get("headerStartStyleClass"));

        String topPagingPanelStyle = getStringValue(component.getAttributes().get("headerStyle"));
        String topPagingPanelStyleClass = getStringValue(component.getAttributes().get("headerStyleClass"));

        JSUtil.writeTextln(writer);

        // A side column appears only if at least one of its three facets exists. Its cells are
        // then written in all three rows, so the columns stay aligned.
        boolean leftColumnIsVisable  = isLeftColumnVisable(component);
        boolean rightColumnIsVisable = isRightColumnVisable(component);
        // A null facet key means there is never a facet here, so this only writes a styled blank
        // cell for the header start style.
        processFacet( writer, context, null, component, topPagingPanelStartStyle, topPagingPanelStartStyleClass, false, null );
        if( leftColumnIsVisable ){
            processFacet( writer, context, "northWest", component, topPagingPanelStyle, topPagingPanelStyleClass, false, null );
        }

        UIComponent viewTitle = null;
        UIComponent viewPagerTop = null;
        UIComponent viewPagerBottom = null;

        // The center column
        if( null != component.getFacet("viewTitle")) {
            viewTitle = component.getFacet("viewTitle");
        }
        if( null != component.getFacet("headerPager")) {
            viewPagerTop = component.getFacet("headerPager");
        }
        if( null != component.getFacet("footerPager")) {
            viewPagerBottom = component.getFacet("footerPager");
        }

        // The cell holding the top pager and the view title
        writer.startElement("td", component);
        if( topPagingPanelStyle != null ){
            writer.writeAttribute("style",topPagingPanelStyle,"style");
        }
        if( topPagingPanelStyleClass != null ){
           writer.writeAttribute("class",topPagingPanelStyleClass,"class");
        }
        processPagerCell( writer, context, component, viewPagerTop, viewTitle );
        writer.endElement("td");

        if( rightColumnIsVisable){
           processFacet( writer, context, "northEast", component, topPagingPanelStyle, topPagingPanelStyleClass, false, null );
        }
        processFacet( writer, context, null, component, topPagingPanelEndStyle, topPagingPanelEndStyleClass, false, null );
        writer.endElement("tr");

        // Print/Render the new row no. 2 (middle row)
        writer.startElement("tr", component);

        String dataTableStyleClass = null;
        if( null != viewPanel ){
            dataTableStyleClass = viewPanel.getDataTableStyleClass();
        }else{
            dataTableStyleClass = (String) component.getAttributes().get("dataTableStyleClass");
        }
        if( leftColumnIsVisable){
           // The west and east cells take the data table style class and colspan "2". Their style
           // argument is null, so their only style is the padding written by formatInnerCell.
           processFacet( writer, context, "west", component, null, dataTableStyleClass, true, "2" );
        }

        writer.startElement("td", component);

        // The data cell widens to cover each hidden side column. For example, with neither side
        // present it gets colspan 3; with only the left present it gets 2. This keeps the middle
        // row as wide as the rows above and below, which skip the same columns.
        int colspan = 1;
        if( !leftColumnIsVisable ){
            colspan ++;  //no left column, so the data table cell spans its place
        }
        if( !rightColumnIsVisable ){
            colspan ++;  //no right column, so the data table cell spans its place
        }
        writer.writeAttribute("colspan",String.valueOf(colspan),null);

        formatInnerCell(writer);
        writer.writeAttribute("width","100%","width");
        writer.writeAttribute("height","100%","height");
        writer.writeAttribute("valign","top","valign");

        RenderKit renderKit = context.getRenderKit();
        Renderer dataTableRenderer = renderKit.getRenderer("javax.faces.Data", "com.ibm.xsp.TableEx");
        // The data table is written inside the centre cell using this component itself. All three
        // phases run here because this renderer's own encodeChildren and encodeEnd write nothing.
        // Moving this call would take the table out of its cell.
        dataTableRenderer.encodeBegin(context, component);
        dataTableRenderer.encodeChildren(context, component);
        dataTableRenderer.encodeEnd(context, component);
        writer.endElement("td");

        if( rightColumnIsVisable){
            processFacet(writer, context, "east", component, null, dataTableStyleClass, true, "2" );
        }

        writer.endElement("tr");

        JSUtil.writeTextln(writer);

        // Print/Render the new row no. 3 (bottom row)
        String bottomPagingPanelEndStyle = getStringValue(component.getAttributes().get("footerEndStyle"));
        String bottomPagingPanelEndStyleClass = getStringValue(component.getAttributes().get("footerEndStyleClass"));

        String bottomPagingPanelStartStyle = getStringValue(component.getAttributes().get("footerStartStyle"));
        String bottomPagingPanelStartStyleClass = getStringValue(component.getAttributes().get("footerStartStyleClass"));

        String bottomPagingPanelStyle = getStringValue(component.getAttributes().get("footerStyle"));
        String bottomPagingPanelStyleClass = getStringValue(component.getAttributes().get("footerStyleClass"));

        writer.startElement("tr", component);
        processFacet(writer, context, null, component, bottomPagingPanelStartStyle, bottomPagingPanelStartStyleClass, false, null );
        if( leftColumnIsVisable){
            processFacet(writer, context, "southWest", component, bottomPagingPanelStyle, bottomPagingPanelStyleClass, false, null );
        }
        writer.startElement("td", component);

        // In the footer cell the class is written before the style. The header cell writes them
        // the other way round.
        if( bottomPagingPanelStyleClass != null ){
           writer.writeAttribute("class",bottomPagingPanelStyleClass,"class");
        }
        if( bottomPagingPanelStyle != null ){
           writer.writeAttribute("style",bottomPagingPanelStyle,"style");
        }
        processPagerCell( writer, context, component, viewPagerBottom, null );
        writer.endElement("td");

        if( rightColumnIsVisable){
            processFacet(writer, context, "southEast", component, bottomPagingPanelStyle, bottomPagingPanelStyleClass, false, null );
        }
        processFacet(writer, context, null, component, bottomPagingPanelEndStyle, bottomPagingPanelEndStyleClass, false, null );

        writer.endElement("tr");

        writer.endElement("table");
        if( outerFacetTableUsed ){
            // Closes the cell and row opened after the north facet. The south facet then gets its
            // own row before the outer table is closed.
            writer.endElement("td"); //Must close out the cell that was started just inside the outer table
               //close tr
            writer.endElement("tr");
               UIComponent footer = component.getFacet("south");
               if( null != footer ){
                 writer.startElement("tr", footer);
                    writer.startElement("td", footer); formatInnerCell(writer);
                       FacesUtil.renderComponent(context, footer);
                    writer.endElement("td");
                 writer.endElement("tr");
               }
            writer.endElement("table"); // This close's out the entire outer table if we started it.
        }
        // Puts back the flag saved at the start. If it were left switched on, components rendered
        // after this panel would also be sent in the partial refresh response.
        if (AjaxUtil.isAjaxPartialRefresh(context)) {
            AjaxUtil.setRendering(context, ajaxRendering);
        }

    }

    //
    // Format the table determining the value of the cellspacing and cellpadding properties
    //
    private void formatTable( UIComponent component, ResponseWriter writer, XspViewPanel viewPanel ) throws IOException {
        String cellspacing = null;
        if(null != viewPanel ){
            cellspacing = viewPanel.getCellspacing();
        }else{
            cellspacing = (String)component.getAttributes().get("cellspacing");
        }
        String cellpadding = null;
        if( null != viewPanel ){
            cellpadding = viewPanel.getCellpadding();
        }else{
            cellpadding = (String)component.getAttributes().get("cellpadding");
        }
        // Missing spacing or padding defaults to "0", so browser default gaps do not show between
        // the grid cells.
        if (cellspacing == null) {
            cellspacing = "0";
        }
        if (cellpadding == null) {
            cellpadding = "0";
        }
        RenderUtil.writeAttribute(writer, "cellspacing", cellspacing);
        RenderUtil.writeAttribute(writer, "cellpadding", cellpadding);
    }
    //
    // return the string presentation of the passed object, if null, no string is returned
    //
    private String getStringValue( Object obj ){
        // A null attribute stays null, so callers can skip writing that attribute. Anything else
        // is turned into text with toString.
        if( obj == null ){
            return(null);
        }
        String str = obj.toString();
        return(str);
    }

    //
    // Style the inner table cell
    //
    private void formatInnerCell(ResponseWriter writer) throws IOException {
        writer.writeAttribute("style","padding:0px","style");
    }
    //
    // Evaluate the pagerFacet and titleFacet and see where they are positioned.
    // The positions may be: top, left, right, bottom
    //   top/bottom - a centered row spanning both columns
    //   left/right - the left or right cell of a shared row
    //
    // It is the responsibility of the calling code to emit wrapping
    // <td> elements (or including those elements in the facet).
    private void processPagerCell( ResponseWriter writer, FacesContext context, UIComponent component, UIComponent viewPager, UIComponent viewTitle ) throws IOException {

        // With neither a pager nor a title, the cell gets blank content instead of an empty nested
        // table.
        if( (viewPager == null) && (viewTitle == null) ){
            writeEmptyCellContents( writer );
            return;
        }

        // If no position is set, the title defaults to left and the pager to right
        String titlePos = null;
        String pagerPos = null;

        if (viewTitle != null){
            if (viewTitle instanceof XspViewTitle){
                titlePos = ((XspViewTitle)viewTitle).getPanelPosition();
            }else{
                titlePos = (String)viewTitle.getAttributes().get("panelPosition");
            }
            // A title with no panelPosition goes left, and a pager with none goes right. Because
            // of this, any component that is present always has a position.
            if (titlePos == null) {
                titlePos = DEFAULT_TITLE_POSITION;
            }
        }

        if (viewPager != null){
            if (viewPager instanceof UIViewPager) {
                pagerPos = ((UIViewPager)viewPager).getPanelPosition();
            }else{
                pagerPos = (String)viewPager.getAttributes().get("panelPosition");
            }
            if (pagerPos == null) {
                pagerPos = DEFAULT_PAGER_POSITION;
            }
        }

        writer.startElement("table",component);
        writer.writeAttribute("role", "presentation", null); //the table holding all UI controls
        writer.writeAttribute("style","width:100%; height:100%;","style");

        //
        // title/pag at Top...2 columns & 1 row
        //
        // Note:  This is the 1st row if its the top
        //  if titlePos || pagerPos is TOP
        //
        if( (POS_TOP.equalsIgnoreCase(titlePos)) || (POS_TOP.equalsIgnoreCase(pagerPos)) ){

            writer.startElement("tr",component);

            // top row is centered all on it's own
            // it spans 2 columns centered
            writer.startElement("td",component);
            writer.writeAttribute("colspan", "2", "colspan" );
            writer.writeAttribute("align", "center", "align" );

            if( POS_TOP.equalsIgnoreCase(titlePos) ){
                // Have 2 span elements
                writer.startElement("span",null);
                writer.writeAttribute("style", "xspPagerContainer", null);
                writer.startElement("span",null);
                writer.writeAttribute("style", "xspPagerLeft", null);
                FacesUtil.renderComponent(context, viewTitle);
                writer.endElement("span");
                writer.endElement("span");
            }
            if( POS_TOP.equalsIgnoreCase(pagerPos) ){
                FacesUtil.renderComponent(context, viewPager);
            }
            writer.endElement("td");
            writer.endElement("tr");

        }

        //
        // Render left/right row
        //
        if( ("left".equalsIgnoreCase(titlePos)) || ("left".equalsIgnoreCase(pagerPos)) ||
            ("right".equalsIgnoreCase(titlePos)) || ("right".equalsIgnoreCase(pagerPos)) ){

            //  Writing the row holding all UI
            writer.startElement("tr",component);

            //  Writing the style information
            writer.startElement("td",component);
            writer.writeAttribute("style", "white-space:nowrap", "style" );
                //  Left Slot---------
                if( "left".equalsIgnoreCase(titlePos) ){
                    writer.startElement("span",null);
                    writer.writeAttribute("style", "xspPagerContainer", null );
                    writer.startElement("span",null);
                    writer.writeAttribute("style", "xspPagerLeft", null);
                    FacesUtil.renderComponent(context, viewTitle);
                    writer.endElement("span");
                    writer.endElement("span");
                }

                if( "left".equalsIgnoreCase(pagerPos) ){
                    FacesUtil.renderComponent(context, viewPager);
                }
            writer.endElement("td");

            // Right cell - always rendered in this row
            //
            writer.startElement("td",component);
            writer.writeAttribute("style", "white-space:nowrap", "style" );

                //  Right Slot---------
                if( "right".equalsIgnoreCase(titlePos) ){
                    writer.startElement("span",null);
                    writer.writeAttribute("style", "xspPagerContainer", null );

                    writer.startElement("span",null);
                    writer.writeAttribute("style", "xspPagerLeft", null);
                    FacesUtil.renderComponent(context, viewTitle);
                    writer.endElement("span");
                    writer.endElement("span");
                }

                if( "right".equalsIgnoreCase(pagerPos) ){
                    FacesUtil.renderComponent(context, viewPager);
                }
            writer.endElement("td");

            writer.endElement("tr");
        }
        //
        // Render bottom row
        //
        //  if titlePos || pagerPos is bottom
        if( ("bottom".equalsIgnoreCase(titlePos)) || ("bottom".equalsIgnoreCase(pagerPos)) ){

           writer.startElement("tr",component);

           // bottom row is centered all on it's own
           // it spans 2 columns centered
           writer.startElement("td",component);
           writer.writeAttribute("colspan", "2", "colspan" );
           writer.writeAttribute("align", "center", "align" );

           if( "bottom".equalsIgnoreCase(titlePos) ){
              // Have 2 span elements
              writer.startElement("span",null);
              writer.writeAttribute("style", "xspPagerContainer", null );

              writer.startElement("span",null);
              writer.writeAttribute("style", "xspPagerLeft", null );
              FacesUtil.renderComponent(context, viewTitle);
              writer.endElement("span");
              writer.endElement("span");
           }

           if( "bottom".equalsIgnoreCase(pagerPos) ){
              FacesUtil.renderComponent(context, viewPager);
           }
           writer.endElement("td");
           writer.endElement("tr");

        }
        writer.endElement("table");


    }
    //
    // Write blank content for a cell with no pager or title
    //
    private void writeEmptyCellContents(ResponseWriter writer) throws IOException {
        JSUtil.writeTextBlank(writer);
    }

    //
    // Writes a cell holding the given facet.
    // If no facet, it writes a blank
    //
    private void processFacet(   ResponseWriter writer, FacesContext context, String facetKey, UIComponent component,
                                 String style, String styleClass, boolean formatInnerCell, String colspan ) throws IOException  {

       // The td is started with the facet, which may be null, as its component. An absent facet
       // still gets a cell with blank content, so the grid keeps its shape.
       UIComponent facet = component.getFacet(facetKey);

       JSUtil.writeTextln(writer);
       writer.startElement("td", facet );

       if( style != null ){
          writer.writeAttribute("style", style, "style" );
       }
       if( styleClass != null ){
          writer.writeAttribute("class", styleClass, "class" );
       }
       if( formatInnerCell ){
          formatInnerCell(writer);  //style the td with an attribute
       }
       if( colspan != null ){
          writer.writeAttribute("colspan", colspan,null);
       }
       JSUtil.writeTextln(writer);
       if( null != facet ){
          FacesUtil.renderComponent(context, facet);
       }else{
          JSUtil.writeTextBlank(writer);
       }
       JSUtil.writeTextln(writer);
       writer.endElement("td");

    }
    //
    // Are there any facet components for the left column
    // which would indicate that we need to display it.
    //
    private boolean isLeftColumnVisable( UIComponent component  ){

       if ( null != component.getFacet("northWest") || null != component.getFacet("west") || null != component.getFacet("southWest")){
          return true;
       }
       return false;
    }
    private boolean isRightColumnVisable( UIComponent component  ){

       if ( null != component.getFacet("northEast") || null != component.getFacet("east") || null != component.getFacet("southEast")){
          return true;
       }
       return false;
    }
    //
    // The children are rendered by the data table renderer in encodeBegin.
    //
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        return;
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        return;
    }

}
