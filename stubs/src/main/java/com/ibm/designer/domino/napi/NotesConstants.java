// Stand-in for the database's native API: constants of the design-level native API.
package com.ibm.designer.domino.napi;

public interface NotesConstants {
}
