// Stand-in for the document database API: a document: named items, saved to its database.
package lotus.domino;

import java.util.Vector;

/**
 * Declares fewer methods than the real Document interface: getItems, computeWithForm and
 * getResponses, which the real interface offers, are absent here.
 */
public interface Document extends Base {
	Database getParentDatabase() throws NotesException;
	String getNoteID() throws NotesException;
	String getUniversalID() throws NotesException;
	String getParentDocumentUNID() throws NotesException;
	boolean isNewNote() throws NotesException;
	boolean isResponse() throws NotesException;
	boolean isValid() throws NotesException;
	boolean isDeleted() throws NotesException;
	DateTime getCreated() throws NotesException;
	DateTime getLastModified() throws NotesException;
	Vector getAuthors() throws NotesException;
	boolean hasItem(String name) throws NotesException;
	Item getFirstItem(String name) throws NotesException;
	Vector getItemValue(String name) throws NotesException;
	String getItemValueString(String name) throws NotesException;
	int getItemValueInteger(String name) throws NotesException;
	double getItemValueDouble(String name) throws NotesException;
	Item replaceItemValue(String name, Object value) throws NotesException;
	Item appendItemValue(String name, Object value) throws NotesException;
	void removeItem(String name) throws NotesException;
	void copyAllItems(Document target, boolean replace) throws NotesException;
	void makeResponse(Document parent) throws NotesException;
	RichTextItem createRichTextItem(String name) throws NotesException;
	MIMEEntity createMIMEEntity(String name) throws NotesException;
	MIMEEntity getMIMEEntity(String name) throws NotesException;
	void closeMIMEEntities(boolean save, String name) throws NotesException;
	boolean hasEmbedded() throws NotesException;
	Vector getEmbeddedObjects() throws NotesException;
	EmbeddedObject getAttachment(String fileName) throws NotesException;
	boolean save() throws NotesException;
	boolean save(boolean force) throws NotesException;
	boolean save(boolean force, boolean makeResponse) throws NotesException;
	boolean remove(boolean force) throws NotesException;
	boolean send(boolean attachForm) throws NotesException;
	void markRead(String userName) throws NotesException;
	boolean lock(String name, boolean provisional) throws NotesException;
	boolean lockProvisional(String name) throws NotesException;
	void unlock() throws NotesException;
}
