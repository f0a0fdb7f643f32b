// Stand-in for the document database API: a form (a design note named by $TITLE).
package lotus.domino.local;

public class Form implements lotus.domino.Form {

	public void recycle() {
		// nothing held
	}
}
