package com.ibm.xsp.model;

import com.ibm.xsp.FacesExceptionEx;

import javax.faces.context.FacesContext;

/**
 * Data source over a view: the container opened by the subclass holds it.
 */
public abstract class AbstractViewDataSource extends AbstractDataSource {

	protected abstract ViewDataContainer doOpenView(FacesContext context);

	/** True when the object is the view of this source, as its var gives it. */
	public abstract boolean isView(Object view);

	@Override
	public DataContainer load(FacesContext context) throws FacesExceptionEx {
		// A null container from doOpenView is not stored, so the next access opens the view again.
		return doOpenView(context);
	}
}
