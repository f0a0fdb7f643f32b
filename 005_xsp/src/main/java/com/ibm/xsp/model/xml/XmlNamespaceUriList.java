/*
 * Keeps an ordered list of prefix-to-URI mappings and offers them as a NamespaceContext for XPath
 * evaluation, built on demand over the live list. The list can cross requests in two ways: as a
 * JSF state array through saveState and restoreState, or as a stream of UTF strings through
 * serialize and deserialize. Each pair reads only its own format, so they cannot be mixed. Single
 * lookups scan in insertion order, so the first matching entry wins.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.xml.NamespaceContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.StateHolder;
import javax.faces.context.FacesContext;

/**
 *  Xml Namespaces mappings list.
 *  <p>
 *  This class implement the JavaServer Faces {@link javax.faces.component.StateHolder}
 *  interface. This is used for the ViewState persistence between requests.
 *  </p>
 */
public class XmlNamespaceUriList implements StateHolder {

    /**
     * Entries stay in insertion order and duplicates are kept. The NamespaceContext reads this
     * same list on each lookup, so entries added later are seen by a context already handed out.
     */
    private List    _list = new ArrayList();
    /**
     * When set, saveState returns null and restoreState ignores its input; serialize and
     * deserialize do not check it.
     */
    private boolean _transientFlag;

    /**
     * <p>Adds new mapping into a namespace mappings list.</p>
     *
     * @param xmlNsUri the namespace mapping to add
     */
    public void addNamespaceUri(XmlNamespaceUri xmlNsUri) {
        _list.add(xmlNsUri);
    }

    public int size() {
        return _list.size();
    }

    /**
     * <p>Gets the {@link com.ibm.commons.xml.NamespaceContext} corresponding to this mapping list.</p> 
     *
     * @return the {@link com.ibm.commons.xml.NamespaceContext} corresponding to this mapping list
     */
    public NamespaceContext getNamespaceContext() {
        // An empty list gives null rather than a context, so callers must cope with having no
        // namespace context at all.
        if (_list == null || _list.isEmpty()) {
            return null;
        }
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                XmlNamespaceUri xmlNsUri = null;
                Iterator i = _list.iterator();
                while (i.hasNext()) {
                    xmlNsUri = (XmlNamespaceUri) i.next();
                    // A null prefix matches only an entry whose prefix is null; otherwise equals
                    // is used, and the first hit wins, e.g. entries (a,u1),(a,u2) give u1 for "a".
                    if (prefix == null) {
                        if (xmlNsUri.getPrefix() == null)
                            return xmlNsUri.getUri();
                    } else {
                        if (prefix.equals(xmlNsUri.getPrefix()))
                            return xmlNsUri.getUri();
                    }
                }
                return null;
            }
            
            public String getPrefix(String namespaceURI) {
                XmlNamespaceUri xmlNsUri = null;
                Iterator i = _list.iterator();
                while (i.hasNext()) {
                    xmlNsUri = (XmlNamespaceUri) i.next();
                    // Reverse of getNamespaceURI: a null URI matches only an entry with a null
                    // URI, and the first entry with an equal URI supplies the prefix.
                    if (namespaceURI == null) {
                        if (xmlNsUri.getUri() == null)
                            return xmlNsUri.getPrefix();
                    } else {
                        if (namespaceURI.equals(xmlNsUri.getUri()))
                            return xmlNsUri.getPrefix();
                    }
                }
                return null;
            }
    
            public Iterator getPrefixes(String namespaceURI) {
                List prefixes = new ArrayList();
                XmlNamespaceUri xmlNsUri = null;
                Iterator i = _list.iterator();
                while (i.hasNext()) {
                    xmlNsUri = (XmlNamespaceUri) i.next();
                    // Unlike the single lookups, every matching entry contributes, so a URI listed
                    // under prefixes a and b yields both; a prefix listed twice with that URI
                    // appears twice.
                    if (namespaceURI == null) {
                        if (xmlNsUri.getUri() == null)
                            prefixes.add(xmlNsUri.getPrefix());
                    } else {
                        if (namespaceURI.equals(xmlNsUri.getUri()))
                            prefixes.add(xmlNsUri.getPrefix());
                    }
                }
                return prefixes.iterator();
            }

            public Iterator getPrefixes() {
                List prefixes = new ArrayList();
                XmlNamespaceUri xmlNsUri = null;
                Iterator i = _list.iterator();
                while (i.hasNext()) {
                    xmlNsUri = (XmlNamespaceUri) i.next();
                    // Repeated prefixes are collapsed to one while keeping first-seen order; a
                    // null prefix can appear once too.
                    if (!prefixes.contains(xmlNsUri.getPrefix()))
                        prefixes.add(xmlNsUri.getPrefix());
                }
                return prefixes.iterator();
            }

        };
    }

    public boolean isTransient() {
        return _transientFlag;
    }

    public void setTransient(boolean transientFlag) {
        _transientFlag = transientFlag;
    }

    public Object saveState(FacesContext context) {
        if (isTransient()) {
            return null;
        }
        // The layout is [count, state of entry 0, state of entry 1, ...], one slot longer than the
        // list; restoreState relies on this exact order.
        Object[] state = new Object[_list.size() + 1];

        // save size
        state[0] = _list.size();
        
        // save each XmlNamespaceUri objects
        for (int i = 0; i < state.length - 1; i++) {
            state[i + 1] = ((XmlNamespaceUri) _list.get(i)).saveState(context);
        }

        return state;
    }
    
    public void restoreState(FacesContext context, Object state) {
        if (isTransient()) {
            return;
        }
        // The Integer count in slot 0 decides how many entries are rebuilt. Each one is a new
        // XmlNamespaceUri restored from its own slot, replacing whatever the list held.
        Object[] values = (Object[]) state;

        // restore size
        int size = ((Integer) values[0]).intValue();
        
        // restore each XmlNamespaceUri objects
        _list.clear();
        XmlNamespaceUri xmlNsUri = null;
        for (int i = 0; i < size; i++) {
            xmlNsUri = new XmlNamespaceUri();
            xmlNsUri.restoreState(context, values[i + 1]);
            _list.add(xmlNsUri);
        }
    }
    
    public void serialize(ObjectOutput out)
                                           throws IOException {
        // save size
        XmlNamespaceUri xmlNsUri = null;
        // The stream format is the entry count, then prefix and URI for each entry in list order,
        // which deserialize reads back in the same sequence.
        out.writeInt(_list.size());

        // save each XmlNamespaceUri objects
        Iterator i = _list.iterator();
        while(i.hasNext()) {
            xmlNsUri = (XmlNamespaceUri) i.next();
            out.writeUTF(xmlNsUri.getPrefix());
            out.writeUTF(xmlNsUri.getUri());
        }        
    }
    
    public void deserialize(ObjectInput in)
                                           throws IOException {
        // restore the size
        _list.clear();
        // The list is emptied first, so a deserialized list never mixes old and streamed entries.
        int size = in.readInt();
        
        // restore each XmlNamespaceUri objects
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the first string read is passed first;
            // this matches serialize, which writes the prefix before the URI.
            _list.add(new XmlNamespaceUri(in.readUTF(), in.readUTF()));
        }        
    }

}
