package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.xp.XspPager;
import com.ibm.xsp.component.xp.XspPagerControl;
import com.ibm.xsp.event.PagerEvent;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;
import javax.faces.model.DataModel;

/**
 * Pager component bound to a FacesDataIterator, found through the "for" attribute or the nearest
 * iterating ancestor. Page moves change the iterator's 'first' row, and the layout string rebuilds
 * the child pager controls.
 */
public class UIPager extends UIPanel implements ThemeControl, FacesComponent, FacesAttrsObject {

    // Number of page buttons used when the pager doesn't define one
    public static final int DEFAULT_PAGE_COUNT = 8;

    /**
     * Snapshot of the paging position taken when it is built. Getters return the values corrected
     * here, such as 'first' clamped to rowCount, not the raw iterator values.
     */
    public static class PagerState {
        
        private FacesDataIterator dataIterator;
        private DataModel dataModel;
        private int first;
        private int rows;
        private int rowCount;
        private int pageCount;
        private boolean hasMoreRows;
        private int currentPage;
        private int lastPage;
        
        private PagerState( UIPager pager, FacesDataIterator dataIterator ) {
            this.dataIterator = dataIterator;
            this.dataModel = dataIterator.getDataModel();
            this.first = dataIterator.getFirst();
            this.rows = dataIterator.getRows();
            this.rowCount = dataModel.getRowCount();
            this.hasMoreRows = false;
            
            // 'first' can end up greater than the number of rows, so it is
            // corrected at this point.
            if( first > rowCount ) {
                first = rowCount;
                // The correction is written back to the iterator so that rendering and later
                // navigation start from the same row.
                dataIterator.setFirst(rowCount);
            }
            
            // Grab the count of page buttons
            pageCount = ((XspPager)pager).getPageCount();
            // Zero or a negative count falls back to the default, so pageCount is always positive
            // after this point.
            if( pageCount <= 0 ) {
                pageCount = DEFAULT_PAGE_COUNT;
            }
            
            if( rows > 0 ) {
                // Rounds up when 'first' is not on a page boundary. With rows=10, first=25 gives
                // currentPage 3, while first=20 gives 2.
                currentPage = first / rows;
                if( rows*currentPage != first ) {
                    currentPage++;
                }

                // Try to fix the rowCount if this is a tabular data model
                if( dataModel instanceof TabularDataModel ) {
                    TabularDataModel tdm = (TabularDataModel)dataModel;
                    if( tdm.canHaveMoreRows() ) {
    
                        int last;
                        // pageCount is always positive here, so the else branch is never taken.
                        if( pageCount > 0 ) {
                            // We compute the last row to load so we can determine 
                            // if there is another page after the last one
                            int pgCount = Math.max( pageCount/2, pageCount-currentPage );
                            last = (currentPage+pgCount)*rows;
                        } else {
                            // post an extra row to know that we have more rows
                            last = first + rows + 1;
                        }
                        
                        // If the last is after the last row of the model
                        if(last > rowCount) {
                            // Fetch the actual rows
                            int count = tdm.hasMoreRows(last);
                            // rowCount is replaced by the count the model reports for 'last', so
                            // lastPage below is derived from it.
                            rowCount = count; // We now know exactly how many rows
                        }
                        
                        // The pager will know if there is an extra page
                        if(rowCount >= last) {
                            // When the model reached 'last', there may be rows beyond the known
                            // count, so the pager can show that another page exists.
                            hasMoreRows = true;
                        }
                    }
                }
                // Ceiling division. With rowCount=25 and rows=10, lastPage is 3. With rowCount=0
                // it is 0.
                lastPage = (rowCount / rows) + (rowCount%rows>0 ? 1 : 0);
            } else {
                // With rows of zero or less there is no paging, so both page numbers are 0.
                // Keeping this branch avoids a division by zero.
                currentPage = 0;
                lastPage = 0;
            }
        }

