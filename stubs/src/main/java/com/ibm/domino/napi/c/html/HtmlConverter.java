// Stand-in for the document database API: native API, conversion of a rich text item to HTML, with its attachment links as references.
package com.ibm.domino.napi.c.html;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.local.NoteData;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NoteHandle;

/**
 * The stand-in's rich text is plain text: it converts to escaped HTML with line breaks, followed
 * by a link to each attached file (reference type 1, command 4, URL $FILE/<name>). A reference
 * given a new URL gets it in the converted text.
 */
public class HtmlConverter {
	private NoteData note;
	private String field;
	private String html;
	private final List<HtmlReferenceData> refs = new ArrayList<HtmlReferenceData>();

	public void open() throws NException {
		// nothing to set up
	}

	public void setDBHandle(long hDb) throws NException {
		NoteHandle.store(hDb);
	}

	public void setNoteHandle(long hNote) throws NException {
		this.note = NoteHandle.get(hNote).note;
	}

	public void setFieldName(String field) {
		this.field = field;
	}

	public void ConvertItem(String[] options) throws NException {
		if (note == null || field == null) {
			throw new NException(4000, "No note or item to convert");
		}
		StringBuilder b = new StringBuilder();
		NoteData.ItemData item = note.get(field);
		String text = item == null || item.values.isEmpty() ? "" : item.text();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '\n' ? "<br/>" : String.valueOf(c));
		}
		refs.clear();
		for (NoteData.ItemData i : note.items) {
			if (i.name.equalsIgnoreCase("$FILE")) {
				String url = "$FILE/" + i.text();
				refs.add(new HtmlReferenceData(1, 4, url));
				b.append("<br/><a href=\"").append(url).append("\">").append(i.text()).append("</a>");
			}
		}
		html = b.toString();
	}

	public int getNumRefs() {
		return refs.size();
	}

	public HtmlReferenceData[] getReferences() {
		return refs.toArray(new HtmlReferenceData[refs.size()]);
	}

	public String getConvertText() throws NException {
		if (html == null) {
			throw new NException(4000, "No item has been converted");
		}
		String out = html;
		for (HtmlReferenceData r : refs) {
			if (out != null && r.newUrl != null) {
				out = out.replace("\"" + r.getReferenceUrl() + "\"", "\"" + r.newUrl + "\"");
			}
		}
		return out;
	}

	public void close() throws NException {
		note = null;
		html = null;
		refs.clear();
	}
}
