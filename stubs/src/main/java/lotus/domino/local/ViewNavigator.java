// Stand-in for the document database API: a cursor over the entry tree of a view (or of one category or entry below it).
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;

public class ViewNavigator implements lotus.domino.ViewNavigator {
	private final View view;
	private final ViewEntry scope;
	private final List<ViewEntry> entries = new ArrayList<ViewEntry>();
	private ViewEntry current;
	private int maxLevel = 30;
	private int entryOptions;

	ViewNavigator(View view, ViewEntry scope, ViewEntry start) {
		this.view = view;
		this.scope = scope;
		scope.all(entries);
		// a navigator from an entry holds the entries from that one on
		if (start != null && entries.indexOf(start) > 0) {
			entries.subList(0, entries.indexOf(start)).clear();
		}
		this.current = start != null ? start : entries.isEmpty() ? null : entries.get(0);
	}

	public lotus.domino.View getParentView() {
		return view;
	}

	private boolean visible(ViewEntry e) {
		return e.getIndentLevel() <= maxLevel;
	}

	private boolean move(ViewEntry e) {
		if (e == null) {
			return false;
		}
		current = e;
		return true;
	}

	private ViewEntry step(int direction) {
		if (current == null) {
			return null;
		}
		for (int i = entries.indexOf(current) + direction; i >= 0 && i < entries.size(); i += direction) {
			if (visible(entries.get(i))) {
				return entries.get(i);
			}
		}
		return null;
	}

	private ViewEntry sibling(int direction) {
		if (current == null || current.parent == null || current == scope) {
			return null;
		}
		List<ViewEntry> s = current.parent.children;
		int i = s.indexOf(current) + direction;
		return i >= 0 && i < s.size() ? s.get(i) : null;
	}

	public lotus.domino.ViewEntry getFirst() {
		current = null;
		for (ViewEntry e : entries) {
			if (visible(e)) {
				current = e;
				break;
			}
		}
		return current;
	}

	public lotus.domino.ViewEntry getCurrent() {
		return current;
	}

	public boolean gotoNext() {
		return move(step(1));
	}

	public boolean gotoPrev() {
		return move(step(-1));
	}

	public boolean gotoNextSibling() {
		return move(sibling(1));
	}

	public boolean gotoPrevSibling() {
		return move(sibling(-1));
	}

	public boolean gotoChild() {
		if (current == null || current.children.isEmpty() || current.getIndentLevel() + 1 > maxLevel) {
			return false;
		}
		return move(current.children.get(0));
	}

	public boolean gotoParent() {
		if (current == null || current.parent == null || current.parent == scope || current.parent.position.length == 0) {
			return false;
		}
		return move(current.parent);
	}

	public lotus.domino.ViewEntry getNext() {
		return gotoNext() ? current : null;
	}

	public lotus.domino.ViewEntry getChild() {
		return gotoChild() ? current : null;
	}

	public lotus.domino.ViewEntry getNextSibling() {
		return gotoNextSibling() ? current : null;
	}

	/** Moves to the entry at a position such as "2.1" (separator given); false when there is none. */
	public boolean gotoPos(String position, char separator) {
		for (ViewEntry e : entries) {
			if (e.getPosition(separator).equals(position)) {
				current = e;
				return true;
			}
		}
		return false;
	}

	public lotus.domino.ViewEntry getPos(String position, char separator) {
		return gotoPos(position, separator) ? current : null;
	}

	public int skip(int count) {
		int done = 0;
		while (done < count && gotoNext()) {
			done++;
		}
		return done;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int level) {
		this.maxLevel = level;
	}

	public int getEntryOptions() {
		return entryOptions;
	}

	public void setEntryOptions(int options) {
		this.entryOptions = options;
	}

	/** Read-ahead hint: the whole tree is in memory here. */
	public void setBufferMaxEntries(int max) {
		// nothing to buffer
	}

	/** Read-ahead hint: the whole tree is in memory here. */
	public void setCacheGuidance(int max, int type) {
		// nothing to cache
	}

	/** Read-ahead hint: the whole tree is in memory here. */
	public void setAutoExpandGuidance(int max, int[] collapsed, int[] expanded) {
		// nothing to expand ahead
	}

	public void recycle() {
		// nothing held
	}
}
