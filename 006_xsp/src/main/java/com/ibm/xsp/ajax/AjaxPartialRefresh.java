package com.ibm.xsp.ajax;

import com.ibm.xsp.context.FacesContextEx;

/**
 * A component that takes part in a partial refresh even when it is outside the refreshed part.
 */
public interface AjaxPartialRefresh {

	boolean isInRenderedChain(FacesContextEx context);
}
