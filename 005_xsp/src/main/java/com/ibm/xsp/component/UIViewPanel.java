/*
 * Configures a view-panel data component whose rows come from its data model, with optional pagers
 * and a title. buildContents builds the declared children first and then moves the pager and title
 * children into named facets, so they are kept apart from the column children. Most string
 * properties return a locally set value or else evaluate a value binding of the same name. The
 * data-table style getters and setters also copy their value into the generic "style" and
 * "styleClass" attributes. saveState and restoreState share a fixed ten-slot array layout.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.xp.XspViewTitle;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.ContextCallback;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

/**
 * ViewPanel component. 
 */
public class UIViewPanel extends UIDataEx implements FacesComponent, FacesNestedDataTable, FacesAttrsObject, FacesRowAttrsComponent {
    
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIViewPanel"; //$NON-NLS-1$
    
    public static final String RENDERER_TYPE = "com.ibm.xsp.ViewPanel"; //$NON-NLS-1$
    
    public static final String INTERNAL_DATA_TABLE = "internal_datatable";//$NON-NLS-1$
    public static final String DEFAULT_VAR_NAME = "viewEntry"; //$NON-NLS-1$    
    public static final String HEADER_PAGER = "headerPager"; //$NON-NLS-1$
    public static final String FOOTER_PAGER = "footerPager"; //$NON-NLS-1$
    public static final String VIEW_TITLE = "viewTitle"; //$NON-NLS-1$
    
     /**
      * Shared zero-length result that getSelectedIds returns when the data model is not a
      * TabularDataModel.
      */
     private static final String[] NO_IDS = new String[0];
    
    private String _bottomPagerPosition;
    private String _dataTableStyle;
    private String _dataTableStyleClass;
    private String _topPagerPosition;
    private String _viewWidth;
    private String _viewHeight;
    private String _pageName;
    private List<Attr> _attrs;
    private List<Attr> _rowAttrs;
    

    public UIViewPanel() {
        setRendererType(RENDERER_TYPE);
    }
    
    public String getStyleKitFamily() {
        return "DataTable.ViewPanel"; //$NON-NLS-1$
    }
    
    // ===========================================================
    //  Interface: FacesComponent
    // ===========================================================
        
    public void initBeforeContents(FacesContext context) throws FacesException {
    }
    public void initAfterContents(FacesContext context) throws FacesException {
    }
    public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
        // Children must be built before processNonColumnChildren runs, because that method only
        // sees pagers and titles that already exist as children.
        builder.buildAll(context, this, true);
        //*______________________________________________________________________
        //* setVar(DEFAULT_VAR_NAME) if not set already
        //*______________________________________________________________________
        if(getVar()==null){
        	setVar(DEFAULT_VAR_NAME);
        }
        
