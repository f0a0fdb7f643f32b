// Stand-in for the web server's authenticated principal (com.ibm.designer.runtime.domino.bootstrap.adapter): user name and group list.
package com.ibm.designer.runtime.domino.bootstrap.adapter;

import java.security.Principal;

public interface DominoAuthContext extends Principal {
	/** The user's name list: the user name first, then the groups. */
	String[] getUserGroupList();
}
