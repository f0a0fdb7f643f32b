// Stand-in for the document database API: native API, user name lists and server host names, from names.nsf.
package com.ibm.domino.napi.c;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.NotesException;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.Name;
import lotus.domino.local.NoteData;

import com.ibm.domino.napi.NException;

public class NotesUtil {
	private NotesUtil() {
	}

	private static DbStore names() throws NException {
		try {
			return DbStore.open("names.nsf");
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	/** A handle to the names a user goes by: canonical, abbreviated, common, and the groups (names.nsf Group documents) listing one of them. */
	public static long createUserNameList(String userName) throws NException {
		Name n = new Name(userName);
		List<String> list = new ArrayList<String>();
		list.add(n.getCanonical());
		list.add(n.getAbbreviated());
		list.add(n.getCommon());
		DbStore names = names();
		if (names != null) {
			for (NoteData d : names.notes()) {
				NoteData.ItemData members = d.get("Members");
				if (!d.text("Form").equalsIgnoreCase("Group") || members == null) {
					continue;
				}
				for (Object m : members.values) {
					if (n.matches(String.valueOf(m)) && !list.contains(d.text("ListName"))) {
						list.add(d.text("ListName"));
					}
				}
			}
		}
		return Handles.put(list);
	}

	/** The host name of a server: NetAddress of its names.nsf Server document, else its common name. */
	public static String dominoServerNameToDNSName(String server) throws NException {
		Name n = new Name(server);
		DbStore names = names();
		if (names != null) {
			for (NoteData d : names.notes()) {
				if (d.text("Form").equalsIgnoreCase("Server") && n.matches(d.text("ServerName")) && d.text("NetAddress").length() > 0) {
					return d.text("NetAddress");
				}
			}
		}
		return n.getCommon();
	}
}
