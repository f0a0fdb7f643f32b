// Stand-in for the document database API: a MIME part of a document: headers, content and child parts.
package lotus.domino;

import java.util.Vector;

/**
 * Declares fewer methods than the real MIMEEntity interface: getEncoding, decodeContent and
 * getContentSubType, which it has, are absent here.
 */
public interface MIMEEntity extends Base {
	int ENC_NONE = 1725;
	int ENC_QUOTED_PRINTABLE = 1726;
	int ENC_BASE64 = 1727;
	int ENC_IDENTITY_7BIT = 1728;
	int ENC_IDENTITY_8BIT = 1729;
	int ENC_IDENTITY_BINARY = 1730;
	int ENC_EXTENSION = 1731;

	MIMEEntity createChildEntity() throws NotesException;
	MIMEEntity createParentEntity() throws NotesException;
	MIMEEntity getFirstChildEntity() throws NotesException;
	MIMEEntity getNextSibling() throws NotesException;
	MIMEEntity getParentEntity() throws NotesException;
	MIMEHeader createHeader(String name) throws NotesException;
	MIMEHeader getNthHeader(String name) throws NotesException;
	Vector getHeaderObjects() throws NotesException;
	String getHeaders() throws NotesException;
	String getContentType() throws NotesException;
	String getBoundaryStart() throws NotesException;
	String getPreamble() throws NotesException;
	String getContentAsText() throws NotesException;
	void getContentAsText(Stream stream, boolean decoded) throws NotesException;
	void getContentAsBytes(Stream stream, boolean decoded) throws NotesException;
	void setContentFromText(Stream stream, String contentType, int encoding) throws NotesException;
	void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException;
	void encodeContent(int encoding) throws NotesException;
	void remove() throws NotesException;
}
