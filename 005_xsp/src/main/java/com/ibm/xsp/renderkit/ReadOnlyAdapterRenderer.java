package com.ibm.xsp.renderkit;

import com.ibm.xsp.component.UIPanelEx;
import com.ibm.xsp.component.UIViewRootEx;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.el.ValueBinding;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;

/**
 * Wraps the renderer a render kit registers for a family and renderer type. The wrapped renderer
 * does the work; it asks {@link #isReadOnly} whether its control is shown read-only.
 */
public class ReadOnlyAdapterRenderer extends Renderer {

    private final Renderer delegate;

    /**
     * The kit, family and renderer type name the registration being wrapped.
     */
    public ReadOnlyAdapterRenderer(RenderKit renderKit, String family, String rendererType, Renderer delegate) {
        // Only the delegate is kept. The kit, family and renderer type are not stored.
        this.delegate = delegate;
    }

    /**
     * A control is read-only when the view is read-only, when it sits in a read-only panel
     * (itself included), when its value is bound to read-only data (a document opened for
     * reading), or when its own "readonly" attribute is set.
     */
    public static boolean isReadOnly(FacesContext context, UIComponent component) {
        // A null context skips only the view check.
        UIViewRoot root = context!=null ? context.getViewRoot() : null;
        if(root instanceof UIViewRootEx && ((UIViewRootEx)root).isReadonly()) {
            return true;
        }
        // The walk starts at the component itself, so a read-only UIPanelEx counts for its own
        // control.
        for(UIComponent c=component; c!=null; c=c.getParent()) {
            if(c instanceof UIPanelEx && ((UIPanelEx)c).isReadonly()) {
                return true;
            }
        }
        // The component must be non-null here, since its binding is read without a check.
        ValueBinding vb = component.getValueBinding("value"); //$NON-NLS-1$
        if(vb!=null && vb.isReadOnly(context)) {
            return true;
        }
        Object readonly = component.getAttributes().get("readonly"); //$NON-NLS-1$
        // Only Boolean.TRUE or the exact string "true" counts. Strings such as "TRUE" or "yes" do
        // not.
        return Boolean.TRUE.equals(readonly) || "true".equals(readonly); //$NON-NLS-1$
    }

    @Override
    public void decode(FacesContext context, UIComponent component) {
        // Every method forwards unchanged. Read-only handling happens inside the wrapped renderer
        // through isReadOnly.
        delegate.decode(context, component);
    }

    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        delegate.encodeBegin(context, component);
    }

    @Override
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        delegate.encodeChildren(context, component);
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        delegate.encodeEnd(context, component);
    }

    @Override
    public String convertClientId(FacesContext context, String clientId) {
        return delegate.convertClientId(context, clientId);
    }

    @Override
    public boolean getRendersChildren() {
        return delegate.getRendersChildren();
    }

    @Override
    public Object getConvertedValue(FacesContext context, UIComponent component, Object submittedValue) throws ConverterException {
        return delegate.getConvertedValue(context, component, submittedValue);
    }
}
