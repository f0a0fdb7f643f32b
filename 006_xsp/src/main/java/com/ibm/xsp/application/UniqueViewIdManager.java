package com.ibm.xsp.application;

import com.ibm.xsp.ajax.AjaxUtil;

import java.security.SecureRandom;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Gives each view instance an id, sent back by the form and the partial refresh requests ($$viewid).
 */
public class UniqueViewIdManager {

	public static final String VIEW_ID_ATTRIBUTE = "com.ibm.xsp.UNIQUE_VIEW_ID"; //$NON-NLS-1$

	/**
	 * Shared by every thread; each use is locked on the instance.
	 */
	private static final SecureRandom s_random = new SecureRandom();

	/**
	 * Id of the view instance, created on the first call ("!" and 10 hexadecimal digits).
	 */
	@SuppressWarnings("unchecked")
	public static String getUniqueViewId(UIViewRoot viewRoot) {
		if(viewRoot==null) {
			return null;
		}
		Map<String,Object> attrs = viewRoot.getAttributes();
		String id = (String)attrs.get(VIEW_ID_ATTRIBUTE);
		if(id==null) {
			long n;
			synchronized(s_random) {
				// Keeps the low 40 bits, which is at most 10 hex digits: 0x3a7f gives
				// "!0000003a7f".
				n = s_random.nextLong() & 0xFFFFFFFFFFL;
			}
			String hex = Long.toHexString(n);
			StringBuilder b = new StringBuilder("!"); //$NON-NLS-1$
			// Pads to exactly 10 digits, so every id has 11 characters.
			for(int i=hex.length(); i<10; i++) {
				b.append('0');
			}
			id = b.append(hex).toString();
			// Kept in the root's attributes, so it is saved with the view and the same id comes
			// back after a restore.
			attrs.put(VIEW_ID_ATTRIBUTE, id);
		}
		return id;
	}

	/**
	 * Key of a view instance in the state managers: its view id followed by its unique id (the key
	 * a postback restores it by).
	 */
	public static String getViewKey(UIViewRoot viewRoot) {
		// "/home.xsp" and "!0000003a7f" give "/home.xsp!0000003a7f", the same key restoreView
		// builds from the request.
		return viewRoot.getViewId()+getUniqueViewId(viewRoot);
	}

	/**
	 * The view instance id sent with the request, or null.
	 */
	public static String getRequestUniqueViewId(FacesContext context) {
		return (String)context.getExternalContext().getRequestParameterMap().get(AjaxUtil.AJAX_VIEWID);
	}
}
