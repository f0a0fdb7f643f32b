/*
 * Renders a data iterator by letting a panel renderer from the render kit write the wrapper
 * markup, with the header facet just inside the opening and the footer facet just before the
 * closing. Between them, encodeChildren renders the component's children once per row, starting at
 * getFirst and covering at most getRows rows. The JSF cycle calls encodeBegin, then
 * encodeChildren, then encodeEnd.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.component.UIDataIterator;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

public class IteratorRenderer extends Renderer implements IteratorAjaxRenderer {
    
    
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        if( component.isRendered() &&
            component instanceof UIDataIterator ) {
    		// The row window comes from the component itself, while encodeRows also accepts any
    		// window from other callers.
    		UIDataIterator iterator = (UIDataIterator)component;
        	int first = iterator.getFirst();
        	int count = iterator.getRows();
        	encodeRows(context, iterator, first, count);
        }
    }
    
    
    public void encodeRows(FacesContext context, UIDataIterator iterator, int first, int rows) throws IOException {
		try {
			// Render the children
			for( int i=0; i<rows; i++ ) {
				// Moving the row index repositions the iterator's current row data before the
				// children are rendered for that row.
				iterator.setRowIndex(first+i);
				// Rendering stops at the first unavailable row, so a window running past the data
				// renders only the rows that exist.
				if( !iterator.isRowAvailable() )
					return;
				FacesUtil.renderChildren(context, iterator);
			}
		} finally {
			// The row index is reset to -1 even when rendering throws.
			iterator.setRowIndex(-1);
		}
    }
    
    private Renderer getDelegate(FacesContext context) {
    	// Looks up the renderer for family "com.ibm.xsp.Repeat" and renderer type
    	// "javax.faces.Panel" on each call, so whichever renderer the kit registers there writes
    	// the wrapper.
    	Renderer delegate = context.getRenderKit().getRenderer("com.ibm.xsp.Repeat", "javax.faces.Panel");
    	return delegate;
    }
    
    public void encodeBegin( FacesContext context, UIComponent component ) throws IOException {
    	// TODO inspect this computed behavior
    	boolean removeRepeat = (component instanceof UIDataIterator)? ((UIDataIterator)component).isRemoveRepeat(): false;
    	// With removeRepeat true no wrapper is written and only the header is output here; a
    	// component that is not a UIDataIterator always gets the wrapper.
    	if(!removeRepeat) {
    		getDelegate(context).encodeBegin(context, component);
    	}
    	// The size check skips the facet lookup for components that have no facets.
    	if( component.getFacets().size()>0 ) {
        	UIComponent header = component.getFacet("header");  // TODO Add to UIDataIterator...
        	if(null != header) {
        		FacesUtil.renderComponent(context, header);
        	}
    	}
    }
    
    /**
     * The footer is written before the delegate's closing markup, mirroring encodeBegin so both
     * facets sit inside the wrapper.
     */
    public void encodeEnd( FacesContext context, UIComponent component ) throws IOException {
    	if( component.getFacets().size()>0 ) {
        	UIComponent footer = component.getFacet("footer");  // TODO Add to UIDataIterator...
        	if(null != footer) {
        		FacesUtil.renderComponent(context, footer);
        	}
    	}
    	// TODO inspect this computed behavior
    	boolean removeRepeat = (component instanceof UIDataIterator)? ((UIDataIterator)component).isRemoveRepeat(): false;
    	if(!removeRepeat) {
    		getDelegate(context).encodeEnd(context,component);
    	}
    }
    
}
