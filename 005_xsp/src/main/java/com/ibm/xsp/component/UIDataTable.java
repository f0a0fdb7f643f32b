package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

/**
 * Table component which supports extended complex attributes.
 *  
 */
public class UIDataTable extends UIDataEx implements FacesAttrsObject, FacesRowAttrsComponent {
	
	private List<Attr> _attrs;
	private List<Attr> _rowAttrs;

	/** XSP component type **/
	public static String COMPONENT_TYPE = "com.ibm.xsp.UIDataTable";
	
	/** Default renderer type **/
	public static String RENDERER_TYPE = "com.ibm.xsp.TableEx";

	/**
	 * Default constructor. Creates a table with a default "com.ibm.xsp.TableEx" renderer
	 */
	public UIDataTable() {
	    super();
	    // The renderer is set in the constructor so every new table uses the TableEx renderer
	    // unless it is changed later.
	    setRendererType(RENDERER_TYPE);
	}
	
	/**
	 * Get the list of HTML attributes for the table
	 * 
	 * @return the list of attr elements
	 */
	public List<Attr> getAttrs() {
		return _attrs;
	}
	

	/**
	 * Add a HTML attribute (complex) to the table
	 * 
	 * @param attr
	 */
	public void addAttr(Attr attr) {
		if(_attrs == null) {
			_attrs = new ArrayList<Attr>();
		}
		_attrs.add(attr);
	}
	

	/**
	 * Set the list of HTML attributes for the table
	 * 
	 * @param attrs
	 */
	public void setAttrs(List<Attr> attrs) {
		_attrs = attrs;
	}
	
	
	/**
	 * Get the list of HTML attributes for each row
	 * 
	 * @return the list of attr elements
	 */
	public List<Attr> getRowAttrs() {
		return _rowAttrs;
	}
	

	/**
	 * Add a HTML attribute (complex) to the row
	 * 
	 * @param rowAttr
	 */
	public void addRowAttr(Attr rowAttr) {
		if(_rowAttrs == null) {
			_rowAttrs = new ArrayList<Attr>();
		}
		_rowAttrs.add(rowAttr);
	}
	

	/**
	 * Set the list of HTML attributes for the row
	 * 
	 * @param rowAttrs
	 */
	public void setRowAttrs(List<Attr> rowAttrs) {
		_rowAttrs = rowAttrs;
	}
	

	@Override
	public void restoreState(FacesContext context, Object state) {
		// Reads the three slots in the order written by saveState: super state, table attrs, then
		// row attrs.
		Object[] values = (Object[])state;
	    super.restoreState(context, values[0]);
	    _attrs = StateHolderUtil.<Attr>restoreList(context, this, values[1]);
	    _rowAttrs = StateHolderUtil.<Attr>restoreList(context, this, values[2]);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The index layout must stay aligned with restoreState above.
		Object[] values = new Object[3];
		values[0] = super.saveState(context);
	    values[1] = StateHolderUtil.saveList(context, _attrs);
	    values[2] = StateHolderUtil.saveList(context, _rowAttrs);
	    return ((Object) (values));
	}

	
	
	
}
