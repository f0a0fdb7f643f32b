/*
 * Chains method bindings so that invoking the group invokes each member in list order, with the
 * same context and parameters. Results of all members but the last are discarded. On save, each
 * member is stored through StateHolderUtil next to the base binding state. On restore, each member
 * is rebuilt and tied to this group's component.
 */
package com.ibm.xsp.actions;

import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodBinding;
import javax.faces.el.MethodNotFoundException;

/**
 * Runs a list of actions in order; the result is the one of the last action.
 */
public class ActionGroup extends MethodBindingEx {

	private List<MethodBinding> actions;

	public List<MethodBinding> getActions() {
		// With no list set, this returns a fresh empty list that is not stored, so adding to it
		// has no effect; use addAction instead.
		return actions!=null ? actions : new ArrayList<MethodBinding>();
	}
	public void setActions(List<MethodBinding> actions) {
		this.actions = actions;
	}
	public void addAction(MethodBinding action) {
		if(actions==null) {
			actions = new ArrayList<MethodBinding>();
		}
		actions.add(action);
	}

	@Override
	public Object invoke(FacesContext context, Object[] params) throws EvaluationException, MethodNotFoundException {
		// An empty group returns null.
		Object result = null;
		for(MethodBinding action : getActions()) {
			result = action.invoke(context, params);
		}
		return result;
	}
	@Override
	public Class<?> getType(FacesContext context) throws MethodNotFoundException {
		return Object.class;
	}

	@Override
	public Object saveState(FacesContext context) {
		// A null list stays null through save and restore.
		Object[] saved = null;
		if(actions!=null) {
			saved = new Object[actions.size()];
			for(int i=0; i<saved.length; i++) {
				saved[i] = StateHolderUtil.saveMethodBinding(context, actions.get(i));
			}
		}
		return new Object[] { super.saveState(context), saved };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		Object[] saved = (Object[])values[1];
		actions = null;
		if(saved!=null) {
			actions = new ArrayList<MethodBinding>(saved.length);
			for(Object s : saved) {
				actions.add(StateHolderUtil.restoreMethodBinding(context, getComponent(), s));
			}
		}
	}
}
