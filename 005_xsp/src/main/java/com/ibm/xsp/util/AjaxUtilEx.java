package com.ibm.xsp.util;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAjaxComponent;
import com.ibm.xsp.component.FacesNestedDataTable;
import com.ibm.xsp.component.FacesRefreshableComponent;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.extsn.ResourceHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.ContextCallback;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Helpers for AJAX partial refresh: deciding whether a request is partial, locating the component
 * that handles it, and computing the client id to refresh.
 */
public class AjaxUtilEx {
	/**
	 * A request is partial when it has a non-empty path info or a non-empty $$axtarget request
	 * parameter; either one alone is enough.
	 */
	public static boolean isAjaxPartialMode(FacesContext context) {
		// Partial mode when there is a path info
		ExternalContext ext = context.getExternalContext();
		String pathInfo = ext.getRequestPathInfo();
		if( StringUtil.isNotEmpty(pathInfo) ) {
			return true;
		}
		// else, partial mode when there is a $$axtarget defined 
		Map<String,String> parameterMap = TypedUtil.getRequestParameterMap(ext);
		String modeStr = parameterMap.get("$$axtarget");
		// When the target is defined, we're in AJAX mode
		return StringUtil.isNotEmpty(modeStr);
	}

	/**
	 * Given an Ajax control, get the refresh id for the ajax rendering.
	 * 
	 * @param ajaxCmp
	 * 		the ajax control
	 * @param context
	 * 		the faces context
	 * @param pageFor
	 * 		defined page id to find datatable for
	 * @return
	 * 		The client id of the specified container of the data
	 * 		component that contains the ajax control.
	 */
	public static String getRefreshId(UIComponent ajaxCmp, FacesContext context, String pageFor) {
		// Default is the parent of the div
		String refreshId = null;

		// get the datatable to which we are attached.
		UIComponent dataTable = findUIDataComponent(ajaxCmp, pageFor);
		// This repeats the same lookup with the same arguments, so a null result stays null.
		if (dataTable == null) {
			dataTable = findUIDataComponent(ajaxCmp, pageFor);
		}
		if (dataTable != null) {
			// if it is a nested data table, send its outer table id instead
			if (dataTable instanceof FacesNestedDataTable) {
				FacesNestedDataTable nestedTable = (FacesNestedDataTable) dataTable;
				refreshId = nestedTable.getOuterTableClientId(context);
			} else if (dataTable instanceof FacesRefreshableComponent) {
				FacesRefreshableComponent refreshAble = (FacesRefreshableComponent) dataTable;
				refreshId = refreshAble.getNonChildClientId(context);
			} else {
				refreshId = dataTable.getClientId(context);
			}
		} else {
			// With no data component found, the refresh target is the control's parent, which must
			// therefore be non-null.
			refreshId = ajaxCmp.getParent().getClientId(context);
		}
		return refreshId;
	}
	
	/**
	 * Returns null when uicmp is null; otherwise it picks the client id the same way as the other
	 * overload.
	 */
	public static String getRefreshId(FacesContext context, UIComponent uicmp) {
		String refreshId = null;
		if (uicmp != null) {
			// if it is a nested data table, send its outer table id instead
			if (uicmp instanceof FacesNestedDataTable) {
				FacesNestedDataTable nestedTable = (FacesNestedDataTable) uicmp;
				refreshId = nestedTable.getOuterTableClientId(context);
			} else if (uicmp instanceof FacesRefreshableComponent) {
				FacesRefreshableComponent refreshAble = (FacesRefreshableComponent) uicmp;
				refreshId = refreshAble.getNonChildClientId(context);
			} else {
				refreshId = uicmp.getClientId(context);
			}
		}
		return refreshId;
	}
	


	// Search the component tree
	public static UIComponent findUIDataComponent(UIComponent parent, String id) {
		UIComponent comp = FacesUtil.findChildComponent(parent, id);
		if (comp != null)
			return comp;

		// not a direct child; recurse through the parent for more options.
		if (parent.getParent() != null)
			return findUIDataComponent(parent.getParent(), id);

		return null;
	}

