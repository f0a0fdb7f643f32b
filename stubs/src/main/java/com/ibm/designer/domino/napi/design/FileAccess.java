// Stand-in for the document database API: native API, the file content of design notes ($FileData and named items).
package com.ibm.designer.domino.napi.design;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lotus.domino.local.NoteData;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NoteHandle;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesNote;

public class FileAccess {
	private FileAccess() {
	}

	/** Design elements served as files: file resources ('g'), server ('.') and client ('h') script libraries. */
	public static boolean isRuntimeFileResource(String flags) {
		return flags != null && (flags.indexOf('g') >= 0 || flags.indexOf('.') >= 0 || flags.indexOf('h') >= 0);
	}

	private static byte[] bytes(NotesNote note, String item) throws NotesAPIException {
		NoteData.ItemData i = data(note).get(item);
		if (i == null) {
			throw new NotesAPIException("Note " + Integer.toHexString(note.getNoteId()) + " has no item " + item, null);
		}
		if (i.data != null) {
			return i.data;
		}
		try {
			return i.text().getBytes("UTF-8");
		} catch (IOException e) {
			throw new NotesAPIException(e.getMessage(), e);
		}
	}

	private static NoteData data(NotesNote note) throws NotesAPIException {
		try {
			return NoteHandle.get(note.getHandle()).note;
		} catch (NException e) {
			throw new NotesAPIException(e.getMessage(), e);
		}
	}

	public static InputStream readFileContentAsInputStream(NotesNote note) throws NotesAPIException {
		return readFileContentAsInputStream(note, "$FileData");
	}

	public static InputStream readFileContentAsInputStream(NotesNote note, String item) throws NotesAPIException {
		return new ByteArrayInputStream(bytes(note, item));
	}

	public static void readFileContent(NotesNote note, OutputStream out) throws NotesAPIException, IOException {
		out.write(bytes(note, "$FileData"));
	}

	public static void readNestedFileContent(NotesNote note, String item, OutputStream out) throws NotesAPIException, IOException {
		out.write(bytes(note, item));
	}
}
