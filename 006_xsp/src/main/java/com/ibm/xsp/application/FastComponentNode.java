/*
 * Captures a view as two serializable parts: a tree of Node records (class name, id, facet name)
 * built by walking children and facets, and the opaque state from processSaveState. restore
 * rebuilds the components by reflection from that tree, sets the new root on the context, then
 * hands back the saved state, so the rebuilt tree must have the shape the state was saved from.
 */
package com.ibm.xsp.application;

import com.ibm.xsp.FacesExceptionEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Component tree saved as class names, ids, children and facets, plus the state returned by
 * processSaveState.
 */
public class FastComponentNode implements IComponentNode {

	private static final long serialVersionUID = 1L;

	private final Node structure;
	private final Object state;

	private static class Node implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		String className;
		String id;
		String facetName;
		List<Node> children;
	}

	public FastComponentNode(UIViewRoot viewRoot) {
		FacesContext context = FacesContext.getCurrentInstance();
		this.structure = save(viewRoot, null);
		this.state = viewRoot.processSaveState(context);
	}

	private static Node save(UIComponent c, String facetName) {
		Node n = new Node();
		n.className = c.getClass().getName();
		n.id = c.getId();
		n.facetName = facetName;
		// A transient root keeps its node but loses its subtree; transient children and facets are
		// left out entirely below.
		if(c.isTransient()) {
			return n;
		}
		List<Node> nodes = new ArrayList<Node>();
		for(Iterator<?> it=c.getChildren().iterator(); it.hasNext(); ) {
			UIComponent child = (UIComponent)it.next();
			if(!child.isTransient()) {
				nodes.add(save(child, null));
			}
		}
		for(Iterator<?> it=c.getFacets().entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<?,?> e = (Map.Entry<?,?>)it.next();
			UIComponent facet = (UIComponent)e.getValue();
			if(!facet.isTransient()) {
				nodes.add(save(facet, (String)e.getKey()));
			}
		}
		// A null list, not an empty one, marks a leaf, which create checks before looping.
		n.children = nodes.isEmpty() ? null : nodes;
		return n;
	}

	@SuppressWarnings("unchecked")
	private static UIComponent create(Node n) {
		UIComponent c;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The context class loader is tried first so the application's classes are found;
			// without one, the caller's loader is used.
			Class<?> clazz = cl!=null ? Class.forName(n.className, true, cl) : Class.forName(n.className);
			c = (UIComponent)clazz.newInstance();
		} catch(Exception e) {
			throw new FacesExceptionEx(e);
		}
		c.setId(n.id);
		if(n.children!=null) {
			for(Node child: n.children) {
				UIComponent cc = create(child);
				// A facet name sends the rebuilt node to the facets map; otherwise it is appended,
				// keeping the saved child order.
				if(child.facetName!=null) {
					c.getFacets().put(child.facetName, cc);
				} else {
					c.getChildren().add(cc);
				}
			}
		}
		return c;
	}

	/**
	 * The root is the context's view while the state is restored, so that the bindings and
	 * converters find their components in it (FacesUtil.findRestoreComponent).
	 */
	public UIViewRoot restore(FacesContext context) {
		UIViewRoot root = (UIViewRoot)create(structure);
		context.setViewRoot(root);
		root.processRestoreState(context, state);
		return root;
	}
}
