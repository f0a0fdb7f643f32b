// Stand-in for the server-side script engine (com.ibm.jscript): a function declared in a script.
package com.ibm.jscript.ASTTree;

public abstract class ASTFunction extends ASTNode {
}
