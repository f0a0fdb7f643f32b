// Stand-in for the application runtime's administration permission (com.ibm.designer.runtime.domino.adapter.security).
package com.ibm.designer.runtime.domino.adapter.security;

import java.security.BasicPermission;

public class AdminPermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	public AdminPermission(String name) {
		super(name);
	}
}
