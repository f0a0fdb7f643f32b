package com.ibm.xsp.page.compiled;

import com.ibm.xsp.component.FacesComponent;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.page.FacesPage;

import java.util.ArrayList;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Base of the generated page classes. A page creates its root and, for each component, the
 * children and facets it declares; components implementing FacesComponent build their own
 * contents through the page.
 */
public abstract class AbstractCompiledPage implements FacesPage, FacesComponentBuilder {

	/**
	 * Null until init is called.
	 */
	private PageParam param;

	public void init(PageParam param) {
		this.param = param;
	}

	public PageParam getPageParam() {
		return param;
	}

	/**
	 * Creates the view root of the page.
	 */
	protected abstract UIViewRoot createRoot(FacesContext context);

	/**
	 * Adds to the component the children (and, when asked, the facets) the page declares for it.
	 */
	protected abstract void addChildren(FacesContext context, UIComponent component, boolean includeFacets);

	public UIViewRoot createViewRoot(FacesContext context) throws FacesException {
		UIViewRoot root = createRoot(context);
		// The root is built the same way as any other component.
		buildComponent(context, root);
		return root;
	}

	protected void buildComponent(FacesContext context, UIComponent component) {
		if(component instanceof FacesComponent) {
			FacesComponent fc = (FacesComponent)component;
			// A FacesComponent builds its own contents, with this page as the builder, between its
			// two init steps. It does not go through buildAll unless it calls it itself.
			fc.initBeforeContents(context);
			fc.buildContents(context, this);
			fc.initAfterContents(context);
		} else {
			buildAll(context, component, true);
		}
	}

	public void buildAll(FacesContext context, UIComponent component, boolean includeFacets) throws FacesException {
		addChildren(context, component, includeFacets);
		// The children and facets are copied before recursing, so components added or moved while
		// building descendants do not disturb the loop.
		List<UIComponent> built = new ArrayList<UIComponent>();
		for(Object c: component.getChildren()) {
			built.add((UIComponent)c);
		}
		if(includeFacets) {
			// Facets are built after the children, in the order of the facet map.
			for(Object c: component.getFacets().values()) {
				built.add((UIComponent)c);
			}
		}
		for(UIComponent c: built) {
			buildComponent(context, c);
		}
	}
}