        public FacesDataIterator getDataIterator() {
            return this.dataIterator;
        }

        public DataModel getDataModel() {
            return this.dataModel;
        }

        public int getFirst() {
            return this.first;
        }
        public int getRows() {
            return this.rows;
        }
        public int getCurrentPage() {
            return this.currentPage;
        }
        public int getLastPage() {
            return this.lastPage;
        }
        public int getRowCount() {
            return this.rowCount;
        }

        public int getPageCount() {
            return pageCount;
        }

        public boolean hasMoreRows() {
            return hasMoreRows;
        }
    }

    /**
     * Transient cache of the resolved iterator. Once found it is reused until the component is
     * rebuilt.
     */
    private transient FacesDataIterator dataIterator;
    private String layout;
    private List<Attr> _attrs;
    private boolean initAfterContents;
    
    
    
    public UIPager() {
        this.initAfterContents = false;
    }

    public String getLayout() {
        if (null != this.layout) {
            return this.layout;
        }
        ValueBinding _vb = getValueBinding("layout"); //$NON-NLS-1$
        if (_vb != null) {
            return (String) _vb.getValue(getFacesContext());
        }
        return null;
    }
    public void setLayout(String layout) {
        this.layout = layout;
        updateLayout( layout ); 
    }
    

    //
    // Attributes
    //
    public List<Attr> getAttrs() {
        return _attrs;
    }
    public void addAttr(Attr attr) {
        if (_attrs == null) {
            _attrs = new ArrayList<Attr>();
        }
        _attrs.add(attr);
    }
    public void setAttrs(List<Attr> attrs) {
        _attrs = attrs;
    }

    // Hook the value bindings for second phase init
    public void setValueBinding(String name, ValueBinding binding) {
        // A "layout" binding is evaluated right away so the child controls can be rebuilt.
        // updateLayout ignores this until initAfterContents has run.
        if( StringUtil.equals("layout", name) ) {
            if( binding!=null ) {
                updateLayout( (String)binding.getValue(getFacesContext()) );
            }
        }
        super.setValueBinding(name, binding);
    }
    

