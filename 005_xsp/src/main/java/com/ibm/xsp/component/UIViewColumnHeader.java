/*
 * Builds and renders the header cell of a view column. When the page tree is built, the header
 * registers itself as its parent's "header" facet and appends child components for an optional
 * checkbox, an optional icon, a sort indicator and a title. For sortable columns the title is
 * wrapped in a link that holds an onclick handler submitting a SortColumnAction. The sort image
 * and its alt text are worked out at render time from the resort type and resort state that the
 * enclosing view panel's TabularDataModel reports for the parent column's name. Attribute getters
 * prefer a locally set value, then a value binding, and saveState/restoreState carry every field
 * through a 12-slot array whose indices must stay in step.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.actions.SortColumnAction;
import com.ibm.xsp.component.internal.UIViewColumnHeaderCheckbox;
import com.ibm.xsp.component.internal.UIViewColumnHeaderImage;
import com.ibm.xsp.component.internal.UIViewColumnHeaderLink;
import com.ibm.xsp.component.internal.UIViewColumnHeaderSort;
import com.ibm.xsp.component.internal.UIViewColumnHeaderTitle;
import com.ibm.xsp.component.xp.XspGraphicImage;
import com.ibm.xsp.component.xp.XspOutputLink;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.component.xp.XspViewColumn;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

/**
 * Expects its parent to be a view column: createSortEventHandler casts getParent() to UIViewColumn
 * and getColumnName casts it to XspViewColumn to read the column name.
 */
public class UIViewColumnHeader extends UIPanelEx {
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIViewColumnHeader";
    
    public static final String RENDERER_TYPE  = "com.ibm.xsp.ViewColumnHeader";

    // The images that shows the up/down arrows for sortable columns with
	// Javascript resorting
	public static final String IMAGE_SORT_BOTH            = "/.ibmxspres/global/theme/common/images/sort_none.gif";
	public static final String IMAGE_SORT_BOTH_ASCENDING  = "/.ibmxspres/global/theme/common/images/sort_both_ascending.gif";
	public static final String IMAGE_SORT_BOTH_DESCENDING = "/.ibmxspres/global/theme/common/images/sort_both_descending.gif";

	// The images that indicate that a column is not currently sorted, but could be sorted, and in what order
	public static final String IMAGE_SORTED_ASCENDING     = "/.ibmxspres/global/theme/common/images/sort_normal.gif";
	public static final String IMAGE_RESORTED_ASCENDING   = "/.ibmxspres/global/theme/common/images/sort_asc_align.gif";
	public static final String IMAGE_SORTED_DESCENDING    = "/.ibmxspres/global/theme/common/images/sort_reverse.gif";
	public static final String IMAGE_RESORTED_DESCENDING  = "/.ibmxspres/global/theme/common/images/sort_desc_align.gif";    
    
    public static final String CHECKBOX_STYLE = "checkboxStyle";
    
    
 // Instance variables  
    private boolean showCheckbox = false;
    /**
     * The _set flags record that a setter was called, so an explicitly set false still wins over a
     * value binding for the same attribute.
     */
    private boolean showCheckbox_set = false;
    private String iconAlt;
    private String iconSrc;
    private boolean sortable;
    private boolean sortable_set = false;
    private String style;
    private String styleClass;
    private String contentType;
    private String htmlFilter;
    private Object value;

	public UIViewColumnHeader() {
		super();
		setRendererType(RENDERER_TYPE);
	}

    public String getStyleKitFamily() {
		return "Panel.ViewColumnHeader";
	}

	/**
	 * Returning true means this component's rendering encodes its own children (checkbox, image,
	 * sort icon, title) instead of the framework's default child loop.
	 */
	@Override
	public boolean getRendersChildren() {
		return true;
	}
    
	public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
		// Declared children are built first, so event handlers written in the page are already
		// children of this header when initTitle moves them.
		builder.buildAll(context, this, true);
		// Registers this header as the parent's "header" facet unless it already is that facet.
		if( this != getParent().getFacet("header") ) //$NON-NLS-1$
			TypedUtil.getFacets(getParent()).put("header", this); //$NON-NLS-1$
		
