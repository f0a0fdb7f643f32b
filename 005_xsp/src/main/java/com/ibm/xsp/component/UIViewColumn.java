/*
 * Renders one column of a view panel: reads each row's value from the tabular data model of the
 * nearest enclosing UIViewPanel, and builds the generated child components (checkbox, icon, link
 * or text) that show that value. Most properties resolve by checking a locally set field first,
 * then a value binding of the same name, and otherwise return null. buildContents runs after the
 * declared children are built and appends the generated ones, deciding where the column's event
 * handlers go. Theme style classes depend on where this column sits among its sibling view
 * columns. State is saved as a fixed 22-slot array whose order restoreState must mirror exactly.
 */
package com.ibm.xsp.component;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.internal.UIViewColumnCheckbox;
import com.ibm.xsp.component.internal.UIViewColumnImage;
import com.ibm.xsp.component.internal.UIViewColumnLink;
import com.ibm.xsp.component.internal.UIViewColumnText;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.model.ViewRowData;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

public class UIViewColumn extends UIColumnEx implements FacesComponent, FacesThemeHandler, FacesAttrsObject {

    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIViewColumn";

    public static final String DEFAULT_COLLAPSED_IMAGE = "/.ibmxspres/global/theme/common/images/expand.gif";
    public static final String DEFAULT_COLLAPSED_IMAGE_RTL = "/.ibmxspres/global/theme/common/images/expand_rtl.gif";
    public static final String DEFAULT_EXPANDED_IMAGE = "/.ibmxspres/global/theme/common/images/collapse.gif";

    public static final String VALUEBINDING_COLUMNS = "columns";
    /**
     * Resolves to "columns.isSelected", built from the "columns" prefix above.
     */
    public static final String VALUEBINDING_IS_SELECTED = VALUEBINDING_COLUMNS + ".isSelected";

    /**
     * Fixed ids given to the children that buildContents generates; the link ids are also what
     * event handlers are pointed at through addFor.
     */
    public static final String INTERNAL_CHECKBOX_ID = "_colcbox";
    public static final String INTERNAL_COLUMNTEXT_ID = "_internalViewText";
    public static final String INTERNAL_COLUMNLINK_ID = "_internalColumnLink";
    public static final String INTERNAL_COLUMNICON_ID = "_internalColumnIcon";
    public static final String INTERNAL_COLUMNICONLINK_ID = "_internalColumnIconLink";

    // For developers to specify the style of the checkbox which is automatically added if showCheckbox=true
    public static final String VIEW_CHECKBOX_STYLE = "viewCheckboxStyle"; /*themeId.property*/

    /**
     * Only LINK and HIDDEN are compared in buildContents; any other displayAs value, TEXT or null
     * included, gets the text child.
     */
    public static final String LINK = "link";
    public static final String TEXT = "text";
    public static final String HIDDEN = "hidden";

    private String onclick;
    private String       collapsedImage;
    private String       columnName;
    private String       contentType;
    private String       htmlFilter;
    private Converter    converter;
    private String       displayAs; // May be "link", "text" or "hidden" (default is "text")
    private String       expandedImage;
    private String       iconAlt;
    private String       iconSrc;
    /**
     * Has no value binding lookup, unlike most properties here; only the setter or restored state
     * changes it.
     */
    private boolean      indentResponses; 

    private boolean      openDocAsReadonly;
    /**
     * Records that setOpenDocAsReadonly was called, so an explicit false still beats a value
     * binding in isOpenDocAsReadonly.
     */
    private boolean      openDocAsReadonly_set;
    private boolean      showCheckbox;
    private boolean      showCheckbox_set;
    private String       style;
    private String       styleClass;
    private Object       value;
    private String       pageUrl;
    private String       width;
    
    /**
     * Null until addAttr or setAttrs supplies a list; saved and restored as slot 21 of the state
     * array.
     */
    private List<Attr> _attrs;
    

    public String getStyleKitFamily() {
        return "Column.View";
    }
    
