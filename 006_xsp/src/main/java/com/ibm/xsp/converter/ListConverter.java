/*
 * Converts a delimited text into a list of trimmed, non-empty strings, and converts a collection
 * or array back into one text joined by the delimiter; any other value is given by its toString.
 * The same effective delimiter is used in both directions, so a list written by getAsString reads
 * back the same as long as no item contains the delimiter. As a StateHolder it saves only the
 * delimiter, so the transient flag does not survive a save and restore.
 */
package com.ibm.xsp.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

/**
 * Converts between a text of delimited items and a list of strings (delimiter "," by default).
 */
public class ListConverter implements Converter, StateHolder {

	public static final String CONVERTER_ID = "com.ibm.xsp.List"; //$NON-NLS-1$

	private String delimiter;
	private boolean transientFlag;

	public String getDelimiter() {
		return delimiter;
	}
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	private String getEffectiveDelimiter() {
		// A null or empty delimiter falls back to a comma; with an empty delimiter, indexOf would
		// match at start and the parsing loop would never advance.
		return delimiter==null || delimiter.length()==0 ? "," : delimiter; //$NON-NLS-1$
	}

	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if(value==null) {
			return null;
		}
		List<String> l = new ArrayList<String>();
		String d = getEffectiveDelimiter();
		int start = 0;
		// Each pass takes the text up to the next delimiter, trims it and keeps it only if
		// something is left, then steps past the whole delimiter; with "," the text "a, ,b," gives
		// [a, b], the last empty piece ending the loop.
		while(start<=value.length()) {
			int pos = value.indexOf(d, start);
			String item = (pos>=0 ? value.substring(start, pos) : value.substring(start)).trim();
			if(item.length()>0) {
				l.add(item);
			}
			if(pos<0) {
				break;
			}
			start = pos + d.length();
		}
		return l;
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if(value==null) {
			return ""; //$NON-NLS-1$
		}
		Iterator<?> it;
		if(value instanceof Collection) {
			it = ((Collection<?>)value).iterator();
		} else if(value instanceof Object[]) {
			it = java.util.Arrays.asList((Object[])value).iterator();
		} else {
			return value.toString();
		}
		StringBuilder b = new StringBuilder();
		while(it.hasNext()) {
			Object o = it.next();
			// A null element becomes an empty item, which getAsObject drops when the text is read
			// back.
			b.append(o!=null ? o.toString() : ""); //$NON-NLS-1$
			if(it.hasNext()) {
				// The delimiter goes only between items, so [a, b] gives "a,b" with no trailing
				// delimiter.
				b.append(getEffectiveDelimiter());
			}
		}
		return b.toString();
	}

	public boolean isTransient() {
		return transientFlag;
	}
	public void setTransient(boolean transientFlag) {
		this.transientFlag = transientFlag;
	}
	public Object saveState(FacesContext context) {
		// restoreState casts the state back to a String, so it expects the value saveState
		// returned.
		return delimiter;
	}
	public void restoreState(FacesContext context, Object state) {
		delimiter = (String)state;
	}
}
