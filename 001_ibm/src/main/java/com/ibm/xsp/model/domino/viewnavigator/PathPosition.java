/*
 * Holds a row's place in a tree of view entries as two values: a zero-based flat index counting
 * rows in display order, and a dotted view path such as "1.2.5". When managesNoteID returns true,
 * which only a subclass can arrange since this class returns false, the path is stored with "#"
 * and the hex note id appended, and the path and note-id getters split it apart again. The static
 * helpers parse such strings, and writeExternal and readExternal keep both fields in one fixed
 * order.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import lotus.domino.NotesException;
import lotus.domino.ViewEntry;

public class PathPosition implements Externalizable {

    /**
     * Flat index of the entry in the tree (starts at 0).
     */
    private int     _flatIndex;

    /**
     * Position of the entry in the view, as a full path, separated by a dot.
     * 
     * <p>
     * For instance: 1.2.5
     * </p>
     */
    private String  _viewPosition;

    /**
     * Fields must be read back in the order written: index first, then path.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(_flatIndex);
        out.writeObject(_viewPosition);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _flatIndex = in.readInt();
        _viewPosition = (String)in.readObject();
    }

    /**
     * A public no-argument constructor is needed for Externalizable deserialization.
     */
    public PathPosition() {
    }

    /**
     * With managesNoteID false here, noteID is ignored and the path is stored as given.
     */
    public PathPosition(int pathIndex, String viewPosition, String noteID) {
        _flatIndex = pathIndex;
        if (managesNoteID()) {
            _viewPosition = viewPosition + '#' + noteID;
        } else {
            _viewPosition = viewPosition;
        }
    }

    public PathPosition(int pathIndex, String viewPosition) {
        this(pathIndex, viewPosition, null);
    }

    public PathPosition(PathPosition from) {
        _flatIndex = from._flatIndex;
        _viewPosition = from._viewPosition;
    }

    /**
     * @return true if the noteID is appended to the view position
     */
    protected boolean managesNoteID() {
        return false;
    }

    public void init(PathPosition pos) {
        _flatIndex = pos._flatIndex;
        _viewPosition = pos._viewPosition;
    }

    public void initFirst(ViewEntry ve) throws NotesException {
        _flatIndex = 0;
        setViewPosition(ve);
    }

    /**
     * Places the position on the first row: flat index 0, view position "1".
     */
    public void initFirst() {
        _flatIndex = 0;
        _viewPosition = "1";
    }

    public int getFlatIndex() {
        return _flatIndex;
    }

    public void setFlatIndex(int flatIndex) {
        _flatIndex = flatIndex;
    }

    public void incFlatIndex() {
        _flatIndex++;
    }

    public void decFlatIndex() {
        _flatIndex--;
    }

    /**
     * Returns the stored string as is, including any "#noteID" suffix, unlike getViewPositionPath.
     */
    public String getViewFullPosition() {
        return _viewPosition;
    }

    public String getViewPosition() {
        return _viewPosition;
    }

    public void setViewPosition(String viewPosition) {
        _viewPosition = viewPosition;
    }

    public void setViewPosition(PathPosition p) {
        _viewPosition = p._viewPosition;
    }

    @SuppressWarnings("unused")
    private void printViewPosition() {
        System.out.println(_flatIndex + "/" + _viewPosition);
    }

    /**
     * The position text comes from the entry with '.' as separator, for instance "1.2.5".
     */
    public void setViewPosition(ViewEntry ve) throws NotesException {
        String viewPosition = ve.getPosition('.');
        if (managesNoteID()) {
            String noteID = ve.getNoteID();
            _viewPosition = viewPosition + '#' + noteID;
        } else {
            _viewPosition = viewPosition;
        }
    }

    public String getViewPositionPath() {
        if (managesNoteID()) {
            return getViewPositionPath(_viewPosition);
        } else {
            return _viewPosition;
        }
    }

    /**
     * Returns 0 when no note id is managed.
     */
    public int getViewPositionNoteId() {
        if (managesNoteID()) {
            return getViewPositionNoteId(_viewPosition);
        } else {
            return 0;
        }
    }

    public int getDepth() {
        return getDepth(_viewPosition);
    }

    /**
     * Example: "1.2#1f2" gives "1.2"; a string without '#' comes back unchanged, and null gives
     * null.
     */
    public static String getViewPositionPath(String position) {
        if (position != null) {
            int pos = position.indexOf('#');
            if (pos >= 0) {
                return position.substring(0, pos);
            }
            return position;
        }
        return null;
    }

    public static int getViewPositionNoteId(String position) {
        if (position != null) {
            int pos = position.indexOf('#');
            if (pos >= 0) {
                return parseNoteID(position.substring(pos + 1));
            }
        }
        return 0;
    }

    /**
     * Counts dots before any '#': "1.2.5#1f2" has depth 3 and "1" has depth 1. The position must
     * not be null.
     */
    public static int getDepth(String position) {
        int depth = 1;

        int count = position.length();
        for (int i = 0; i < count; i++) {
            char c = position.charAt(i);
            if (c == '.') {
                depth++;
            } else if (c == '#') {
                break;
            }
        }
        return depth;
    }

    /**
     * Parsed as a long and then masked, so ids with the high bit set, such as "80000004", wrap to
     * a negative int instead of overflowing int parsing.
     */
    public static int parseNoteID(String noteID) {
        int id = (int)(Long.parseLong(noteID, 16) & 0xFFFFFFFFL);
        return id;
    }

    /**
     * Masking turns a negative int back into its unsigned hex form, so
     * toStringNoteID(parseNoteID("80000004")) returns "80000004".
     */
    public static String toStringNoteID(int noteID) {
        return Long.toString(noteID & 0xFFFFFFFFL, 16);
    }
}