    /**
     * Returns true for every theme property name it recognises, even when it leaves the component
     * unchanged, and false for any other name so the caller can handle it. Each position-specific
     * style class is applied only if styleClass is neither set locally nor bound, so page-defined
     * classes always win. Example: with three view columns and no styleClass, the first gets
     * startStyleClass, the second middleStyleClass and the last endStyleClass.
     */
    public boolean setThemeProperty(String name, Object value) {
        if(name.equals(VIEW_CHECKBOX_STYLE)) {
            String checkboxStyle = (String)value;
            // The checkbox style is stored as a plain component attribute rather than a field,
            // under the same key as the theme property name.
            TypedUtil.getAttributes(this).put(VIEW_CHECKBOX_STYLE, checkboxStyle);
            return true;
        }
        if(name.equals("startStyleClass")) {
            if(isStartColumn()) {
                boolean hasStyle = getValueBinding("styleClass")!=null || getStyleClass()!=null;
                if(!hasStyle) {
                    setStyleClass( (String)value );
                }
            }
            return true;
        }
        if(name.equals("endStyleClass")) {
            if(isEndColumn()) {
                boolean hasStyle = getValueBinding("styleClass")!=null || getStyleClass()!=null;
                if(!hasStyle) {
                    setStyleClass( (String)value );
                }
            }
            return true;
        }
        if(name.equals("middleStyleClass")) {
            if(isMiddleColumn()) {
                boolean hasStyle = getValueBinding("styleClass")!=null || getStyleClass()!=null;
                if(!hasStyle) {
                    setStyleClass( (String)value );
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Scans the parent's children from the front and stops at the first UIViewColumn; non-column
     * siblings are skipped. Example: children [panel, A, B] make A the start column even though it
     * is not child zero.
     */
    private boolean isStartColumn() {
        List<?> children = getParent().getChildren();
        for( int i=0,count=children.size(); i<count; i++ ){
            Object c = children.get(i);
            if(c==this) {
                return true;
            }
            if(c instanceof UIViewColumn) {
                return false;
            }
        }
        return false;
    }
    /**
     * Mirror of isStartColumn, scanning from the end, so a column that is the only view column is
     * both start and end.
     */
    private boolean isEndColumn() {
        List<?> children = getParent().getChildren();
        for( int i=children.size()-1; i>=0; i-- ){
            Object c = children.get(i);
            if(c==this) {
                return true;
            }
            if(c instanceof UIViewColumn) {
                return false;
            }
        }
        return false;
    }
    /**
     * True only when some other view column comes before this one and some other view column comes
     * after it. Example: for [A, B, C], B's forward scan stops at A and its backward scan stops at
     * C, so it is middle; A and C return false at once.
     */
    private boolean isMiddleColumn() {
        List<?> children = getParent().getChildren();
        for( int i=0,count=children.size(); i<count; i++ ){
            Object c = children.get(i);
            if(c==this) {
                return false;
            }
            if(c instanceof UIViewColumn) {
                break;
            }
        }
        for( int i=children.size()-1; i>=0; i-- ){
            Object c = children.get(i);
            if(c==this) {
                return false;
            }
            if(c instanceof UIViewColumn) {
                break;
            }
        }
        return true;
    }


    
    /**
     * True when the model reports a positive column indent level for the current row; false when
     * there is no enclosing panel or its model is not a TabularDataModel.
     */
    public boolean isResponseDocument() {
        DataModel dataModel = this.getDataModel();
        if (dataModel != null && dataModel instanceof TabularDataModel) {
            TabularDataModel model = (TabularDataModel) dataModel;
            if (model.getColumnIndentLevel() > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same lookup as the other string getters: a locally set value wins, a value binding is
     * evaluated with the current FacesContext, otherwise null.
     */
    public String getCollapsedImage() {
        if (collapsedImage != null)
            return collapsedImage;

        ValueBinding vb = getValueBinding("collapsedImage");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getColumnName() {
        if (columnName != null)
            return columnName;

        ValueBinding vb = getValueBinding("columnName");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getContentType() {
        if (contentType != null)
            return contentType;

        ValueBinding vb = getValueBinding("contentType");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }
    
    public String getHtmlFilter() {
        if (htmlFilter != null)
            return htmlFilter;

        ValueBinding vb = getValueBinding("htmlFilter");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getExpandedImage() {
        if (expandedImage != null)
            return expandedImage;

        ValueBinding vb = getValueBinding("expandedImage");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getIconAlt() {
        if (iconAlt != null)
            return iconAlt;

        ValueBinding vb = getValueBinding("iconAlt");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getIconSrc() {
        if (iconSrc != null)
            return iconSrc;

        ValueBinding vb = getValueBinding("iconSrc");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    /**
     * Same field-then-binding lookup, but the binding result is cast to Converter, so a binding
     * must yield a Converter or null.
     */
    public Converter getConverter() {
        if (converter != null)
            return converter;

        ValueBinding vb = getValueBinding("converter");
        if (vb != null) {
            return (Converter) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getStyle() {
        if (style != null)
            return style;

        ValueBinding vb = getValueBinding("style");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    /**
     * setThemeProperty relies on this returning null, and on no styleClass binding existing,
     * before it applies a theme class.
     */
    public String getStyleClass() {
        if (styleClass != null)
            return styleClass;

        ValueBinding vb = getValueBinding("styleClass");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    /**
     * Only an XspViewPanel exposes a target; for any other panel type, or no panel, the link
     * target stays unset.
     */
    private String findTarget() {
        UIViewPanel viewPanel = getViewPanel();
        if (viewPanel != null && viewPanel instanceof XspViewPanel) {
            return ((XspViewPanel) viewPanel).getTarget();
        }
        return null;
    }
    
    /**
     * When neither a value nor a binding is set, an InternalValueBinding is created and stored
     * under "value", so later calls take the binding path. That binding reads the current row, so
     * the same column returns a different value for each row the panel iterates. saveState removes
     * it again before saving.
     */
    public Object getValue() {
        if (value != null)
            return value;

        ValueBinding vb = getValueBinding("value");
        if (vb != null) {
            return vb.getValue(getFacesContext());
        }

        vb = new InternalValueBinding();
        setValueBinding("value", vb);

        return vb.getValue(getFacesContext());
    }

    public String getPageUrl() {
        if (pageUrl != null)
            return pageUrl;

        ValueBinding vb = getValueBinding("pageUrl");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    public String getWidth() {
        if (width != null)
            return width;

        ValueBinding vb = getValueBinding("width");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }

    /**
     * Non-static inner class: each call goes back through the owning column's getViewRowData and
     * getColumnName, so it always reflects the model's current row and the current column name.
     */
    private class InternalValueBinding extends ValueBinding implements StateHolder {

        private boolean _isTransient;
        
        public Class getType(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            return java.lang.Object.class;
        }

        /**
         * Returns null when there is no current ViewRowData, for example outside row iteration or
         * with a non-tabular model.
         */
        public Object getValue(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            ViewRowData viewRowData = getViewRowData();
            if (viewRowData == null) {
                return null;
            }

            String columnName = getColumnName();
            return viewRowData.getColumnValue(columnName);
        }

        /**
         * Reports writable, so a write to the column value reaches setValue below and is stored in
         * the current row's data.
         */
        public boolean isReadOnly(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            return false;
        }

        /**
         * Writes are silently dropped when there is no current ViewRowData.
         */
        public void setValue(FacesContext context, Object value) throws EvaluationException, PropertyNotFoundException {
            ViewRowData viewRowData = getViewRowData();
            if (viewRowData == null) {
                return;
            }

            String columnName = getColumnName();
            viewRowData.setColumnValue(columnName, value);
        }

        public boolean isTransient() {
            return _isTransient;
        }

        public void setTransient(boolean isTransient) {
            _isTransient = isTransient;
        }

        /**
         * Returns no state; the outer saveState removes this binding before saving, and getValue
         * recreates it after a restore.
         */
        public Object saveState(FacesContext context) {
            // Not needed for this class
            return null;
        }

        public void restoreState(FacesContext context, Object state) {
            // Not needed for this class            
        }
    }

    /**
     * Returns null when the column is not inside any UIViewPanel.
     */
    public DataModel getDataModel() {
        UIViewPanel viewPanel = getViewPanel();
        if (null != viewPanel) {
            return viewPanel.getDataModel();
        }
        return null;
    }

    private TabularDataModel getTabularDataModel() {
        UIViewPanel viewPanel = getViewPanel();
        if (null != viewPanel) {
            DataModel dataModel = viewPanel.getDataModel();
            if (null != dataModel && dataModel instanceof TabularDataModel) {
                TabularDataModel model = (TabularDataModel) dataModel;
                return model;
            }
        }
        return null;
    }

    /**
     * Walks up the ancestors and returns the nearest UIViewPanel, so columns nested inside other
     * containers still find their panel.
     */
    private UIViewPanel getViewPanel() {
        UIComponent c = getParent();
        while (c != null) {
            if (c instanceof UIViewPanel) {
                return ((UIViewPanel) c);
            } else {
                c = c.getParent();
            }
        }
        return null;
    }

    private String getViewPanelVar() {
        UIViewPanel viewPanel = getViewPanel();
        if (viewPanel == null) {
            return null;
        }
        return viewPanel.getVar();
    }

    /**
     * Yields the model's current row only when it is a ViewRowData; callers such as getDocumentUrl
     * and InternalValueBinding treat null as "no row".
     */
    public ViewRowData getViewRowData() {
        DataModel dataModel = this.getDataModel();
        if (dataModel != null && dataModel instanceof TabularDataModel) {

            TabularDataModel model = (TabularDataModel) dataModel;
            Object rowData = model.getRowData();

            if (rowData instanceof ViewRowData) {
                return (ViewRowData) rowData;
            }
        }
        return null;
    }

    public String getOnclick() {
        if (onclick != null)
            return onclick;

        ValueBinding vb = getValueBinding("onclick");
        if (vb != null) {
            return (String) vb.getValue(getFacesContext());
        }
        return null;
    }
    
    /**
     * The checkbox posts the strings "true" and "false" as its checked and unchecked values.
     */
    private UIComponent initCheckbox(FacesContext context) {
        UIViewColumnCheckbox checkbox = new UIViewColumnCheckbox();

        checkbox.setId(INTERNAL_CHECKBOX_ID);
        checkbox.setCheckedValue(Boolean.TRUE.toString());
        checkbox.setUncheckedValue(Boolean.FALSE.toString());
        
        return checkbox;
    }
    
    private UIComponent initIcon(FacesContext context) {
        UIViewColumnImage icon = new UIViewColumnImage();
        icon.setId(INTERNAL_COLUMNICON_ID);
        return icon;
    }
    
    /**
     * Used for both the text link and the icon link, so both get the same target and onclick taken
     * from this column.
     */
    private UIComponent initLink( FacesContext context, String linkId ) {
        UIViewColumnLink link = new UIViewColumnLink();
        link.setId(linkId);
        
        // The target from the enclosing XspViewPanel is applied only when the platform is
        // identified as "Notes" and the target is non-empty.
        if(Platform.getInstance().isPlatform("Notes")) {
            String target = findTarget();
            if (StringUtil.isNotEmpty(target)) {
                link.setTarget(target);
            }
        }
        
        String onclick = getOnclick();
        if(onclick!=null) {
            link.setOnclick(onclick);
        }
        
        return link;
    }

    /**
     * Needs both a current FacesContext and a current ViewRowData; otherwise returns null. The
     * page name comes from the enclosing panel and may be null.
     */
    public String getDocumentUrl() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (null != context) {
        ViewRowData viewRowData = getViewRowData();
        if (null != viewRowData) {
            UIViewPanel viewPanel = getViewPanel();
            String pageName = (null != viewPanel ? viewPanel.getPageName() : null);
        	return viewRowData.getOpenPageURL(pageName, isOpenDocAsReadonly());
        }
        }
        return null;
    }
    
    // Moves the UIEventHandlers of the given component to the destination UIComponent.
    // Returns the last UIEventHandler found for the eventToLookFor parameter
    private static UIEventHandler moveEventHandlers(UIComponent from, UIComponent to, String eventToLookFor) {
        // Matching handlers are added to the destination, which relocates them from the source.
        // The loop iterates a copy of the source's child list, so moving children out of the
        // source does not disturb the iteration. When several handlers match
        // eventToLookFor, the last one is returned; a null eventToLookFor never matches.
        UIEventHandler eventHandlerFound = null;
        
        // Iterating over a copy is needed because each add relocates the child out of
        // from.getChildren().
        for( Object child : new ArrayList<Object>(from.getChildren()) ) {
            if(child instanceof UIEventHandler){
                UIEventHandler eventHandler = (UIEventHandler)child;
                TypedUtil.getChildren(to).add(eventHandler);
                if(null != eventToLookFor){
                    String event = eventHandler.getEvent();
                    if (!StringUtil.isEmpty(event)) {
                        if( event.equals(eventToLookFor) ) {
                            eventHandlerFound = eventHandler; 
                        }
                    }
                }
            }
        }
        return eventHandlerFound;
    }
    
    /**
     * Only called from buildContents when displayAs is not "link", so in that path the check below
     * always succeeds and the column's event handlers end up under the text child.
     */
    private UIComponent initText(FacesContext context) {
        UIViewColumnText outputText = new UIViewColumnText();
        outputText.setId(INTERNAL_COLUMNTEXT_ID);
        outputText.setPreventBlank(true);
        
        // Move all event handler from this component to the text component
        // *unless* the displayAs is set to "link" (the links are wired to them in buildContents)
        String displayAs = getDisplayAs();
        // The null check comes first so equals is never called on a null displayAs.
        if (StringUtil.isEmpty(displayAs) || !displayAs.equals(LINK)) {
            moveEventHandlers(this, outputText, null);
        }
        
        return outputText;
    }    
        
    public String getDisplayAs() {
        return this.displayAs;
    }
    
    public boolean isIndentResponses() {
        return indentResponses;
    }

    /**
     * Precedence is: an explicit setter call, then a value binding whose null result counts as
     * false, then the field default of false.
     */
    public boolean isOpenDocAsReadonly() {
        if(openDocAsReadonly_set) {
            return openDocAsReadonly;
        }
        ValueBinding vb = getValueBinding("openDocAsReadonly");
        if (vb != null) {
            Object result = vb.getValue(getFacesContext());
            if(result==null) {
                return false;
            }
            return (Boolean)result;
        }
        return openDocAsReadonly;
    }

    /**
     * Reads the field only; a showCheckbox value binding is not consulted here or in
     * buildContents.
     */
    public boolean isShowCheckbox() {
        return showCheckbox;
    }

    /**
     * Slot order must match saveState exactly; slot 0 is the superclass state and the boolean
     * slots are unboxed, so they must hold Boolean values.
     */
    public void restoreState(FacesContext context, Object state) {
        Object values[] = (Object[]) state;
        super.restoreState(context, values[0]);
        
        this.collapsedImage = (String)values[1];
        this.columnName = (String)values[2];
        this.contentType = (String)values[3];
        this.htmlFilter = (String)values[4];
        this.displayAs = (String)values[5];
        this.expandedImage = (String)values[6];
        this.iconAlt = (String)values[7];
        this.iconSrc = (String)values[8];
        this.openDocAsReadonly = (Boolean)values[9];
        this.openDocAsReadonly_set = (Boolean)values[10];
        this.showCheckbox = (Boolean)values[11];
        this.showCheckbox_set = (Boolean)values[12];
        this.onclick = (String)values[13];
        this.indentResponses = (Boolean)values[14];
        // The converter is restored through StateHolderUtil because it may itself carry state,
        // unlike the plain string slots.
        this.converter = (Converter)StateHolderUtil.restoreObjectState(context,this,values[15]);
        this.value = values[16]; 
        this.pageUrl = (String)values[17];
        this.style = (String)values[18];
        this.styleClass = (String)values[19];
        this.width = (String)values[20];
        this._attrs = StateHolderUtil.restoreList(context, this, values[21]);
    }

    public Object saveState(FacesContext context) {
        // The internal value binding is recreated on demand, so it is not saved
        ValueBinding vb = getValueBinding("value");
        if(vb instanceof InternalValueBinding) {
            setValueBinding("value", null);
        }
        
        // Twenty-two slots: superclass state in slot 0, then the fields in the order restoreState
        // reads them back.
        Object values[] = new Object[22];
        values[0] = super.saveState(context);

        values[1] = collapsedImage;
        values[2] = columnName;
        values[3] = contentType;
        values[4] = htmlFilter;
        values[5] = displayAs;
        values[6] = expandedImage;
        values[7] = iconAlt;
        values[8] = iconSrc;
        // Booleans are boxed explicitly so restoreState can cast every flag slot to Boolean.
        values[9] = openDocAsReadonly?Boolean.TRUE:Boolean.FALSE;
        values[10] = openDocAsReadonly_set?Boolean.TRUE:Boolean.FALSE;
        values[11] = showCheckbox?Boolean.TRUE:Boolean.FALSE;
        values[12] = showCheckbox_set?Boolean.TRUE:Boolean.FALSE;
        values[13] = onclick;
        values[14] = indentResponses?Boolean.TRUE:Boolean.FALSE;
        values[15] = StateHolderUtil.saveObjectState(context,converter);
        values[16] = value; 
        values[17] = pageUrl;
        values[18] = style; 
        values[19] = styleClass;
        values[20] = width;
        values[21] = StateHolderUtil.saveList(context, _attrs);

        return values;
    }
    
    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public void setCollapsedImage(String collapsedImage) {
        this.collapsedImage = collapsedImage;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setHtmlFilter(String htmlFilter) {
        this.htmlFilter = htmlFilter;
    }

    public void setDisplayAs(String displayAs) {
        this.displayAs = displayAs;
    }

    public void setExpandedImage(String expandedImage) {
        this.expandedImage = expandedImage;
    }

    public void setIconAlt(String iconAlt) {
        this.iconAlt = iconAlt;
    }

    public void setIconSrc(String iconSrc) {
        this.iconSrc = iconSrc;
    }

    public void setIndentResponses(boolean indentResponses) {
        this.indentResponses = indentResponses;
    }

    public void setOpenDocAsReadonly(boolean openDocAsReadonly) {
        this.openDocAsReadonly = openDocAsReadonly;
        this.openDocAsReadonly_set = true;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }
 
    // Attrs management
    public List<Attr> getAttrs() {
        return _attrs;
    }
    
    /**
     * Creates the list lazily on the first add, so getAttrs returns null until an attr has been
     * added or a list set.
     */
    public void addAttr(Attr attr) {
        if(_attrs==null) {
            _attrs = new ArrayList<Attr>();
        }
        _attrs.add(attr);
    }
    
    public void setAttrs(List<Attr> attrs) {
        _attrs = attrs;
    }

    public void initBeforeContents(FacesContext context) throws FacesException {
    }

    public void setWidth(String width) {
        this.width = width;
    }
    /**
     * Declared children are built first, then generated children are appended in this order:
     * checkbox, icon, then either links or text. Example: displayAs "link" with iconSrc and
     * showCheckbox set leaves the checkbox, an icon link holding the icon, and the text link after
     * the declared children. With displayAs "hidden" no text or link is added and event handlers
     * stay on the column itself.
     */
    public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
        builder.buildAll(context,this, true);

        List<UIComponent> children = TypedUtil.getChildren(this);

        // Initialize a checkbox if necessary
        UIComponent checkbox = null;
        if (isShowCheckbox()) {
            checkbox = initCheckbox(context);
            children.add(checkbox);
        }

        String dispAs = getDisplayAs();
        // Tests the field and the binding directly rather than getIconSrc, so a binding that
        // evaluates to null still creates an icon.
        boolean isIconSrcSet = null != iconSrc || null != getValueBinding("iconSrc");
        
        // Initialize an icon if necessary
        UIComponent icon = null;
        if (isIconSrcSet) {
            icon = initIcon(context);
            children.add(icon);
        }        
        
        // Keep track of the link component so we know what to do with the event handlers.
        UIComponent textLink = null;
        if (!StringUtil.isEmpty(dispAs) && dispAs.equals(LINK)) {
            if (isIconSrcSet) {
                // Wrap the icon in its own link
                icon = children.get(children.size() - 1);
                UIComponent iconLink = initLink(context, INTERNAL_COLUMNICONLINK_ID);
                children.add(iconLink);
                List<UIComponent> linkChildren = TypedUtil.getChildren(iconLink);
                linkChildren.add(icon);
                
                // From here on icon refers to the wrapping link, so event handlers below target
                // the icon link's id rather than the image itself.
                icon = iconLink;
            }
            
            textLink = initLink(context, INTERNAL_COLUMNLINK_ID);
            children.add(textLink);
            
            // Point the event handlers of this component at the created links
            UIEventHandler eventHandler = null;
            // Handlers are not moved in link mode; each one keeps its place on the column and gets
            // the icon link's id, when there is one, and the text link's id added through addFor.
            for (Object child : this.getChildren()) {
                if (child instanceof UIEventHandler) {
                    eventHandler = (UIEventHandler)child;
                    if (null != icon) {
                        eventHandler.addFor(icon.getId());
                    }
                    eventHandler.addFor(textLink.getId());
                }
            }            
        } else if (StringUtil.isEmpty(dispAs) || !dispAs.equals(HIDDEN)) {
            // Create Text and place it on the same list of children as
            // the icon and the event list.
            UIComponent text = initText(context);
            // initText moves the column's event handlers into this text component, so in text mode
            // they fire on the text.
            children.add(text);
        }               
    }

    public void initAfterContents(FacesContext context) throws FacesException {
    }

}
