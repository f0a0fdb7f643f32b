// Stand-in for the server-side script engine (com.ibm.jscript): the unevaluated arguments of a call.
package com.ibm.jscript.ASTTree;

import java.util.List;

public class ASTArgumentList {
	private final List<ASTNode> slots;

	public ASTArgumentList(List<ASTNode> slots) {
		this.slots = slots;
	}

	public int getSlotCount() {
		return slots.size();
	}

	public ASTNode readSlotAt(int i) {
		return slots.get(i);
	}
}
