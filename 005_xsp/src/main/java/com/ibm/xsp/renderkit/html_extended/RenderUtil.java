/*
 * Static helpers for HTML renderers: tag and attribute name constants, a lenient boolean reader,
 * an attribute writer that skips nulls, and link rewriting. writeLinkAttribute and formatLinkRef
 * follow one path. Absolute URLs are left alone. Root-relative paths that lack the request context
 * path go through the view handler. The result is then encoded as an action URL or a resource URL
 * through the external context. isXspUrl, containsRequestParameter and isGlobalResourceUri are the
 * string tests that choose between those encodings.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class RenderUtil {

	public static final String TABLE = "table"; //$NON-NLS-1$
	public static final String THEAD = "thead"; //$NON-NLS-1$
	public static final String TFOOT = "tfoot"; //$NON-NLS-1$
	public static final String HEADER_ROW = "th"; //$NON-NLS-1$
	public static final String TABLE_ROW = "tr"; //$NON-NLS-1$
	public static final String TABLE_CELL = "td"; //$NON-NLS-1$
	public static final String ROWSPAN = "rowspan"; //$NON-NLS-1$
	public static final String COLSPAN = "colspan"; //$NON-NLS-1$
	public static final String SPAN = "span"; //$NON-NLS-1$
	public static final String DIV = "div"; //$NON-NLS-1$

	/**
	 * Strings go through Boolean.parseBoolean, so only "true" in any letter case gives true; a
	 * Boolean is unboxed; null or any other type gives false.
	 */
	public static boolean getBooleanValue(Object value) {
    	boolean outcome = false;
		if(value!=null) {
			if(value instanceof String) {
				outcome = Boolean.parseBoolean(value.toString());
			} else if(value instanceof Boolean) {
				outcome = (Boolean)value;
			}
		}
		return outcome;
	}

	/**
	 * A null value writes nothing, so callers can pass optional properties straight through; other
	 * values are written via toString, with the attribute name as the property name.
	 */
	public static void writeAttribute(ResponseWriter writer, String attrName,Object attrValue) throws IOException {
	    if(attrValue!=null) {
	    	writer.writeAttribute(attrName,attrValue.toString(),attrName);
	    }
	}

    /**
     * True when the path ends in .xsp. With no '?' the whole string is tested; otherwise .xsp must
     * sit directly before the first '?'. For "page.xsp?a=1" the '?' is at 8, offset is 4 and
     * ".xsp" is found at 4, so true; a '?' before index 4 gives false.
     */
    public static  boolean isXspUrl(String url) {
        int idx = url.indexOf('?');
        if(idx<0) {
            return url.endsWith(".xsp"); // $NON-NLS-1$
        }
        int offset = idx-4; // length of ".xsp"
        if(offset<0) {
            return false;
        }
        if(url.indexOf(".xsp",offset)==offset) {  // $NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive test for a query parameter name that examines only the first match of param
     * after the first '?'. That match counts when it is preceded by that '?' or by '&', and
     * followed by the end, '&' or '='. Example: "a.xsp?x=1&LOGOUT" with "logout" matches at 10, is
     * preceded by '&' and runs to the end, so true; "a.xsp?relogin" fails because 'e' precedes the
     * match.
     */
    public static boolean containsRequestParameter(String href, String param) {
		boolean res = false;
		// See if the parameter exists in the query string
		if (StringUtil.isNotEmpty(href)) {
	      String url = href.toLowerCase();
	      param = param.toLowerCase();
	      char[] urlChars = url.toCharArray();

	      int idxParams = url.indexOf('?');
	      if (idxParams != -1) {
		      int idxLogin = url.indexOf(param, idxParams);
		      if (idxLogin != -1) {
		          int lastParamCharPos = idxLogin + param.length();
		          int separatorIdxLogin = idxLogin - 1;
		          char querySeparator = urlChars[separatorIdxLogin];
		          boolean isParam = false;
		          if ((querySeparator == '?' && separatorIdxLogin == idxParams)
		                  || querySeparator == '&') {
		            isParam = true;
		          }
		
		          if (lastParamCharPos >= url.length() && isParam) {
		            res = true;
		          }
		          else if (isParam) {
		            char querySeparatorLast = urlChars[lastParamCharPos];
		            res = (querySeparatorLast == '&' || querySeparatorLast == '=');
		          }
		      } else {
		    	  // parameter not found
		          res = false;
		      }
	      }
		}

		return res;
	}

	/**
	 * Writes nothing for null. After bot normalization, relative links are rewritten as in
	 * formatLinkRef, except that URLs carrying a login or logout parameter are also encoded as
	 * action URLs.
	 */
	public static void writeLinkAttribute(FacesContext context, ResponseWriter writer,String href) throws IOException {
		if(href==null) {
			return;
		}
		// Normalize the link for bots before encoding it
		href = FacesUtil.normalizeLinkForBots(context,href);
		if(!FacesUtil.isAbsoluteUrl(href)) {
		    if(!isGlobalResourceUri(href)) {
		        if(href.startsWith("/")) { // $NON-NLS-1$
		            String appContextPath = context.getExternalContext().getRequestContextPath();
		            if(!href.startsWith(appContextPath)) {
		                ViewHandler viewHandler = context.getApplication().getViewHandler();
		                href = viewHandler.getResourceURL(context, href);
		            }
		        }
		        if(isXspUrl(href) || containsRequestParameter(href, "login") || containsRequestParameter(href, "logout")) {
		            href = context.getExternalContext().encodeActionURL(href);
		        } else {
		            href = context.getExternalContext().encodeResourceURL(href);
		        }
		    } else {
		        href = context.getExternalContext().encodeResourceURL(href);
		    }
		}
		// Fragment-only links use writeAttribute and so skip the URI handling that
		// writeURIAttribute applies.
		if (href.startsWith("#")){
			writer.writeAttribute("href", href, "href");
		}else {
			writer.writeURIAttribute("href", href, "href");
		}
	}
    /**
     * Returns the rewritten href without bot normalization and without the login/logout test; null
     * and absolute URLs come back unchanged.
     */
    public static String formatLinkRef(FacesContext context, String href) throws IOException {
		if(href!=null && !FacesUtil.isAbsoluteUrl(href)) {
		    if(!isGlobalResourceUri(href)) {
		        if(href.startsWith("/")) { // $NON-NLS-1$
		            String appContextPath = context.getExternalContext().getRequestContextPath();
		            if(!href.startsWith(appContextPath)) {
		                ViewHandler viewHandler = context.getApplication().getViewHandler();
		                href = viewHandler.getResourceURL(context, href);
		            }
		        }
		        if(isXspUrl(href) ) {
		            href = context.getExternalContext().encodeActionURL(href);
		        } else {
		            href = context.getExternalContext().encodeResourceURL(href);
		        }
		    } else {
		        href = context.getExternalContext().encodeResourceURL(href);
		    }
		}
		return href;
	}

    /**
     * Check if an URI is a resource global ibm resource uri
     */
    private static boolean isGlobalResourceUri(String uri) {
        // The marker is matched anywhere in the string, not only at the start.
        int idx = uri.indexOf("/.ibmxspres/"); // $NON-NLS-1$
        if(idx>=0) {
            return true;
        }
        return false;
    }

}
