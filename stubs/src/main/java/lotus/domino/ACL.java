// Stand-in for the document database API: the access control list of a database: levels and uniform access.
package lotus.domino;

public interface ACL extends Base {
	int LEVEL_NOACCESS = 0;
	int LEVEL_DEPOSITOR = 1;
	int LEVEL_READER = 2;
	int LEVEL_AUTHOR = 3;
	int LEVEL_EDITOR = 4;
	int LEVEL_DESIGNER = 5;
	int LEVEL_MANAGER = 6;

	boolean isUniformAccess() throws NotesException;
}
