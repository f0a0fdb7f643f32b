package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.context.FacesContext;

/**
 * Helpers shared by the HTML renderers.
 */
public class HtmlRendererUtil {

    /**
     * Turns the image path of a component into the URL written in the page. Absolute URLs are kept;
     * a path from the application root is mapped by the view handler (unless it already holds the
     * context path, or is a global "/.ibmxspres/" resource) and the result is encoded.
     */
    public static String getImageURL(FacesContext context, String url) {
        // A null, empty or absolute URL is returned unchanged and is not passed to
        // encodeResourceURL.
        if(StringUtil.isEmpty(url) || FacesUtil.isAbsoluteUrl(url)) {
            return url;
        }
        if(url.startsWith("/") && !url.startsWith("/.ibmxspres/")) { //$NON-NLS-1$ //$NON-NLS-2$
            String cpath = context.getExternalContext().getRequestContextPath();
            // With context path "/app", "/app/img.png" is kept as it is and "/img.png" goes
            // through the view handler. Relative paths are only encoded.
            if(StringUtil.isEmpty(cpath) || !url.startsWith(cpath+"/")) { //$NON-NLS-1$
                url = context.getApplication().getViewHandler().getResourceURL(context, url);
            }
        }
        return context.getExternalContext().encodeResourceURL(url);
    }
}
