// Stand-in for the document database API: native API, constants of the design-level native API.
package com.ibm.designer.domino.napi;

public interface NotesConstants {
}
