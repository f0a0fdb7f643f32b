/*
 * One access-control entry: whether it applies by default, to a user or to a role, with the name
 * and the right granted, both as int codes from the constants below.
 */
package com.ibm.xsp.acl;

import javax.faces.component.StateHolder;
import javax.faces.context.FacesContext;

/**
 * An entry of an ACL: who (default, a user or a role) gets which right.
 */
public class ACLEntry implements StateHolder {

	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_ROLE = 2;

	public static final int RIGHT_NOACCESS = 0;
	public static final int RIGHT_READER = 1;
	public static final int RIGHT_EDITOR = 2;

	private int type;
	private String name;
	private int right;
	private boolean transientFlag;

	/**
	 * Leaves type and right at 0, which are TYPE_DEFAULT and RIGHT_NOACCESS, and the name null.
	 */
	public ACLEntry() {
	}
	public ACLEntry(int type, String name, int right) {
		this.type = type;
		this.name = name;
		this.right = right;
	}

	public int getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public int getRight() {
		return right;
	}

	public boolean isTransient() {
		return transientFlag;
	}
	public void setTransient(boolean transientFlag) {
		this.transientFlag = transientFlag;
	}
	/**
	 * Saves type, name and right in that order, and restoreState reads them back by position. The
	 * transient flag is not part of the state.
	 */
	public Object saveState(FacesContext context) {
		return new Object[] { Integer.valueOf(type), name, Integer.valueOf(right) };
	}
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		type = ((Integer)values[0]).intValue();
		name = (String)values[1];
		right = ((Integer)values[2]).intValue();
	}
}