		// Construct the child components based on the special properties
		if( isShowCheckbox() ){
			TypedUtil.getChildren(this).add(initCheckbox());
		}
		
		if( getIconSrc() != null ){
			TypedUtil.getChildren(this).add(initImage());
		}

		if(isColumnSortable()){
			TypedUtil.getChildren(this).add(initSortIcon());
		}
		
		UIComponent titleComponent = initTitle(context);
		TypedUtil.getChildren(this).add(titleComponent);
	}	
	
	// === Structure methods ===
    public boolean isColumnSortable(){
  	  // Only the sortable attribute decides this; the data model's resort type is not consulted,
  	  // so a column marked sortable gets a link even when createSortEventHandler returns null.
  	  return isSortable();
    }    	
    
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		super.encodeBegin(context);
	}
	
	// === Code to initialize child components ===
	private UIComponent initTitle(FacesContext context) {
        XspOutputText outputText = new UIViewColumnHeaderTitle();
	    
		if (isColumnSortable() ){
			XspOutputLink viewColumnHeaderLink = new UIViewColumnHeaderLink();
			viewColumnHeaderLink.setId("__internal_header_title_id");
			
		    TypedUtil.getChildren(viewColumnHeaderLink).add(outputText);
		    // Every event handler declared on the header moves to the link. A sort handler is
		    // generated only when none of them listens for onclick, so a page-defined onclick
		    // takes the place of the built-in sort.
		    boolean eventHandlerFound = moveEventHandlers(this, viewColumnHeaderLink, "onclick");
		    if( !eventHandlerFound ){
		    	UIEventHandler evtHandler = createSortEventHandler();
			    if(null != evtHandler) {
				    TypedUtil.getChildren(viewColumnHeaderLink).add(evtHandler);			    	
			    }
		    }
		    
		    return viewColumnHeaderLink;
		}else{
			// With a null event name nothing is matched, so the handlers simply move onto the text
			// and the returned flag is ignored.
			moveEventHandlers(this, outputText, null);
		    outputText.setId("__internal_header_title_id");
		    return outputText;
		}
	}
	
	/**
	 * Removes each UIEventHandler child of src through the iterator, which avoids a
	 * ConcurrentModificationException, and appends it to dst in its original relative order.
	 * Returns true if a moved handler's event equals eventToLookFor exactly; always false when
	 * eventToLookFor is null.
	 */
	private static boolean moveEventHandlers(UIComponent src, UIComponent dst, String eventToLookFor){
	    boolean eventFound = false;
        for(Iterator<UIComponent> it = TypedUtil.getChildren(src).iterator(); it.hasNext();) {
            UIComponent child = it.next();
            if(child instanceof UIEventHandler) {
                UIEventHandler eventHandler = (UIEventHandler)child;
                it.remove();
                TypedUtil.getChildren(dst).add(eventHandler);
                
                // Is this event the one that we expect?
                if( eventToLookFor != null ){
                	String evt = eventHandler.getEvent();
                	if( StringUtil.isNotEmpty(evt) && evt.equals(eventToLookFor) ){
                		eventFound = true;
                	}
                }
            }
        }
	    
	    return eventFound;
	}
	
	/**
	 * Returns null when there is no tabular data model or the resort type is 0. Otherwise it
	 * returns a submitting onclick handler whose SortColumnAction targets this header: type 1 maps
	 * to "ascending", 2 to "descending", and any other nonzero type, e.g. 3, to "toggle".
	 */
	private UIEventHandler createSortEventHandler(){
		TabularDataModel dm = getSortableDataModel();
		String columnName = ((UIViewColumn)getParent()).getColumnName();
		// Resort type 0: the column cannot be resorted
		if( dm != null && dm.getResortType(columnName) != 0 ){	    	  
	    	UIEventHandler uiEventHandler = new UIEventHandler();
	    	uiEventHandler.setSubmit(true);
			uiEventHandler.setEvent("onclick");
			SortColumnAction sortcolAction = new SortColumnAction();
			sortcolAction.setColumn(columnName);

			if( dm.getResortType(columnName) == 1) {
				sortcolAction.setType("ascending");
			} else if( dm.getResortType(columnName) == 2){
				sortcolAction.setType("descending");
			} else {
				sortcolAction.setType("toggle");
			}
			
			sortcolAction.setComponent(this);	
            uiEventHandler.setAction(sortcolAction);
                
            return uiEventHandler;
	    }else{
	    	return null;
	    }		
	}

	
	/*
	 * Returns the data model of the enclosing view panel, if it is tabular.
	 */
    private TabularDataModel getSortableDataModel(){
    	// Callers read a null result as "no sorting information": no generated sort handler and no
    	// sort image.
    	UIViewPanel viewPanel = getViewPanel();
    	if(null!=viewPanel){
    		DataModel dataModel = viewPanel.getDataModel();
    		if( null!=dataModel && (Object) dataModel instanceof TabularDataModel){
    			return (TabularDataModel) (Object) dataModel;
    		}else{
    			return null;
    		}

    	}else{
    		return null;
    	}
    }
	
	/**
	 * Walks up from the parent and returns the nearest UIViewPanel ancestor, or null once the root
	 * is passed.
	 */
	private UIViewPanel getViewPanel(){
    	UIComponent uiComp = getParent();
    	while(null!=uiComp){
    		if(uiComp instanceof UIViewPanel ){
    			return (UIViewPanel) uiComp;
    		}else{
    			uiComp = uiComp.getParent();
    		}
    	}
    	
    	return null;
    }
	
	private UIComponent initImage() {
	    XspGraphicImage img = new UIViewColumnHeaderImage();
	    img.setId("__internal_header_graphic_image");
	    
	    return img;
	}
	
	private UIComponent initCheckbox() {
	    UIViewColumnHeaderCheckbox checkBox = new UIViewColumnHeaderCheckbox();
	    
	    return checkBox;
	}	
	
    private String getColumnName(){
    	XspViewColumn col = (XspViewColumn)getParent();
    	return col.getColumnName();
    }
    
    private UIComponent initSortIcon() {
        XspGraphicImage img = new UIViewColumnHeaderSort();
        img.setId("__internal_header_sort_icon");
        
        return img;
    }
    
	/**
	 * Picks the sort image from the column's resort type and, when this column is the model's
	 * current resort column (names compared ignoring case), from its resort state. Returns null
	 * without a tabular model or for types other than 1, 2 and 3. When another column is the
	 * resort column it also calls resetResortState for this one, so rendering changes model state.
	 */
	public String getSortIcon(){			
    	String img = null;    	
    	TabularDataModel dm = getSortableDataModel();    	
    	if ( dm != null ){
    		String columnName = getColumnName();
    		int resortType = dm.getResortType(columnName);
    		
        	if ( resortType == 3 ){   //Both asc & desc
	    		if( !StringUtil.equalsIgnoreCase(columnName, dm.getResortColumn()) ) {
	    			img = IMAGE_SORT_BOTH;
	    			dm.resetResortState(columnName);
	    		}else{
	        		// State 1 selects the ascending arrow and state 2 the descending one; any
	        		// other state shows the neutral image.
	        		int resortCol = dm.getResortState(columnName);  
	        		if( resortCol == 1 ){
	        			img = IMAGE_SORT_BOTH_ASCENDING;
	        		} else if( resortCol == 2 ){
	        			img = IMAGE_SORT_BOTH_DESCENDING;
	        		}else{
	        			img = IMAGE_SORT_BOTH;
	        		}
	    		}
        	}else if ( resortType == 1 ){   		 	
        		// Sorted
        		img = IMAGE_SORTED_ASCENDING;
	    		// Example: type 1, model resort column "Name", this column "name", state 2: names
	    		// match ignoring case and the state is not 1, so IMAGE_RESORTED_ASCENDING is used.
	    		// With resort column "Date" the image stays IMAGE_SORTED_ASCENDING and the state
	    		// is reset.
	    		if( !StringUtil.equalsIgnoreCase(columnName, dm.getResortColumn()) ) {		    			
	    			dm.resetResortState(columnName);
	    		}else{		        		
	        		int resortCol = dm.getResortState(columnName);  	        			        	
	        		if( resortCol != 1 ) { 
	        			img = IMAGE_RESORTED_ASCENDING;
	        		}
	    		}		        	     		
        	}else if ( resortType == 2 ){            	
        		// Sorted
        		img = IMAGE_SORTED_DESCENDING;
	    		if( !StringUtil.equalsIgnoreCase(columnName, dm.getResortColumn()) ) {		    			
	    			dm.resetResortState(columnName);
	    		}else{	        		
	        		int resortCol = dm.getResortState(columnName);
	        		
					if (resortCol != 2) {
						img = IMAGE_RESORTED_DESCENDING;
					}
	    		}	        	       		
        	}        	
    	}

    	return img;
    }    

    /**
     * Unlike getSortIcon, this neither checks whether this column is the resort column nor resets
     * state. Type 3 gives the Toggle text. Types 1 and 2 give the Descending text for state 1 and
     * the Ascending text for state 2. Every other case, including a missing model, falls back to
     * NotSorted.
     */
    public String getSortIconAltText(){
    	String altText = null;
    	
    	TabularDataModel dm = getSortableDataModel();    	
    	if ( dm != null ){
    		String columnName = getColumnName();
    		int resortType = dm.getResortType(columnName);    		
    		
        	if ( resortType == 3 ){   //Both asc & desc    		              	
    			altText = ResourceHandler.getString("UIViewColumnHeader.Toggle");
        	}else if ( resortType == 1 || 
        			resortType == 2 ){ //Either asc or desc
            	int resortCol = dm.getResortState(columnName);  	
            	if( resortCol == 1 ){
        			altText = ResourceHandler.getString("UIViewColumnHeader.Descending");
            	}else if( resortCol == 2 ){
        			altText = ResourceHandler.getString("UIViewColumnHeader.Ascending");
            	}
        	}  	
    	}
    	
    	if (altText == null){
			altText = ResourceHandler.getString("UIViewColumnHeader.NotSorted"); //the column is not sorted
    	}
    	
    	return altText;
    }
    
    // === Getters/Setters ===
    public String getContentType(){
		if (null != this.contentType) {
			return contentType;
		}
		ValueBinding _vb = getValueBinding("contentType");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
    }
    
    public String getHtmlFilter(){
		if (null != this.htmlFilter) {
			return htmlFilter;
		}
		ValueBinding _vb = getValueBinding("htmlFilter");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}    	
    }
    
	/**
	 * Returns false whenever the enclosing panel is an XspViewPanel whose showColumnHeader is
	 * false, without consulting this component's own rendered setting; otherwise defers to
	 * super.isRendered().
	 */
	@Override
	public boolean isRendered(){
		boolean showColumnHeader = true; //Draw/show column header by default
		UIComponent viewPanel = getViewPanel();
		if ( viewPanel != null && viewPanel instanceof XspViewPanel ){
			showColumnHeader = ((XspViewPanel)viewPanel).isShowColumnHeader();
		}
		
		return (showColumnHeader==false) ? showColumnHeader : super.isRendered();
	}    
	
    public String getIconAlt() {
		if (null != this.iconAlt) {
			return iconAlt;
		}
		ValueBinding _vb = getValueBinding("iconAlt");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public String getIconSrc() {
		if (null != this.iconSrc) {
			return iconSrc;
		}
		ValueBinding _vb = getValueBinding("iconSrc");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public String getStyle() {
		if (null != this.style) {
			return style;
		}
		ValueBinding _vb = getValueBinding("style");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public String getStyleClass() {
		if (null != this.styleClass) {
			return styleClass;
		}
		ValueBinding _vb = getValueBinding("styleClass");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	/**
	 * An explicit setter call wins even when it set false. A binding that yields null counts as
	 * false. With neither, the field's default false is returned.
	 */
	public boolean isShowCheckbox() {
		if (this.showCheckbox_set) {
			return showCheckbox;
		}
		ValueBinding _vb = getValueBinding("showCheckbox");
		if (_vb != null) {
			Object o = _vb.getValue(getFacesContext());
			if (null == o) {
				return false;
			}
			return (Boolean)o;
		}
		return showCheckbox;
	}

	/**
	 * Same precedence as isShowCheckbox; a non-null bound value is cast to Boolean.
	 */
	public boolean isSortable() {
		if (this.sortable_set) {
			return sortable;
		}
		ValueBinding _vb = getValueBinding("sortable");
		if (_vb != null) {
			Object o = _vb.getValue(getFacesContext());
			if (null == o) {
				return false;
			}
			return (Boolean)o;
		}
		return sortable;
	}

	/**
	 * Reads the slots in exactly the order saveState writes them, with slot 0 going to the
	 * superclass. Changing the order in one method but not the other puts values into the wrong
	 * fields or fails on a cast.
	 */
	public void restoreState(FacesContext context, Object state) {
		Object values[] = (Object[])state;
		super.restoreState(context, values[0]);
		showCheckbox = (Boolean)values[1];
		showCheckbox_set = (Boolean)values[2];
		iconAlt = (String)values[3];
		iconSrc = (String)values[4];
		sortable = (Boolean)values[5];
		sortable_set = (Boolean)values[6];
		style = (String)values[7];
		styleClass = (String)values[8];
		value = values[9];
		contentType = (String)values[10];
		htmlFilter = (String)values[11];

	}

	/**
	 * Slots: 0 superclass state, 1-2 showCheckbox and its flag, 3-4 icon alt and source, 5-6
	 * sortable and its flag, 7-8 style and style class, 9 value, 10 contentType, 11 htmlFilter.
	 */
	public Object saveState(FacesContext context) {
		Object values[] = new Object[12];
		values[0] = super.saveState(context);
		values[1] = (showCheckbox) ? Boolean.TRUE : Boolean.FALSE;
		values[2] = (showCheckbox_set) ? Boolean.TRUE : Boolean.FALSE;
		values[3] = iconAlt;
		values[4] = iconSrc;
		values[5] = (sortable) ? Boolean.TRUE : Boolean.FALSE;
		values[6] = (sortable_set) ? Boolean.TRUE : Boolean.FALSE;
		values[7] = style;
		values[8] = styleClass;
		values[9] = value;
		values[10] = contentType;
		values[11] = htmlFilter;
		return ((Object) (values));
	}
	
    public void setContentType(String contentType){
    	this.contentType = contentType;
    }
    
    public void setHtmlFilter(String htmlFilter){
    	this.htmlFilter = htmlFilter;
    }
    
	public void setShowCheckbox(boolean showCheckbox) {
		this.showCheckbox = showCheckbox;
		showCheckbox_set = true;
	}

	/**
	 * Only "true" in any letter case, e.g. "TRUE", turns sorting on; "yes", "" or null give false.
	 * Either way the flag is marked set, so a sortable value binding is no longer read.
	 */
	public void setSortable(String str){
		if(StringUtil.isNotEmpty(str) && str.equalsIgnoreCase("true")){
			setSortable(true);
		}else
			setSortable(false);
	}
	
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
		sortable_set = true;
	}

	public void setIconAlt(String iconAlt) {
		this.iconAlt = iconAlt;
	}

	public void setIconSrc(String iconSrc) {
		this.iconSrc = iconSrc;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	/**
	 * Same precedence as the string getters, but the bound object is returned without a cast.
	 */
	public Object getValue() {
		if (null != this.value) {
			return value;
		}
		ValueBinding _vb = getValueBinding("value");
		if (null != _vb) {
			return _vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
