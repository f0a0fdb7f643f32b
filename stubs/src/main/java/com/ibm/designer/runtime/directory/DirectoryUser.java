// Stand-in for the application runtime's directory user (com.ibm.designer.runtime.directory).
package com.ibm.designer.runtime.directory;

import java.util.ArrayList;
import java.util.List;

/** A user of the directory with its groups and roles. */
public class DirectoryUser {
	private String name;
	private String fullName;
	private String mail;
	private List<String> groups = new ArrayList<String>();
	private List<String> roles = new ArrayList<String>();

	public void setName(String name) {
		this.name = name;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public List<String> getGroups() {
		return groups;
	}
	public List<String> getRoles() {
		return roles;
	}
}
