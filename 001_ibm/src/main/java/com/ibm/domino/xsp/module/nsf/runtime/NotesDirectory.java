/*
 * Builds a DirectoryUser for an authenticated name from the NotesContext bound to the current
 * thread. The user gets a common name resolved through a Notes session, plus the context's group
 * list and roles. Internet mail is added for any name other than Anonymous. The administrator,
 * manufacturer and type descriptors return fixed strings.
 */
package com.ibm.domino.xsp.module.nsf.runtime;

import com.ibm.commons.Platform;
import com.ibm.designer.runtime.directory.DirectoryException;
import com.ibm.designer.runtime.directory.DirectoryUser;
import com.ibm.designer.runtime.directory.EmfDirectoryFactory;
import com.ibm.designer.runtime.directory.empty.EmptyDirectoryServer;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.util.List;
import java.util.Map;

import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesDirectory extends EmptyDirectoryServer {
	

	public static final String DRIVER_NAME = "Notes";
	public NotesDirectory(Map properties){
		super(properties);
	}
	public DirectoryUser _getAuthenticatedUser(String name) throws DirectoryException {
		DirectoryUser user = EmfDirectoryFactory.eINSTANCE.createDirectoryUser();
		user.setName(name);
		user.setFullName(extractCommonName(name));
		NotesContext nContext = NotesContext.getCurrent();
		// Uses getCurrent, so a NotesContext must already be bound to the thread before this
		// lookup runs.
		String[] groupList = nContext.getGroupList();
		if (groupList != null){
			List<String> groups = user.getGroups();
			// The loop starts at index 1, so the first group-list entry is never copied; a list of
			// three names yields two groups.
			for (int i = 1; i < groupList.length;i++){
				groups.add(groupList[i]);
			}
		}

		try {			
			// Roles are written straight into the user's own role list.
			nContext.getRoles(user.getRoles());
			// The match is case-insensitive, so "anonymous" also skips the mail lookup.
			if (!name.equalsIgnoreCase("Anonymous")) {
				user.setMail(nContext.getInetMail());
			}
		} catch (NotesException e) {
			// Any NotesException from the role or mail lookup is wrapped, and no partial user is
			// returned.
			throw new DirectoryException(e,"Notes Directory Exception Occured");
		}
		
		
		return user;
	}
	
	private String extractCommonName( String name ) {
		// The unchecked lookup may yield null, and the full name is then returned unchanged.
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if(ctx!=null) {
			try {
				Session session = ctx.getCurrentSession();
				// A Notes Name parses the hierarchical name, and getCommon gives only its
				// common-name part.
				Name n = session.createName(name);
				return n.getCommon();
			} catch(Throwable t) {
				Platform.getInstance().log(t);
			}
		}
		return name;
	}
	/* (non-Javadoc)
	 * @see com.ibm.designer.runtime.directory.AbstractDirectoryServer#getDirectoryAdministrator()
	 */
	public String getDirectoryAdministrator() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.ibm.designer.runtime.directory.AbstractDirectoryServer#getDirectoryManufacturer()
	 */
	public String getDirectoryManufacturer() {
		return "IBM";
	}

	/* (non-Javadoc)
	 * @see com.ibm.designer.runtime.directory.DirectoryServer#getDirectoryType()
	 */
	public String getDirectoryType() {
		return "NotesDirectory";
	}

}
