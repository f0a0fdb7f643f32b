package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.util.FacesUtil;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.ajax.RenderCallback;
import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.resource.Resource;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renders a view as a whole HTML page. The markup of the view is rendered first into a buffer,
 * because the controls add the resources they need (dojo modules, scripts, style sheets) while
 * rendering; then the page is written: the head with all the resources, and the body holding the
 * buffered markup.
 */
public class ViewRootRenderer extends Renderer implements RenderCallback {

    /**
     * The whole page is rendered: the scripts of the page are written with its markup.
     */
    public boolean isRenderScript(FacesContext context) {
        // The view root renders the whole page, so scripts are always included.
        return true;
    }

    @Override
    public boolean getRendersChildren() {
        // Children are rendered by encodeChildren into the buffer, not by the framework.
        return true;
    }

    /**
     * Nothing is written here, because the head can only be written once rendering has collected
     * the resources; encodeEnd writes the whole page.
     */
    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        StringWriter body = new StringWriter();
        // The clone keeps the writer's settings but writes into the buffer.
        context.setResponseWriter(writer.cloneWithWriter(body));
        try {
            if(component instanceof UIViewRootEx) {
                // the view renders its markup, the collected scripts of its controls after it
                AjaxUtil.renderMarkup(context, this, false);
            } else {
                FacesUtil.renderChildren(context, component);
            }
            // The flush pushes any output the clone holds into the StringWriter before it is read.
            context.getResponseWriter().flush();
        } finally {
            // The original writer is restored even when rendering fails, so later output does not
            // go into the discarded buffer.
            context.setResponseWriter(writer);
        }
        // The buffer is passed to encodeEnd through the attribute map; encodeEnd removes it so it
        // does not stay on the component.
        component.getAttributes().put(BODY_ATTR, body.toString());
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        ResponseWriter w = context.getResponseWriter();
        // The body is null when encodeChildren did not run; the body element is then left empty.
        String body = (String)component.getAttributes().remove(BODY_ATTR);
        UIViewRootEx viewRoot = component instanceof UIViewRootEx ? (UIViewRootEx)component : null;

        w.startDocument();
        w.write("<!DOCTYPE html>\n"); //$NON-NLS-1$
        w.startElement("html", component); //$NON-NLS-1$
        // The cast requires a UIViewRoot; any other component throws ClassCastException here.
        Locale locale = ((UIViewRoot)component).getLocale();
        if(locale!=null && StringUtil.isNotEmpty(locale.getLanguage())) {
            // Locale en_US becomes "en-US". A locale with no language gets no lang attribute.
            w.writeAttribute("lang", locale.toString().replace('_', '-'), null); //$NON-NLS-1$
        }
        w.write("\n"); //$NON-NLS-1$
        w.startElement("head", component); //$NON-NLS-1$
        w.write("\n"); //$NON-NLS-1$
        String title = (String)component.getAttributes().get("pageTitle"); //$NON-NLS-1$
        if(StringUtil.isNotEmpty(title)) {
            w.startElement("title", component); //$NON-NLS-1$
            w.writeText(title, "pageTitle"); //$NON-NLS-1$
            w.endElement("title"); //$NON-NLS-1$
            w.write("\n"); //$NON-NLS-1$
        }
        if(viewRoot!=null) {
            List<Resource> resources = new ArrayList<Resource>();
            // Common resources come first, then the view's resources, then those added while
            // encoding. addAll keeps only the first occurrence of a duplicate.
            addCommonResources(context, viewRoot, resources);
            addAll(resources, viewRoot.getResources());
            addAll(resources, viewRoot.getEncodeResources());
            encodeResourcesList(context, viewRoot, w, resources);
        }
        w.endElement("head"); //$NON-NLS-1$
        w.write("\n"); //$NON-NLS-1$
        w.startElement("body", component); //$NON-NLS-1$
        String styleClass = (String)component.getAttributes().get("styleClass"); //$NON-NLS-1$
        if(viewRoot!=null && viewRoot.isDojoTheme()) {
            // For example, "page" becomes "page tundra", and an empty class becomes "tundra".
            styleClass = StringUtil.isEmpty(styleClass) ? DOJO_THEME : styleClass+" "+DOJO_THEME; //$NON-NLS-1$
        }
        if(StringUtil.isNotEmpty(styleClass)) {
            w.writeAttribute("class", styleClass, "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String style = (String)component.getAttributes().get("style"); //$NON-NLS-1$
        if(StringUtil.isNotEmpty(style)) {
            w.writeAttribute("style", style, "style"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        w.write("\n"); //$NON-NLS-1$
        if(body!=null) {
            w.write(body);
        }
        w.endElement("body"); //$NON-NLS-1$
        w.write("\n"); //$NON-NLS-1$
        w.endElement("html"); //$NON-NLS-1$
        w.write("\n"); //$NON-NLS-1$
        w.endDocument();
    }

    /**
     * Adds the resources every page loads before its own ones. The plain page needs none; the
     * runtime's page renderer adds the script library here.
     */
    protected void addCommonResources(FacesContext context, UIViewRootEx viewRoot, List<Resource> resources) throws IOException {
    }

    /**
     * Writes the resources in list order; each one writes its own tag.
     */
    protected void encodeResourcesList(FacesContext context, UIViewRootEx component, ResponseWriter writer, List<Resource> resources) throws IOException {
        if(resources!=null) {
            for(Resource resource : resources) {
                encodeResource(context, component, writer, resource);
            }
        }
    }

    /**
     * Writes a rendered resource; a null one is ignored.
     */
    protected void encodeResource(FacesContext context, UIViewRootEx component, ResponseWriter writer, Resource resource) throws IOException {
        // A resource that is not an EncodableObject is skipped without writing anything.
        if(resource!=null && resource.isRendered() && resource instanceof EncodableObject) {
            ((EncodableObject)resource).encodeObject(context, component);
        }
    }

    /**
     * Writes the script that stores the browser's time zone in the "xspTimeZone" cookie: the offset
     * from UTC in minutes (east positive), so that dates can be shown in the user's time.
     */
    public static void emitTimeZoneMethod(ResponseWriter w) throws IOException {
        // getTimezoneOffset is UTC minus local time, hence the minus: UTC+2 gives -120, stored as
        // 120. Path "/" sends the cookie to every path on the host. Only the statement is written,
        // without script tags.
        w.write("(function(){var o=-(new Date()).getTimezoneOffset();document.cookie=\"xspTimeZone=\"+o+\"; path=/\";})();"); //$NON-NLS-1$
    }

    private static final String BODY_ATTR = "com.ibm.xsp.renderkit.html_basic.ViewRootRenderer.body"; //$NON-NLS-1$
    private static final String DOJO_THEME = "tundra"; //$NON-NLS-1$

    private static void addAll(List<Resource> to, List<Resource> from) {
        if(from!=null) {
            for(Resource r : from) {
                // contains uses equals, so a resource equal to one already in the list is not
                // added again.
                if(!to.contains(r)) {
                    to.add(r);
                }
            }
        }
    }

}
