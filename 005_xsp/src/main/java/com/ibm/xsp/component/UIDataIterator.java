package com.ibm.xsp.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIColumn;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.PhaseId;

/**
 * Repeat control: renders its children once per row; removeRepeat drops the repeat markup
 * around the rows.
 */
public class UIDataIterator extends UIDataEx {

	public static final String RENDERER_TYPE = "com.ibm.xsp.Repeat"; //$NON-NLS-1$

	private Boolean removeRepeat;
	/** The states of the children's inputs by their client ids in each row. */
	private final Map<String, Object[]> rowStates = new HashMap<String, Object[]>();

	public UIDataIterator() {
		setRendererType(RENDERER_TYPE);
	}

	/** The rows are rendered by the renderer (IteratorRenderer.encodeChildren). */
	@Override
	public boolean getRendersChildren() {
		// True, so the children are not encoded one by one outside the rows.
		return true;
	}

	/**
	 * UIData makes the client ids and the input states of its columns' descendants follow the row
	 * and takes only those through the phases; the children of a repeat stand directly under it.
	 */
	@Override
	public void setRowIndex(int rowIndex) {
		// The inputs' states are saved under their current row ids before the row changes, and the
		// new row's states are loaded after it.
		rowStates(this, true);
		super.setRowIndex(rowIndex);
		rowStates(this, false);
	}
	private void rowStates(UIComponent component, boolean save) {
		for(Iterator<?> it=component.getFacetsAndChildren(); it.hasNext(); ) {
			UIComponent c = (UIComponent)it.next();
			if(!save) {
				// Setting the same id drops the cached client id, so the next getClientId carries
				// the new row index.
				c.setId(c.getId());
			}
			if(c instanceof EditableValueHolder) {
				EditableValueHolder input = (EditableValueHolder)c;
				// The key includes the row index, e.g. "repeat:2:name" for row 2.
				String id = c.getClientId(getFacesContext());
				if(save) {
					rowStates.put(id, new Object[] { input.getLocalValue(), input.getSubmittedValue(), input.isValid(), input.isLocalValueSet() });
				} else {
					// A row not seen before starts with no values, valid, and no local value set.
					Object[] s = rowStates.containsKey(id) ? rowStates.get(id) : new Object[] { null, null, true, false };
					input.setValue(s[0]);
					input.setSubmittedValue(s[1]);
					input.setValid((Boolean)s[2]);
					input.setLocalValueSet((Boolean)s[3]);
				}
			}
			// Descendants at any depth follow the row, not only direct children.
			rowStates(c, save);
		}
	}

	@Override
	public void processDecodes(FacesContext context) {
		// States saved during an earlier request are dropped before the new post is decoded.
		rowStates.clear();
		super.processDecodes(context);
		// UIData handles the columns and facets; the rows then take the other children through the
		// same phase.
		processRows(context, PhaseId.APPLY_REQUEST_VALUES);
	}
	@Override
	public void processValidators(FacesContext context) {
		super.processValidators(context);
		processRows(context, PhaseId.PROCESS_VALIDATIONS);
	}
	@Override
	public void processUpdates(FacesContext context) {
		super.processUpdates(context);
		processRows(context, PhaseId.UPDATE_MODEL_VALUES);
	}
	/** The rows as IteratorRenderer renders them, each with all the children but columns. */
	private void processRows(FacesContext context, PhaseId phase) {
		if(!isRendered()) {
			return;
		}
		try {
			// Example: first 10 and rows 30 visit indexes 10 to 39, stopping at the first missing
			// row; rows 0 visits none.
			for(int i=0; i<getRows(); i++) {
				setRowIndex(getFirst()+i);
				if(!isRowAvailable()) {
					return;
				}
				for(Iterator<?> it=getChildren().iterator(); it.hasNext(); ) {
					UIComponent c = (UIComponent)it.next();
					// Columns were already processed by UIData.
					if(c instanceof UIColumn) {
						continue;
					}
					if(phase==PhaseId.APPLY_REQUEST_VALUES) {
						c.processDecodes(context);
					} else if(phase==PhaseId.PROCESS_VALIDATIONS) {
						c.processValidators(context);
					} else {
						c.processUpdates(context);
					}
				}
			}
		} finally {
			// Leaves no row current, even after an exception, so the children's states are outside
			// any row.
			setRowIndex(-1);
		}
	}

	public boolean isRemoveRepeat() {
		// A local value wins over the binding; an unset or null binding gives false.
		if(removeRepeat!=null) return removeRepeat.booleanValue();
		ValueBinding vb = getValueBinding("removeRepeat"); //$NON-NLS-1$
		Boolean b = vb!=null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return b!=null && b.booleanValue();
	}
	public void setRemoveRepeat(boolean removeRepeat) {
		this.removeRepeat = Boolean.valueOf(removeRepeat);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The order here must match restoreState: super state, then removeRepeat.
		return new Object[] { super.saveState(context), removeRepeat };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		removeRepeat = (Boolean)values[1];
	}
}
