package com.ibm.xsp.component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.ContextCallback;
import javax.faces.component.NamingContainer;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.model.DataModel;

import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.event.ToggleRowEvent;
import com.ibm.xsp.model.AbstractViewDataSource;
import com.ibm.xsp.model.DataSource;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.util.StateHolderUtil;

/**
 * Data component over a DataModel (rows, first and var handled by UIData), with the partial
 * refresh settings of its pagers and the data source it may hold.
 */
public class UIDataEx extends UIData implements FacesDataIterator, FacesRefreshableComponent {

	private String refreshId;
	private Boolean partialRefresh;
	private Boolean partialExecute;
	private DataSource data;
	/**
	 * Set by setRows only, so an explicit rows of 0 is kept and does not fall back to
	 * DEFAULT_ROWS.
	 */
	private boolean rowsSet;

	/** The rows of a page when the page sets none: the renderers and pagers page by a count. */
	private static final int DEFAULT_ROWS = 30;

	/**
	 * UIData does not expose its data model publicly, so the method is looked up once and made
	 * accessible.
	 */
	private static final Method DATA_MODEL;
	static {
		try {
			DATA_MODEL = UIData.class.getDeclaredMethod("getDataModel"); //$NON-NLS-1$
			DATA_MODEL.setAccessible(true);
		} catch(NoSuchMethodException e) {
			// A missing method fails the loading of this class rather than each later call.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The value as UIData pages it, else the component's own data source: a value that is no data
	 * model is turned into one by the application's data model factories (a view data source gives
	 * the rows of its view; the view of a source of the page, bound by its var, is paged as that
	 * source). A tabular model is told which control pages it.
	 */
	@Override
	public Object getValue() {
		Object value = super.getValue();
		if(value==null) {
			value = data;
		} else if(!(value instanceof DataModel) && getFacesContext().getViewRoot() instanceof UIViewRootEx) {
			List<DataSource> l = ((UIViewRootEx)getFacesContext().getViewRoot()).getData();
			for(int i=0; l!=null && i<l.size(); i++) {
				// There is no break, so when several sources hold the view, the last one wins.
				if(l.get(i) instanceof AbstractViewDataSource && ((AbstractViewDataSource)l.get(i)).isView(value)) {
					value = l.get(i);
				}
			}
		}
		// A null or DataModel value skips the factories and is returned unchanged.
		ApplicationEx app = value==null || value instanceof DataModel ? null : ApplicationEx.getInstance();
		Object model = app!=null ? app.createDataModel(getModelValue(value)) : value;
		// A data control that is already set is kept, so only a model without one is tied to this
		// component.
		if(model instanceof TabularDataModel && ((TabularDataModel)model).getDataControl()==null) {
			((TabularDataModel)model).setDataControl(this);
		}
		return model;
	}

	/** The value handed to the data model factories. */
	protected Object getModelValue(Object value) {
		return value;
	}

	/** The data model the rows are read from: the one UIData keeps for its value. */
	public DataModel getDataModel() {
		try {
			return (DataModel)DATA_MODEL.invoke(this);
		} catch(InvocationTargetException e) {
			// The reflection wrapper is dropped so the caller sees the exception that getDataModel
			// threw.
			throw new FacesException(e.getCause());
		} catch(IllegalAccessException e) {
			throw new FacesException(e);
		}
	}

	/** The client id of the component itself, without the index of the current row. */
	public String getNonChildClientId(FacesContext context) {
		String id = getClientId(context);
		int row = getRowIndex();
		// A row index of -1 means there is no current row, so the id has no row suffix to remove.
		if(row>=0) {
			// Example: at row 3, "view:table:3" loses ":3" and becomes "view:table".
			String suffix = NamingContainer.SEPARATOR_CHAR + Integer.toString(row);
			if(id.endsWith(suffix)) {
				id = id.substring(0, id.length()-suffix.length());
			}
		}
		return id;
	}

	/**
	 * Finds the component with the client id: a row id ("table:3:...") positions the row while
	 * the callback runs, other ids are looked for in the facets and the columns.
	 */
	public boolean invokeOnComponent(FacesContext context, String clientId, ContextCallback callback) throws FacesException {
		String myId = getNonChildClientId(context);
		if(clientId.equals(myId)) {
			callback.invokeContextCallback(context, this);
			return true;
		}
		// The separator in the prefix keeps "view:table2:x" from matching "view:table".
		String prefix = myId + NamingContainer.SEPARATOR_CHAR;
		if(!clientId.startsWith(prefix)) {
			return false;
		}
		String rest = clientId.substring(prefix.length());
		int sep = rest.indexOf(NamingContainer.SEPARATOR_CHAR);
		// Example: "view:table:3:name" gives "3"; a part that is not a number, such as a facet id,
		// is looked up without positioning any row.
		String first = sep<0 ? rest : rest.substring(0, sep);
		int row = -1;
		try {
			row = Integer.parseInt(first);
		} catch(NumberFormatException e) {
			return UIViewRootEx.invokeOnKids(context, this, clientId, callback);
		}
		// The current row is put back in the finally block, even when the callback throws.
		int saved = getRowIndex();
		try {
			setRowIndex(row);
			// An index past the end of the data finds nothing.
			if(!isRowAvailable()) {
				return false;
			}
			return UIViewRootEx.invokeOnKids(context, this, clientId, callback);
		} finally {
			setRowIndex(saved);
		}
	}

	/** Expands or collapses the category row named by a toggle event. */
	@Override
	public void broadcast(FacesEvent event) throws AbortProcessingException {
		// The standard listeners run first; a toggle then changes the model.
		super.broadcast(event);
		if(event instanceof ToggleRowEvent) {
			ToggleRowEvent te = (ToggleRowEvent)event;
			DataModel dm = getDataModel();
			// Other models ignore the toggle, but the response is still rendered at once.
			if(dm instanceof TabularDataModel) {
				if(te.isExpand()) {
					((TabularDataModel)dm).expandRow(te.getPosition());
				} else {
					((TabularDataModel)dm).collapseRow(te.getPosition());
				}
			}
			// Skips the remaining phases so the toggled rows are rendered straight away.
			getFacesContext().renderResponse();
		}
	}

	@Override
	public int getRows() {
		// A rows binding counts as set, so DEFAULT_ROWS applies only when rows was neither set nor
		// bound.
		return rowsSet || getValueBinding("rows")!=null ? super.getRows() : DEFAULT_ROWS; //$NON-NLS-1$
	}
	@Override
	public void setRows(int rows) {
		super.setRows(rows);
		rowsSet = true;
	}

	public DataSource getData() {
		return data;
	}
	public void setData(DataSource data) {
		if(data!=null) {
			// The source is linked before it is stored; restoreState goes through here to link it
			// again.
			data.setComponent(this);
		}
		this.data = data;
	}

	public String getRefreshId() {
		if(refreshId!=null) return refreshId;
		ValueBinding vb = getValueBinding("refreshId"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRefreshId(String refreshId) {
		this.refreshId = refreshId;
	}
	public boolean isPartialRefresh() {
		return flag("partialRefresh", partialRefresh); //$NON-NLS-1$
	}
	public void setPartialRefresh(boolean partialRefresh) {
		this.partialRefresh = Boolean.valueOf(partialRefresh);
	}
	public boolean isPartialExecute() {
		return flag("partialExecute", partialExecute); //$NON-NLS-1$
	}
	public void setPartialExecute(boolean partialExecute) {
		this.partialExecute = Boolean.valueOf(partialExecute);
	}
	private boolean flag(String name, Boolean local) {
		if(local!=null) return local.booleanValue();
		ValueBinding vb = getValueBinding(name);
		Boolean b = vb!=null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// A binding that gives null counts as false.
		return b!=null && b.booleanValue();
	}

	@Override
	public Object saveState(FacesContext context) {
		// Indexes 0 to 5 must match restoreState; the data source is saved by StateHolderUtil and
		// rowsSet is boxed.
		return new Object[] { super.saveState(context), refreshId, partialRefresh, partialExecute, StateHolderUtil.saveObjectState(context, data), rowsSet };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		refreshId = (String)values[1];
		partialRefresh = (Boolean)values[2];
		partialExecute = (Boolean)values[3];
		// Goes through setData so the restored source points at this component again.
		setData((DataSource)StateHolderUtil.restoreObjectState(context, this, values[4]));
		// Always holds a Boolean, since saveState boxes the primitive field.
		rowsSet = (Boolean)values[5];
	}
}
