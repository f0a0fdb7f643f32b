/*
 * Faces exception that wraps the cause of a server-side JavaScript failure.
 */
package com.ibm.xsp.javascript;

import com.ibm.xsp.FacesExceptionEx;

/**
 * JavaScript exception.
 */
public class JavaScriptException extends FacesExceptionEx {
    private static final long serialVersionUID = -52162651462131118L;

    /**
     * Keeps the given throwable as the cause.
     */
    public JavaScriptException(Throwable t) {
        super(t);
    }
}
