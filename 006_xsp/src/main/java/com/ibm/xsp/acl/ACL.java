/*
 * Holds an ordered list of ACLEntry objects and answers rights questions about the current user by
 * handing itself to the application's getUserRights. Entries are added one at a time and exposed
 * read-only. The object is also a JSF StateHolder: its entries are saved and restored through
 * StateHolderUtil, unless it is marked transient.
 */
package com.ibm.xsp.acl;

import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.component.StateHolder;
import javax.faces.context.FacesContext;

/**
 * The ACL is a simple implementation of an XPages Access Control List.
 */
public class ACL implements StateHolder {

	private boolean	_transientFlag;
	/**
	 * Kept in the order entries were added; replaced as a whole by restoreState.
	 */
	private List<ACLEntry> _entries;
	
	public ACL() {
		_entries = new ArrayList<ACLEntry>();
	}
	
	public int getUserRights(FacesContext context) {
		// Assumes the application is an ApplicationExImpl; any other application type makes the
		// cast throw ClassCastException.
		return ((ApplicationExImpl)context.getApplication()).getUserRights(context, this);
	}
	
	public boolean isEditor(FacesContext context) {
		// 2 is the editor access level
		return getUserRights(context) >= 2;
	}

	// Entries management	
	public List<ACLEntry> getEntries() {
		// The returned view follows later additions but throws UnsupportedOperationException on
		// any change.
		return Collections.unmodifiableList(_entries);
	}
	public int getEntryCount() {
		return _entries.size();
	}
	public ACLEntry getEntry(int index) {
		return _entries.get(index);
	}
	/**
	 * Appends without checking for duplicates or null, so the result is true every time.
	 */
	public boolean addEntry(ACLEntry entry) {
        _entries.add(entry);
        return true;
	}
	
	// =================================================================
	// State holder
	// =================================================================
	
	public void setTransient(boolean newTransientValue) {
		_transientFlag = newTransientValue;
	}
	public boolean isTransient() {
		return _transientFlag;
	}
	public Object saveState(FacesContext context) {
		// A transient ACL contributes no state, so restoreState below gets nothing to read and
		// skips the restore too.
		if(isTransient())
			return null;
		return StateHolderUtil.saveList(context, _entries);
	}
	public void restoreState(FacesContext context, Object state) {
		if(isTransient())
			return;
        _entries = StateHolderUtil.restoreList(context, null, (Object[])state);
	}

}
