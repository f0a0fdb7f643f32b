/*
 * Hands out the shared Domino document property resolver for lotus.domino.Document data and
 * returns null for any other object.
 */
package com.ibm.xsp.model.domino;

import com.ibm.xsp.el.PropertyResolverFactory;

import javax.faces.el.PropertyResolver;

import lotus.domino.Document;

public class DominoPropertyResolverFactory implements PropertyResolverFactory {

    public PropertyResolver getPropertyResolver(Object data) {
        // For documents
        if(data instanceof Document) {
            return DominoDocumentPropertyResolver.instance;
        }
        return null;
    }
    
}
