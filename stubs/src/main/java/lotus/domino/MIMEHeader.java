// Stand-in for the document database API: a header of a MIME entity.
package lotus.domino;

public interface MIMEHeader extends Base {
	String getHeaderName() throws NotesException;
	String getHeaderVal() throws NotesException;
	String getHeaderVal(boolean folded) throws NotesException;
	String getHeaderValAndParams() throws NotesException;
	String getHeaderValAndParams(boolean folded, boolean decoded) throws NotesException;
	boolean setHeaderVal(String value) throws NotesException;
	boolean setHeaderValAndParams(String value) throws NotesException;
	boolean setParamVal(String name, String value) throws NotesException;
}
