package com.ibm.xsp.script;

import com.ibm.jscript.JSContext;

/**
 * Registers the script names of the document database classes (NotesSession, NotesDatabase,
 * ...). Scripts call the methods of these objects directly; the names serve instanceof tests.
 */
public class WrapperDomino {

	/**
	 * Each row pairs a script name with the Java class it stands for.
	 */
	private static final Object[][] TYPES = {
		{ "NotesSession", lotus.domino.Session.class },
		{ "NotesDatabase", lotus.domino.Database.class },
		{ "NotesDocument", lotus.domino.Document.class },
		{ "NotesView", lotus.domino.View.class },
		{ "NotesViewEntry", lotus.domino.ViewEntry.class },
		{ "NotesItem", lotus.domino.Item.class },
		{ "NotesDateTime", lotus.domino.DateTime.class },
	};

	private static boolean registered = false;

	/**
	 * Registers the package and the names once per class loader.
	 */
	public static synchronized void register(JSContext cx) {
		// The flag is set before the types are registered, so a call that throws is not repeated
		// by later calls.
		if (registered) {
			return;
		}
		registered = true;
		// Package id 7340000; every type name gets 7340001, the package id plus one.
		WrapperXSP.registerTypes(cx, "Domino", 7340000, TYPES); //$NON-NLS-1$
	}
}
