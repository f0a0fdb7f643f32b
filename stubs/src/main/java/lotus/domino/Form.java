// Stand-in for the document database API: a form of a database.
package lotus.domino;

public interface Form extends Base {
}
