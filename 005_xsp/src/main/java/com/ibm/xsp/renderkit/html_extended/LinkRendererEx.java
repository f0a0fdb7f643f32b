/*
 * Renders a link component as an HTML anchor, optionally wrapped in a span. encodeBegin opens the
 * span when an outer style class is set, then opens the anchor and writes its href and attributes.
 * Attributes come from the typed getters of XspOutputLink or, for any other component, from its
 * attribute map by name. encodeChildren renders the child components and then the link text inside
 * the anchor. encodeEnd closes the anchor, and closes the span only if encodeBegin stored a flag
 * for this component. Each phase returns without writing when the response writer is the Ajax null
 * writer.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.FacesOutputFiltering;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.internal.UIViewColumnLink;
import com.ibm.xsp.component.xp.XspOutputLink;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.renderkit.ContentTypeRendererUtil;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

public class LinkRendererEx extends Renderer {

    public LinkRendererEx() {
    }

    @Override
    public boolean getRendersChildren() {
        // Returning true makes JSF call encodeChildren rather than render the children itself,
        // which lets the text be written after the children and before the closing anchor.
        return true;
    }

    @Override
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        // See if the component should be rendered
        if (!component.isRendered()) {
            // A component that is not rendered outputs neither its children nor its text.
            return;
        }

        //
        // Render the child components
        //
        FacesUtil.renderChildren(context, component);

        //
        // If an AjaxNullWriter is being used, then we can shortcut the rest of the calls 
        // to the ResponseWriter.
        //
        ResponseWriter writer = context.getResponseWriter();
        // Children have already been rendered at this point; only the direct writer calls below
        // are skipped.
        if (AjaxUtil.isAjaxNullResponseWriter(writer))
            return;

        //
        // Render the text & contentType
        //
        XspOutputLink outLink = (component instanceof XspOutputLink) ? (XspOutputLink) component : null;
        String text;
        String contentType;
        // An XspOutputLink supplies text and content type through its getters; any other component
        // supplies them through its attribute map.
        if (component instanceof XspOutputLink) {
            text = outLink.getText();
            contentType = outLink.getContentType();
            // With no content type set, the escape flag chooses one: escape true gives "text",
            // false gives "html".
            if (StringUtil.isEmpty(contentType)) {
                boolean escape = outLink.isEscape();
                contentType = escape ? "text" : "html";
            }
            // render the unread mark icon if necessary
            if (component instanceof UIViewColumnLink) {
                UIViewColumnLink viewLink = (UIViewColumnLink) component;
                if (viewLink.isShowUnreadMark()) {
                    HtmlUtil.encodeUnreadMarkImage(writer, component, context);
                }
            }
        } else {
            // Any non-String value here would fail the cast with a ClassCastException.
            text = (String) component.getAttributes().get("text");
            contentType = (String) component.getAttributes().get("contentType");
            if (StringUtil.isEmpty(contentType)) {
                Boolean escape = (Boolean) component.getAttributes().get("escape");
                // Escaping is the default for generic components, so only an explicit Boolean
                // false gives "html". For example, a missing escape attribute (null) gives "text".
                contentType = (escape != null && escape == false) ? "html" : "text";
            }
        }
        // Null or empty text writes nothing after the children.
        if (StringUtil.isNotEmpty(text)) {
            if (component instanceof FacesOutputFiltering) {
                String filter = ((FacesOutputFiltering) component).getHtmlFilterName();
                // A filter is applied only when the component names one, and filterHtml on the
                // extended context rewrites the text before it is output.
                if (null != filter) {
                    FacesContextEx ctx = (FacesContextEx) context;
                    text = ctx.filterHtml(filter, text);
                }
            }
            // The text and the chosen content type are passed to ContentTypeRendererUtil, which
            // decides how the text is written.
            ContentTypeRendererUtil.render(context, component, writer, contentType, text);
        }
    }

    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        // Null arguments fail before anything is written.
        if (context == null || component == null)
            throw new NullPointerException();

        ResponseWriter writer = context.getResponseWriter();

        //
        // If an AjaxNullWriter is being used, then we can shortcut the rest of the calls 
        // to the ResponseWriter.
        //
        if (AjaxUtil.isAjaxNullResponseWriter(writer))
            return;

        //
        // An XPages XspOutputLink or a generic JSF link component
        //
        XspOutputLink lcomponent = null;
        // A non-null lcomponent selects the typed getters for every value read below, and null
        // selects the attribute map.
        if (component instanceof XspOutputLink) {
            lcomponent = (XspOutputLink) component;
        }

        // --------------------------------------------------------------------
        // The value of the Link
        // --------------------------------------------------------------------
        String href = null;
        String outerStyleClass = null;
        if (lcomponent != null) {
            // A null value leaves href null, which leads to the "#" default further down.
            Object val = lcomponent.getValue();
            if (val != null) {
                href = val.toString();
            }
            outerStyleClass = lcomponent.getOuterStyleClass();
        } else {
            Object val = component.getAttributes().get("value");
            if (val != null) {
                href = val.toString();
            }
            outerStyleClass = (String) component.getAttributes().get("outerStyleClass");
        }
        // The client id becomes the anchor's id attribute.
        String clientid = component.getClientId(context);

        //
        // If the outer style class is specified, render a SPAN wrapper
        //
        if (StringUtil.isNotEmpty(outerStyleClass)) {
            // The stored TRUE tells encodeEnd, which does not read outerStyleClass again, that a
            // span was opened and must be closed.
            HtmlUtil.storeEncodeParameter(context, component, Boolean.TRUE);

            writer.startElement("span", component);
            writer.writeAttribute("class", outerStyleClass, "outerStyleClass");
        }

        //
        // Now render the link
        //
        writer.startElement("a", component);
        writer.writeAttribute("id", clientid, null);

        //
        // The HREF attribute
        //
        if (StringUtil.isNotEmpty(href)) {
            // Parameters are appended only for XspOutputLink components, and only when href is
            // non-empty.
            if (lcomponent != null) {
                href = addParameters(context, lcomponent, href);
            }
            RenderUtil.writeLinkAttribute(context, writer, href);
        } else {
            // We can't have the href being empty, so let's just put a # by 
            // default
            writer.writeAttribute("href", "#", null);
        }

        // --------------------------------------------------------------------
        // Render the pass thru attributes if any
        // --------------------------------------------------------------------
        String style = null;
        // This and each attribute block below share one pattern: take the value from the typed
        // getter or from the attribute map by the same name, and write it only when it is
        // non-null. An empty string is therefore still written, for example as style="".
        if (lcomponent != null) {
            style = lcomponent.getStyle();
        } else {
            style = (String) component.getAttributes().get("style");
        }
        if (style != null) {
            writer.writeAttribute("style", style, "style");
        }

        String styleClass = null;
        if (lcomponent != null) {
            styleClass = lcomponent.getStyleClass();
        } else {
            styleClass = (String) component.getAttributes().get("styleClass");
        }
        // styleClass is written as the HTML class attribute.
        if (styleClass != null) {
            writer.writeAttribute("class", styleClass, "class");
        }

        String dir = null;
        if (lcomponent != null) {
            dir = lcomponent.getDir();
        } else {
            dir = (String) component.getAttributes().get("dir");
        }
        if (dir != null) {
            writer.writeAttribute("dir", dir, "dir");
        }

        String lang = null;
        if (lcomponent != null) {
            lang = lcomponent.getLang();
        } else {
            lang = (String) component.getAttributes().get("lang");
        }
        if (lang != null) {
            writer.writeAttribute("lang", lang, "lang");
        }

        String title = null;
        if (lcomponent != null) {
            title = lcomponent.getTitle();
        } else {
            title = (String) component.getAttributes().get("title");
        }
        if (title != null) {
            writer.writeAttribute("title", title, "title");
        }

        String tabindex = null;
        if (lcomponent != null) {
            tabindex = lcomponent.getTabindex();
        } else {
            tabindex = (String) component.getAttributes().get("tabindex");
        }
        if (tabindex != null) {
            writer.writeAttribute("tabindex", tabindex, "tabindex");
        }

        String accesskey = null;
        if (lcomponent != null) {
            accesskey = lcomponent.getAccesskey();
        } else {
            accesskey = (String) component.getAttributes().get("accesskey");
        }
        if (accesskey != null) {
            writer.writeAttribute("accesskey", accesskey, "accesskey");
        }

        String role = null;
        if (lcomponent != null) {
            role = lcomponent.getRole();
        } else {
            role = (String) component.getAttributes().get("role");
        }
        if (role != null) {
            writer.writeAttribute("role", role, "role");
        }

        String charset = null;
        if (lcomponent != null) {
            charset = lcomponent.getCharset();
        } else {
            charset = (String) component.getAttributes().get("charset");
        }
        if (charset != null) {
            writer.writeAttribute("charset", charset, "charset");
        }

        String coords = null;
        if (lcomponent != null) {
            coords = lcomponent.getCoords();
        } else {
            coords = (String) component.getAttributes().get("coords");
        }
        if (coords != null) {
            writer.writeAttribute("coords", coords, "coords");
        }

        String hreflang = null;
        if (lcomponent != null) {
            hreflang = lcomponent.getHreflang();
        } else {
            hreflang = (String) component.getAttributes().get("hreflang");
        }
        if (hreflang != null) {
            writer.writeAttribute("hreflang", hreflang, "hreflang");
        }

        String rel = null;
        if (lcomponent != null) {
            rel = lcomponent.getRel();
        } else {
            rel = (String) component.getAttributes().get("rel");
        }
        if (rel != null) {
            writer.writeAttribute("rel", rel, "rel");
        }

        String rev = null;
        if (lcomponent != null) {
            rev = lcomponent.getRev();
        } else {
            rev = (String) component.getAttributes().get("rev");
        }
        if (rev != null) {
            writer.writeAttribute("rev", rev, "rev");
        }

        String type = null;
        if (lcomponent != null) {
            type = lcomponent.getType();
        } else {
            type = (String) component.getAttributes().get("type");
        }
        if (type != null) {
            writer.writeAttribute("type", type, "type");
        }

        String target = null;
        if (lcomponent != null) {
            target = lcomponent.getTarget();
        } else {
            target = (String) component.getAttributes().get("target");
        }
        // A default target is looked up only on the Notes platform. The order is an explicit
        // target first, then the view root's default link target, then the application property.
        // For example, with no target set and a root that returns null, the value of
        // xsp.default.link.target is used.
        if (Platform.getInstance().isPlatform("Notes")) {
            // Check if we have a default target
            if (StringUtil.isEmpty(target)) {
                // Check if the view defines one
                UIViewRootEx root = (UIViewRootEx) context.getViewRoot();
                // Without a view root, the lookup falls through to the application property.
                if (root != null) {
                    target = root.getDefaultLinkTarget();
                }
            }
            // Fall back on the application property
            if (StringUtil.isEmpty(target)) {
                // A context that is not a FacesContextEx has no property lookup, so in that case
                // target stays as it is.
                FacesContextEx ctx = (context instanceof FacesContextEx) ? (FacesContextEx) context : null;
                if (ctx != null) {
                    target = ctx.getProperty("xsp.default.link.target"); //$NON-NLS-1$
                }
            }
        }
        // A target that is still null after the defaults, or any target off Notes when none is
        // set, produces no attribute.
        if (target != null) {
            writer.writeAttribute("target", target, "target");
        }

        String shape = null;
        if (lcomponent != null) {
            shape = lcomponent.getShape();
        } else {
            shape = (String) component.getAttributes().get("shape");
        }
        if (shape != null) {
            writer.writeAttribute("shape", shape, "shape");
        }

        // Event handler scripts are written verbatim as attribute values, following the same
        // getter-or-attribute-map pattern.
        String onblur = null;
        if (lcomponent != null) {
            onblur = lcomponent.getOnblur();
        } else {
            onblur = (String) component.getAttributes().get("onblur");
        }
        if (onblur != null) {
            writer.writeAttribute("onblur", onblur, "onblur");
        }

        String onclick = null;
        if (lcomponent != null) {
            onclick = lcomponent.getOnclick();
        } else {
            onclick = (String) component.getAttributes().get("onclick");
        }
        if (onclick != null) {
            writer.writeAttribute("onclick", onclick, "onclick");
        }

        String onfocus = null;
        if (lcomponent != null) {
            onfocus = lcomponent.getOnfocus();
        } else {
            onfocus = (String) component.getAttributes().get("onfocus");
        }
        if (onfocus != null) {
            writer.writeAttribute("onfocus", onfocus, "onfocus");
        }

        String onkeydown = null;
        if (lcomponent != null) {
            onkeydown = lcomponent.getOnkeydown();
        } else {
            onkeydown = (String) component.getAttributes().get("onkeydown");
        }
        if (onkeydown != null) {
            writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
        }

        String onkeypress = null;
        if (lcomponent != null) {
            onkeypress = lcomponent.getOnkeypress();
        } else {
            onkeypress = (String) component.getAttributes().get("onkeypress");
        }
        if (onkeypress != null) {
            writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
        }

        String onkeyup = null;
        if (lcomponent != null) {
            onkeyup = lcomponent.getOnkeyup();
        } else {
            onkeyup = (String) component.getAttributes().get("onkeyup");
        }
        if (onkeyup != null) {
            writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
        }

        String onmousedown = null;
        if (lcomponent != null) {
            onmousedown = lcomponent.getOnmousedown();
        } else {
            onmousedown = (String) component.getAttributes().get("onmousedown");
        }
        if (onmousedown != null) {
            writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
        }

        String onmousemove = null;
        if (lcomponent != null) {
            onmousemove = lcomponent.getOnmousemove();
        } else {
            onmousemove = (String) component.getAttributes().get("onmousemove");
        }
        if (onmousemove != null) {
            writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
        }

        String onmouseout = null;
        if (lcomponent != null) {
            onmouseout = lcomponent.getOnmouseout();
        } else {
            onmouseout = (String) component.getAttributes().get("onmouseout");
        }
        if (onmouseout != null) {
            writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
        }

        String onmouseover = null;
        if (lcomponent != null) {
            onmouseover = lcomponent.getOnmouseover();
        } else {
            onmouseover = (String) component.getAttributes().get("onmouseover");
        }
        if (onmouseover != null) {
            writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
        }

        String onmouseup = null;
        if (lcomponent != null) {
            onmouseup = lcomponent.getOnmouseup();
        } else {
            onmouseup = (String) component.getAttributes().get("onmouseup");
        }
        if (onmouseup != null) {
            writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
        }

        //
        // Render the additional attributes
        //
        if (component instanceof FacesAttrsObject) {
            // Extra attributes held by a FacesAttrsObject are written last, after the fixed
            // attribute list.
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        // Fails on null arguments in the same way as encodeBegin.
        if (context == null || component == null)
            throw new NullPointerException();

        ResponseWriter writer = context.getResponseWriter();

        //
        // If an AjaxNullWriter is being used, then we can shortcut the rest of the calls 
        // to the ResponseWriter.
        //
        if (AjaxUtil.isAjaxNullResponseWriter(writer))
            return;

        // The anchor is closed before the span because the span wraps it.
        writer.endElement("a");

        //
        // If the outer style class is specified, close the SPAN wrapper
        //
        Boolean b = (Boolean) HtmlUtil.readEncodeParameter(context, component);
        // A non-null flag means encodeBegin opened the span for this component.
        if (b != null) {
            writer.endElement("span");
        }
    }

    /**
     * Appends each parameter to the href as name=value, with the value URL-encoded and the name
     * left as given. For example, "page.xsp" with a=1 and b="x y" gives "page.xsp?a=1&b=x+y". A
     * null list returns the href unchanged.
     */
    private String addParameters(FacesContext context, XspOutputLink lcomponent, String hrefStart) {
        List<Parameter> parameters = lcomponent.getParameters();
        if (parameters != null) {
            final StringBuilder hrefBuff = new StringBuilder(hrefStart);
            // A '?' anywhere in the href means a query already exists, so the first parameter is
            // joined with '&'. For example, "page.xsp?x=1" plus a=1 gives "page.xsp?x=1&a=1".
            boolean queryStarted = hrefStart.indexOf('?') >= 0;
            for (Parameter parameter : parameters) {
                if (!queryStarted) {
                    hrefBuff.append("?");
                    queryStarted = true;
                } else {
                    hrefBuff.append("&");
                }
                String value = parameter.getValue();
                String name = parameter.getName();
                hrefBuff.append(name).append("=").append(encodeValue(value));
            }
            return hrefBuff.toString();
        }

        return hrefStart;
    }

    /**
     * Form-encodes the value as UTF-8, which every Java platform supports. A null value is
     * returned as null.
     */
    private static String encodeValue(String value) {
        if (value == null) {
            return value;
        }
        try {
            return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