	/**
	 * Returns true only when a component processed the request. A $$axtarget naming a missing
	 * component, or one that is not a FacesAjaxComponent, throws a FacesException instead of
	 * falling back to path-info lookup.
	 */
	public static boolean renderAjaxPartialLifecycle(FacesContext context) {
		// Get the target component ID
		Map<String,String> parameterMap = TypedUtil.getRequestParameterMap(context.getExternalContext());
		String axid = parameterMap.get("$$axtarget");
		
		// Now, have a look at the appropriate component
		FacesAjaxComponent ac;
		if(StringUtil.isNotEmpty(axid)) {
			// A client id can carry row indexes that a plain tree lookup cannot resolve, so ac
			// stays null and the target is reached through invokeOnComponent below.
			if(FacesUtil.isClientId(context, axid)) {
				ac = null;
			} else {
				UIComponent c = FacesUtil.findComponentWithFullId(context.getViewRoot(), axid);
				if(c instanceof FacesAjaxComponent) {
					ac = (FacesAjaxComponent)c;
				} else if(c==null) {
					String userMsg = ResourceHandler.getString("AjaxUtilEx.Nocomponentwithid0tohandletheAJAX"); // $NON-NLS-1$
					userMsg = StringUtil.format(userMsg,axid);
					throw new FacesException(userMsg);
				} else {
					String userMsg = ResourceHandler.getString("AjaxUtilEx.Thecomponentwithid0couldnothandle"); // $NON-NLS-1$
					userMsg = StringUtil.format(userMsg,axid, FacesAjaxComponent.class.getName());
					throw new FacesException(userMsg);
				}
			}
		} else {
			String pathInfo = context.getExternalContext().getRequestPathInfo();
			if(StringUtil.isEmpty(pathInfo)) {
				return false; // Not partial refresh
			}
			// Without $$axtarget, the first component in the tree whose handles() accepts the
			// request processes it.
			ac = findAjaxComponent(context,context.getViewRoot());
			if(ac==null) {
				return false; // no component had the chance to process it
			}
		}
		try {
			// If an explicit component was specified, try to invoke it
			if(ac==null) {
				// This path assumes the view root is a UIViewRootEx. It returns true even if no
				// FacesAjaxComponent was found at axid.
				UIViewRootEx rootEx = (UIViewRootEx)context.getViewRoot();
				rootEx.invokeOnComponent(context, axid, new ContextCallback() {
					public void invokeContextCallback(FacesContext context, UIComponent target) {
						if(target instanceof FacesAjaxComponent) {
							try {
								FacesAjaxComponent ac = (FacesAjaxComponent)target;
								((FacesContextExImpl)context).setAjaxComponent(ac);
								ac.processAjaxRequest(context);
							} catch(IOException iox) {
								// IOException cannot escape the callback signature, so it is
								// wrapped here as an unchecked FacesException.
								throw AjaxUtilEx.newAjaxError(iox);
							}
						}
					}
				});
				return true;
			}
			
			// Executes the ajax behavior
			((FacesContextExImpl)context).setAjaxComponent(ac);
			ac.processAjaxRequest(context);
			return true;
		} catch(IOException iox) {
			throw AjaxUtilEx.newAjaxError(iox);
		} finally {
			((FacesContextExImpl)context).setAjaxComponent(null);
		}
	}	
	
	private static FacesException newAjaxError(IOException iox) {
		String userMsg = ResourceHandler.getString("AjaxUtilEx.AnerroroccurredinanAJAXrequestDet"); // $NON-NLS-1$
		userMsg = StringUtil.format(userMsg, iox.getMessage());
		return new FacesException(userMsg,iox);
	}
	
	/**
	 * Depth-first search: the component itself first, then its children in order, then its facets;
	 * the first component whose handles() returns true wins.
	 */
	private static FacesAjaxComponent findAjaxComponent(FacesContext context, UIComponent c) {
		if(c instanceof FacesAjaxComponent) {
			FacesAjaxComponent fc = (FacesAjaxComponent)c;
			if(fc.handles(context)) {
				return fc;
			}
		}
		int ccount = c.getChildCount();
		if(ccount>0) {
			List<UIComponent> children = TypedUtil.getChildren(c);
			for(int i=0; i<ccount; i++) {
				FacesAjaxComponent res = findAjaxComponent(context,children.get(i));
				if(res!=null) {
					return res;
				}
			}
		}
		int fcount = c.getFacets().size();
		if(fcount>0) {
			Iterator iterator = TypedUtil.getFacets(c).entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String,UIComponent> e = (Map.Entry<String,UIComponent>)iterator.next();
				FacesAjaxComponent res = findAjaxComponent(context,e.getValue());
				if(res!=null) {
					return res;
				}
			}
		}
		return null;
	}

}
