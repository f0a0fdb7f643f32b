// Stand-in for the document database API: a database of documents and views.
package lotus.domino;

import java.util.Vector;

/**
 * Declares only part of the real Database interface: getAllDocuments, search and FTSearch, which
 * the real one has, are absent here.
 */
public interface Database extends Base {
	Session getParent() throws NotesException;
	boolean isOpen() throws NotesException;
	boolean open() throws NotesException;
	boolean getOption(int option) throws NotesException;
	boolean openByReplicaID(String server, String replicaId) throws NotesException;
	String getServer() throws NotesException;
	String getFilePath() throws NotesException;
	String getFileName() throws NotesException;
	String getTitle() throws NotesException;
	String getReplicaID() throws NotesException;
	boolean isFTIndexed() throws NotesException;
	Document createDocument() throws NotesException;
	Document getDocumentByID(String noteId) throws NotesException;
	Document getDocumentByUNID(String unid) throws NotesException;
	View getView(String name) throws NotesException;
	Form getForm(String name) throws NotesException;
	Agent getAgent(String name) throws NotesException;
	ACL getACL() throws NotesException;
	int queryAccess(String name) throws NotesException;
	int queryAccessPrivileges(String name) throws NotesException;
	Vector queryAccessRoles(String name) throws NotesException;
	boolean isAllowOpenSoftDeleted() throws NotesException;
	void setAllowOpenSoftDeleted(boolean allow) throws NotesException;
}