    //
    // Lifecycle
    //
    public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
        // The default pager does not need further initialisation
        builder.buildAll(context,this,true); 
    }        
    /**
     * Child controls are only rebuilt after this point, so a layout set or bound during building
     * takes effect here.
     */
    public void initAfterContents( FacesContext context ) throws FacesException {
        // Update the layout in case there was a binding that wasn't available on setup
        this.initAfterContents = true;
        updateLayout(getLayout());
    }
    public void initBeforeContents( FacesContext context ) throws FacesException {
        // The default pager does not need pre initialisation
    }

    
    //
    // Component stuff
    //
    
    
    public String getFamily() {
        return "com.ibm.xsp.Pager"; //$NON-NLS-1$
    }
    
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIPager"; //$NON-NLS-1$
    public static final String COMPONENT_FAMILY = "com.ibm.xsp.Pager"; //$NON-NLS-1$
    
    

    public String getStyleKitFamily() {
        return "Pager"; //$NON-NLS-1$
    }
    
    public boolean isPartialExecute() {
        return false;
    }
    
    /**
     * Decode the pager itself only; the children are not processed.
     */
    public void processDecodes(FacesContext context) {
        if( context==null ) {
            throw new NullPointerException();
        }
        if(!isRendered()) {
            return;
        }
        
        // Only the pager is decoded. Children do not take part in the decode phase through this
        // method.
        decode(context);                
    }

    public void queueEvent(FacesEvent e) {
        // Pager events are delayed to INVOKE_APPLICATION because isPartialExecute is always false
        // here.
        if(e instanceof PagerEvent ) {
            if(isPartialExecute()) {
                e.setPhaseId(PhaseId.APPLY_REQUEST_VALUES);
            } else {
                e.setPhaseId(PhaseId.INVOKE_APPLICATION);
            }
        }
        super.queueEvent(e);
    }


    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if(event instanceof PagerEvent) {
            PagerEvent pe = (PagerEvent)event;
            // Action codes: 1 first, 2 previous, 3 next, 4 last, 5 a specific page taken from the
            // event. Any other value only skips to render.
            switch(pe.getAction()) {
                case 1: gotoFirst(); break;
                case 2: gotoPrevious(); break;
                case 3: gotoNext(); break;
                case 4: gotoLast(); break;
                case 5: gotoPage( pe.getPage() ); break;
            }

            // When this happens, we also need to fast forward to the renderer response
            FacesContext context = getFacesContext();
            // Skips the remaining phases after the page change and goes straight to rendering the
            // response.
            context.renderResponse();
        }
    }
    

    public void restoreState(FacesContext context, Object state) {
        // Slot order must match saveState: super state, then layout, then attrs.
        Object values[] = (Object[]) state;
        super.restoreState(context, values[0]);
        layout = (String)values[1];
        _attrs = StateHolderUtil.restoreList(context,this,values[2]);
    }
    public Object saveState(FacesContext context) {
        Object values[] = new Object[3];
        values[0] = super.saveState(context);
        values[1] = layout;
        values[2] = StateHolderUtil.saveList(context,_attrs);
        return values;
    }
    
    
    
    
    
    //
    // Keeps 'first' within the range of the available rows
    private int boundFirst(PagerState st, int first) {
        // Past the end: move to the start of the last page
        if(first >= st.getRowCount()) {
            int remainder = st.getRowCount()%st.getRows();
            first = st.getRowCount() - (remainder>0 ? remainder : st.getRows());
        }
        if(first < 0) {
            first = 0;
        }
        return first;
    }
    /**
     * Asks a tabular model for up to maxCount rows when it can grow. Otherwise returns the model's
     * own count, or -1 when there is no model.
     */
    public int getRowCount(PagerState st,int maxCount) {
        // Try to fix the rowCount if this is a tabular data model
        DataModel dataModel = st.getDataModel();
        if(null != dataModel) {
            if(dataModel instanceof TabularDataModel) {
                TabularDataModel tdm = (TabularDataModel)dataModel;
                if(tdm.canHaveMoreRows()) {
                    return tdm.hasMoreRows(maxCount);
                }
            }
            return dataModel.getRowCount();
        }
        return -1;
    }

    public void gotoFirst() {
        // createPagerState returns null when no iterator is found, so every goto method fails on a
        // pager without data.
        PagerState st = createPagerState();
        int first = 0;
        st.getDataIterator().setFirst(boundFirst(st,first));
    }
    public void gotoPrevious() {
        PagerState st = createPagerState();
        // currentPage rounds up, so from a row in the middle of a page this moves back to the
        // start of that page rather than the one before it.
        int first = (st.getCurrentPage()-1) * st.getRows();
        st.getDataIterator().setFirst(boundFirst(st,first));
    }
    public void gotoNext() {
        PagerState st = createPagerState();
        int first = (st.getCurrentPage()+1) * st.getRows();
        st.getDataIterator().setFirst(boundFirst(st,first));
    }
    public void gotoLast() {
        PagerState st = createPagerState();
        // Integer.MAX_VALUE makes a growable model report its full count before the last page is
        // chosen.
        int rowCount = getRowCount(st,Integer.MAX_VALUE);
        int remainder = rowCount%st.getRows();
        // Same arithmetic as boundFirst, bounded below by zero so zero rows gives a 'first' of 0.
        int lastRow = rowCount-(remainder>0 ? remainder : st.getRows());
        st.getDataIterator().setFirst(Math.max(0,lastRow));
    }
    public void gotoPage( int page ) {
        PagerState st = createPagerState();
        // Pages are counted from zero. Page 2 with rows=10 starts at row 20.
        int first = ((page) * st.getRows());
        st.getDataIterator().setFirst(boundFirst(st,first));
    }
    
    

    /**
     * Returns the nearest common ancestor of this pager and its "for" target, moved up to the
     * first component with a user-defined ID or a form. Returns null when there is no target or no
     * common ancestor.
     */
    public UIComponent findSharedDataPagerParent() {

        // Abort if no "for" attribute
        String dataId = (String) getAttributes().get("for"); //$NON-NLS-1$
        if(dataId != null) {
            // Check if the data component exists
            UIComponent data = findComponent(dataId);
            if(data instanceof FacesDataIterator) {
                // Let's try to find a common parent of the data and this pager 
                for(UIComponent dataParent = data; dataParent!=null; dataParent = dataParent.getParent()) {
                    for(UIComponent pagerParent = getParent(); pagerParent!=null; pagerParent = pagerParent.getParent()) {
                        if(pagerParent == dataParent) {
                            // Now that we have found a shared parent, we need to navigate back up to find a user-defined ID or a form
                            for( ; dataParent!=null; dataParent=dataParent.getParent() ) {
                                // Stop at a user-defined ID
                                if( HtmlUtil.isUserId(dataParent.getId()) ) {
                                    break;
                                }
                                // Or if we match a form
                                if( dataParent instanceof UIForm ) {
                                    break;
                                }
                            }
                            return dataParent;
                        }
                    }
                }
            }
        }
        return null;
    }

    

    
    public PagerState createPagerState() {
        FacesDataIterator it = findDataIterator();
        if( it!=null ) {
            PagerState st = new PagerState(this,it);
            return st;
        }
        return null;
    }
    /**
     * Find the data iterator that is bound to this command.
     * @return the data component.
     */
    private FacesDataIterator findDataIterator() {
        // The cached result is returned even if "for" has since changed.
        if(dataIterator != null) {
            return dataIterator;
        }
        // Abort if no "for" attribute
        String dataId = (String) getAttributes().get("for"); //$NON-NLS-1$
        if(dataId != null) {
            // Check if the data component exists
            UIComponent data = findComponent(dataId);
            // If not found, search from the IDs based on a naming container
            if(null==data) {
                // Falls back to a naming-container-aware lookup when the relative findComponent
                // fails.
                data = FacesUtil.getComponentFor(this,dataId);
            }
            if(data instanceof FacesDataIterator) {
                dataIterator = (FacesDataIterator) data;
                return dataIterator;
            }
            // An unresolved "for" does not fall back to the parent search, and a failed lookup is
            // not cached.
            return null;
        }
        dataIterator = findDataParent(getParent());
        return dataIterator;
    }
    private FacesDataIterator findDataParent(UIComponent component) {
        while (null!=component && !(component instanceof FacesDataIterator)) {
            component = component.getParent();
        }
        return (FacesDataIterator) component;
    }
    
    
    // Clean-up the child pager controls and create new ones if required
    private void updateLayout( String layout ) {
        // Ignores calls made before initAfterContents, and ignores an empty layout so existing
        // controls are kept.
        if( this.initAfterContents && StringUtil.isNotEmpty(layout) ) {
            removeChildPagerControls();
            createChildPagerControls( layout );
        }
    }
    private void createChildPagerControls( String layout ) {
        List<UIComponent> children = TypedUtil.getChildren(this);
        // Each space-separated token becomes one control, in order. For example, "first previous
        // group next" adds four children.
        String[] types = StringUtil.splitString(layout, ' ' );
        for( int i=0; i<types.length; i++ ) {
            XspPagerControl newChild = new XspPagerControl();
            newChild.setType(types[i]);
            children.add(newChild);
        }
    }
    private void removeChildPagerControls() {
        List children = this.getChildren();
        for( Iterator i=children.iterator(); i.hasNext(); ) {
            UIComponent component = (UIComponent)i.next();
            if( component instanceof XspPagerControl ) {
                // Only XspPagerControl children are removed. Other children keep their positions.
                i.remove();
            }
        }
    }
}
