package com.ibm.xsp.util;

import java.util.Locale;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Text direction of components and languages.
 */
public class DirLangUtil {

	/**
	 * "iw" and "ji" are the older codes for Hebrew and Yiddish, which Java's Locale still returns.
	 */
	private static final String[] RTL_LANGUAGES = { "ar", "he", "iw", "fa", "ur", "yi", "ji" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	public static boolean isLanguageRtl(String language) {
		if(language==null) {
			return false;
		}
		// Locale.ENGLISH keeps the lowercasing from depending on the default locale.
		String l = language.toLowerCase(Locale.ENGLISH);
		// An underscore is looked for first, then a hyphen, so "he_IL" and "he-IL" both give "he".
		int pos = l.indexOf('_')>=0 ? l.indexOf('_') : l.indexOf('-');
		if(pos>=0) {
			l = l.substring(0, pos);
		}
		for(String r: RTL_LANGUAGES) {
			if(r.equals(l)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The "dir" attribute of the component or its nearest parent having one, else the direction
	 * of the view locale.
	 */
	public static boolean isRTL(UIComponent component) {
		for(UIComponent c=component; c!=null; c=c.getParent()) {
			Map<String,Object> attrs = TypedUtil.getAttributes(c);
			Object dir = attrs.get("dir"); //$NON-NLS-1$
			// A non-String or empty "dir" passes on to the parent. "ltr" or any value other than
			// "rtl" gives false.
			if(dir instanceof String && ((String)dir).length()>0) {
				return "rtl".equalsIgnoreCase((String)dir); //$NON-NLS-1$
			}
		}
		// With no context, view root or locale the direction is left to right.
		FacesContext ctx = FacesContext.getCurrentInstance();
		UIViewRoot root = ctx!=null ? ctx.getViewRoot() : null;
		Locale l = root!=null ? root.getLocale() : null;
		return l!=null && isLanguageRtl(l.getLanguage());
	}
}
