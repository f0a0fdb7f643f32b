package com.ibm.xsp.actions;

import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.actions.document.DocumentAdapterFactory;
import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.component.UIPanelEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.model.DataSource;
import com.ibm.xsp.model.DocDataSource;

import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

/**
 * Action working on a document: the one published under var ("currentDocument" by default) by a
 * data source of an enclosing component, handled through the document adapter of its library.
 */
public abstract class AbstractDocumentAction extends MethodBindingEx {

	public static final String DEFAULT_VAR = "currentDocument"; //$NON-NLS-1$

	private String var;

	public String getVar() {
		if(var!=null) return var;
		ValueBinding vb = getValueBinding("var"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setVar(String var) {
		this.var = var;
	}
	private String effectiveVar() {
		String v = getVar();
		// A null or empty var falls back to DEFAULT_VAR.
		return v!=null && v.length()>0 ? v : DEFAULT_VAR;
	}

	/** The document published under the var name. */
	public Object getDocument(FacesContext context) {
		// Resolved by name, so whatever object is published under var comes back, or null when
		// nothing is.
		return context.getApplication().getVariableResolver().resolveVariable(context, effectiveVar());
	}

	/** The document data source of the enclosing components publishing the var, or null. */
	public DataSource getDocumentDataSource(FacesContext context) {
		String v = effectiveVar();
		// Walks from the action's component up to the root; the nearest matching data source wins.
		for(UIComponent c=getComponent(); c!=null; c=c.getParent()) {
			// Only view roots and panels are searched for data sources.
			List<DataSource> l = c instanceof UIViewRootEx ? ((UIViewRootEx)c).getData() : c instanceof UIPanelEx ? ((UIPanelEx)c).getData() : null;
			if(l!=null) {
				for(DataSource ds : l) {
					// A data source with no var counts as publishing currentDocument.
					if(ds instanceof DocDataSource && (v.equals(ds.getVar()) || (ds.getVar()==null && v.equals(DEFAULT_VAR)))) {
						return ds;
					}
				}
			}
		}
		return null;
	}

	/** The adapter handling the current document: the first factory that knows it. */
	public DocumentAdapter getDocumentAdapter(FacesContext context) {
		Object document = getDocument(context);
		// The application must be an ApplicationExImpl, else the cast throws ClassCastException.
		ApplicationExImpl app = (ApplicationExImpl)(Object)context.getApplication();
		// Factories are asked in lookup order; null when none knows the document.
		for(Iterator<?> it=app.getFactoryLookup().getFactories(DocumentAdapterFactory.class); it.hasNext(); ) {
			DocumentAdapter adapter = ((DocumentAdapterFactory)it.next()).createDocumentAdapter(context, document);
			if(adapter!=null) {
				return adapter;
			}
		}
		return null;
	}

	/** A page name as a view id: "page" gives "/page.xsp". */
	protected String normalizePageName(FacesContext context, String name) {
		if(name.indexOf(':')>=0) {
			return name; // full URL
		}
		if(!name.startsWith("/")) { //$NON-NLS-1$
			name = "/" + name; //$NON-NLS-1$
		}
		// Only names without any dot get the suffix: "page" gives "/page.xsp", but "dir.v2/page"
		// gives "/dir.v2/page".
		if(name.indexOf('.')<0) {
			name = name + ".xsp"; //$NON-NLS-1$
		}
		return name;
	}

	@Override
	public Class<?> getType(FacesContext context) throws MethodNotFoundException {
		// Null: this action declares no result type.
		return null;
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), var };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		var = (String)values[1];
	}
}
