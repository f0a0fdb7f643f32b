// Stand-in for the document database API: native API, execution control lists: the signers of running code and what they may do.
package com.ibm.domino.napi.c;

import java.util.LinkedHashSet;
import java.util.Set;

import lotus.domino.local.Handles;
import lotus.domino.local.Name;
import lotus.domino.local.NoteData;
import lotus.domino.local.Session;

import com.ibm.domino.napi.NException;

/**
 * An ECL context is the set of signers of the code in use (a note's signer is its last $UpdatedBy).
 * A signer may do everything when named in the notes.ini variable ECLTrustedSigners (comma
 * separated); with no such variable every signer is trusted.
 */
public class Ces {
	private Ces() {
	}

	public static long CESCreateCTXFromNote(long hNote) throws NException {
		Set<String> signers = new LinkedHashSet<String>();
		NoteData.ItemData by = NoteHandle.get(hNote).note.get("$UpdatedBy");
		if (by != null && !by.values.isEmpty()) {
			signers.add(String.valueOf(by.values.lastElement()));
		}
		return Handles.put(signers);
	}

	@SuppressWarnings("unchecked")
	private static Set<String> ctx(long h) throws NException {
		Object o = Handles.get(h);
		if (!(o instanceof Set)) {
			throw new NException(549, "Invalid ECL context " + h);
		}
		return (Set<String>) o;
	}

	public static void CESAppendCtx(long hCtx, long hOther, boolean first) throws NException {
		ctx(hCtx).addAll(ctx(hOther));
	}

	public static void CESFreeCTX(long hCtx) {
		Handles.free(hCtx);
	}

	private static String untrusted(long hCtx) throws NException {
		String list = Session.environment("ECLTrustedSigners");
		if (list.length() == 0) {
			return null;
		}
		for (String signer : ctx(hCtx)) {
			boolean ok = false;
			for (String t : list.split(",")) {
				ok |= t.trim().equals("*") || new Name(signer).matches(t.trim());
			}
			if (!ok) {
				return signer;
			}
		}
		return null;
	}

	public static boolean SECCheckECLJavaLoadCapability(long hCtx) throws NException {
		return untrusted(hCtx) == null;
	}

	public static void ExecutionCapabilityExt2(long hCtx, short capability, short capability2, short capability3, String action, short flags) throws NException {
		String signer = untrusted(hCtx);
		if (signer != null) {
			throw new NException(4320, "Execution control list: " + signer + " may not " + action);
		}
	}
}