        //*______________________________________________________________________
        //* Move top pager, bottom pager and view title from children, make
        //* them facets instead.
        //*______________________________________________________________________
        processNonColumnChildren();
    }

    /**
     * The loop only records candidates and the removals happen afterwards, so the children list is
     * not changed while it is being iterated. If two pagers share a location, the later one wins
     * and the earlier one stays a child. A pager whose location is neither "top" nor "bottom",
     * including null, also stays a child.
     */
    private void processNonColumnChildren() {
        UIComponent topPager = null;
        UIComponent bottomPager = null;
        UIComponent viewTitle = null;
        for(UIComponent child : TypedUtil.getChildren(this)) {
            if(child instanceof UIViewPager) {
                String loc = ((UIViewPager)child).getLocation();
                if("top".equals(loc)) {
                    topPager = child;
                } else if("bottom".equals(loc)) {
                    bottomPager = child;
                }
            } else if(child instanceof XspViewTitle) {
                viewTitle = child;
            }
        }
        if(topPager!=null) {
            TypedUtil.getFacets(this).put(HEADER_PAGER, topPager);
            getChildren().remove(topPager);
        }
        if(bottomPager!=null) {
            TypedUtil.getFacets(this).put(FOOTER_PAGER, bottomPager);
            getChildren().remove(bottomPager);
        }
        if(viewTitle!=null) {
            TypedUtil.getFacets(this).put(VIEW_TITLE, viewTitle);
            getChildren().remove(viewTitle);
        }
    }
    
    
    // ===========================================================
    //  Interface: FacesNestedDataTable
    // ===========================================================
    
    @Override
    public String getOuterTableClientId(FacesContext context) {
        // If getNonChildClientId returns "X", the result is "X_OUTER_TABLE".
        return getNonChildClientId(context) + "_OUTER_TABLE"; //$NON-NLS-1$
    }

    @Override
    public boolean invokeOnComponent(FacesContext context, String clientId, ContextCallback callback) throws FacesException {    
        // Lets a lookup by the outer-table id resolve to this component itself. Any other id goes
        // to the superclass search.
        String myClientId = getOuterTableClientId(context);
        if(clientId.equals(myClientId)){
            try {
                callback.invokeContextCallback(context, this);
                return true;
            } catch(Exception e) {
                // Any exception thrown by the callback reaches the caller wrapped as a
                // FacesException.
                throw new FacesException(e);
            }
        }else{
            return super.invokeOnComponent(context, clientId, callback);
        }
    }
    
    // get array of selected ids
    public String[] getSelectedIds() {
        // Each selected id is cast to String, so a non-String id from the model fails with a
        // ClassCastException. An empty selection yields a new zero-length array.
        TabularDataModel dataModel = getTabularDataModel();
        if (dataModel==null) {
            return NO_IDS;
        }
        List<String> ids = new ArrayList<String>();
        for (Iterator<?> i=dataModel.getSelectedIds(); i.hasNext();) {
            ids.add((String) i.next());
        }
        return ids.toArray(new String[ids.size()]);
    }
    
    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        super.encodeBegin(context);
    }
    
    protected TabularDataModel getTabularDataModel() {
        DataModel dataModel = getDataModel();
        if (dataModel!=null && dataModel instanceof TabularDataModel) {
            return (TabularDataModel)dataModel;
        }
        return null;
    }
    
    public String getPageName() {
        // A locally set page name takes precedence. Otherwise the "pageName" binding is evaluated
        // on every call and its result is not stored.
        if(_pageName!=null) {
            return _pageName;
        }
        ValueBinding binding = getValueBinding("pageName");
        if(binding!=null) {
            return (String)binding.getValue(getFacesContext());
        }
        return null;
    }
    public void setPageName(String pageName) {
        _pageName = pageName;
    }

    public String getDataTableStyle() {
        if(_dataTableStyle!=null) {
            return _dataTableStyle;
        }
        // When the style comes from a binding, the same binding is also registered under "style",
        // and the evaluated value is written to the "style" attribute. A null value removes that
        // attribute instead. This runs on every call that reaches the binding.
        ValueBinding binding = getValueBinding("dataTableStyle");
        if(binding!=null) {
            String dataTableStyle = (String)binding.getValue(getFacesContext());
            final String attributeName = "style";
            setValueBinding(attributeName, binding);
            Map<String,Object> attrs = TypedUtil.getAttributes(this);
            if (dataTableStyle!=null) {
                attrs.put(attributeName,dataTableStyle);
            } else {
                attrs.remove(attributeName); 
            }
            return dataTableStyle;
        }
        return null;
    }
    
    public String getViewWidth() {
        // setWidth stores into _viewWidth, and this getter is how that value is read. The "width"
        // binding is used only when no local value is set.
        if(_viewWidth!=null) {
            return _viewWidth;
        }
        //If it is the width attribute, we should try the binding now. Do not alter the component property.
        ValueBinding binding = getValueBinding("width");
        if(binding!=null) {
            return (String)binding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    public String getWidth() {
        // Returns null whatever setWidth was given. The width is available only through
        // getViewWidth.
        return null;
    }
    public void setWidth(String width) {
        _viewWidth = width;
    }
    
    /**
     * setHeight stores into this field, and the binding fallback is looked up under "height".
     */
    public String getViewHeight() {
        if(_viewHeight!=null) {
            return _viewHeight;
        }
        //If it is the height attribute, we should try the binding now. Do not alter the component property.
        ValueBinding binding = getValueBinding("height");
        if(binding!=null) {
            return (String)binding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    public String getHeight() {
        // Returns null whatever setHeight was given. The height is available only through
        // getViewHeight.
        return null;
    }
    public void setHeight(String height) {
        _viewHeight = height;
    }
    
    public String getDataTableStyleClass() {
        if(_dataTableStyleClass!=null) {
            return _dataTableStyleClass;
        }
        // Mirrors getDataTableStyle. The "dataTableStyleClass" binding is also registered under
        // "styleClass", and its evaluated value is put into the "styleClass" attribute, or that
        // attribute is removed when the value is null.
        ValueBinding binding = getValueBinding("dataTableStyleClass");
        if(binding!=null) {
            String styleClass = (String)binding.getValue(getFacesContext());
            final String attributeName = "styleClass";
            setValueBinding(attributeName, binding);
            Map<String,Object> attrs = TypedUtil.getAttributes(this);
            if (styleClass!=null) {
                attrs.put(attributeName,styleClass);
            } else {
                attrs.remove(attributeName); 
            }
            return styleClass;
        }
        return null;
    }

    public String getTopPagerPosition() {
        if(_topPagerPosition!=null) {
            return _topPagerPosition;
        }
        // No local value is set anywhere in this class except by restoreState. Before that, the
        // "topPagerPosition" binding decides the result.
        ValueBinding binding = getValueBinding("topPagerPosition");
        if(binding!=null) {
            return (String)binding.getValue(getFacesContext());
        }
        return null;
    }

    
    // ===========================================================
    //  Interface: FacesAttrsObject
    // ===========================================================
    
    @Override
    public List<Attr> getAttrs() {
        // Returns null until addAttr or setAttrs is called. Callers must handle a null list.
        return _attrs;
    }
    public void addAttr(Attr attr) {
        // The list is created lazily on the first add. Duplicates are kept in insertion order.
        if(_attrs==null){
            _attrs = new ArrayList<Attr>();
        }
        _attrs.add(attr);
    }
    public void setAttrs(List<Attr> attrs) {
        // Stores the given list itself, so later changes made through that reference are seen
        // here.
        _attrs = attrs;
    }

    public List<Attr> getRowAttrs() {
    	return _rowAttrs;
    }
    public void addRowAttr(Attr attr) {
        // Same lazy creation as addAttr, but for the per-row attribute list.
        if(_rowAttrs==null){
        	_rowAttrs = new ArrayList<Attr>();
        }
        _rowAttrs.add(attr);
    }
    public void setRowAttrs(List<Attr> attrs) {
    	_rowAttrs = attrs;
    }

    
    // ===========================================================
    //  State Persistence Implementation
    // ===========================================================
    
    @Override
    public Object saveState(FacesContext context) {
        // The slot order is a contract with restoreState: adding a field means growing both arrays
        // and using the same index in each. Slot 0 holds the superclass state.
        Object _values[] = new Object[10];
        _values[0] = super.saveState(context);
        _values[1] = _bottomPagerPosition;
        _values[2] = _topPagerPosition;
        _values[3] = _viewWidth;
        _values[4] = _viewHeight;
        _values[5] = _dataTableStyle;
        _values[6] = _dataTableStyleClass;
        _values[7] = _pageName;
        // Attr lists are saved through StateHolderUtil, while the plain strings in the slots above
        // are stored directly.
        _values[8] = StateHolderUtil.saveList(context,_attrs);
        _values[9] = StateHolderUtil.saveList(context,_rowAttrs);
        return _values;
    }
    @Override
    public void restoreState(FacesContext context, Object state) {
        // Reads the same indexes that saveState wrote. A state array from a different layout would
        // cast the wrong values or go out of bounds.
        Object _values[] = (Object[])state;
        super.restoreState(context, _values[ 0]);
        _bottomPagerPosition = (String)_values[1];
        _topPagerPosition = (String)_values[2];
        _viewWidth  = (String)_values[3];
        _viewHeight = (String)_values[4];
        _dataTableStyle = (String)_values[5];
        _dataTableStyleClass = (String)_values[6];
        _pageName = (String)_values[7];
        // The restored lists replace the current ones entirely, including a null list if none was
        // saved.
        _attrs = StateHolderUtil.restoreList(context,this,_values[8]);
        _rowAttrs = StateHolderUtil.restoreList(context,this,_values[9]);
    }

    public void setDataTableStyle(String dataTableStyle) {
        // Besides storing the field, the value is written straight into the "style" attribute so
        // that readers of that attribute see it. A null value is put into the map as is, not
        // removed.
        _dataTableStyle = dataTableStyle;
        TypedUtil.getAttributes(this).put("style", dataTableStyle);
    }

    public void setDataTableStyleClass(String dataTableStyleClass) {
        // A null style class removes the "styleClass" attribute only if it is currently present. A
        // non-null value overwrites whatever is there. The field is updated last, in both cases.
        Map<String,Object> attrs = TypedUtil.getAttributes(this);
        if (dataTableStyleClass==null) {
            if (attrs.get("styleClass")!=null) {
                attrs.remove("styleClass");
            }
        } else {
            attrs.put("styleClass", dataTableStyleClass);
        }
        _dataTableStyleClass = dataTableStyleClass;
    }
}
