/*
 * Keeps the most recent view roots of a user in memory, in a ViewHolder stored in the conversation
 * map when the context has a conversation, otherwise in the session map. Saving a view adds the
 * current root to the newest end of a fixed-size list and drops the oldest entry when the list is
 * full. Restoring looks the view key up from newest to oldest. Views whose state is "delta" or
 * "deltaex" are kept as a state map rather than a live root, and are rebuilt through the view
 * handler when restored.
 */
package com.ibm.xsp.application;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.Conversation;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.core.CoreLogger;
import com.ibm.xsp.core.ResourceHandler;
import com.ibm.xsp.util.TypedUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.faces.application.StateManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * A basic State manager.
 * This state manager keep a list of the last views.
 * Note: This list is stored in the conversation or in session.
 */
public class BasicStateManagerImpl extends AbstractStateManager {

	public static final String SESSION_KEY = "__XSP_STATE_BASIC";

	/**
	 * Capacity of each new ViewHolder; the no-arg constructor sets 4.
	 */
	private int maxViews;
	
	public BasicStateManagerImpl() {
		this.maxViews = 4; // 4 view in list by default
	}
	public BasicStateManagerImpl(StateManager impl, int maxViews) {
		super(impl);
		this.maxViews = maxViews;
	}

    public int getMaxViews() {
		return maxViews;
	}
	
	@Override
    public UIViewRoot doRestoreView(FacesContext context, String viewId, String renderKitId) {
		// Get the view holder
        ViewHolder viewHolder = (ViewHolder)getMap(context).get(SESSION_KEY);
    	if(viewHolder==null) {
    		return null;
    	}
    	// See if we have the view id
    	return viewHolder.get(context,viewId);
    }
	
	@Override
    public StateManager.SerializedView doSaveSerializedView(FacesContext context) {
		Map<String,Object> map = getMap(context);
        ViewHolder viewHolder = (ViewHolder)map.get(SESSION_KEY);
        // A holder built by the no-arg constructor has null _entries, because readExternal reads
        // nothing; such a holder is replaced by a fresh one.
        if(viewHolder==null || viewHolder._entries==null) {
        	viewHolder = new ViewHolder(getMaxViews());
        }
        viewHolder.add(context,context.getViewRoot());
        // Put back every time so that a holder created just above is found by the next restore.
        map.put(SESSION_KEY,viewHolder);
        // Nothing is handed back as a serialized view, because the state lives only in the map.
        return null;
    }
    
	@Override
    public void doResetState(FacesContext context) {
        getMap(context).remove(SESSION_KEY);
    }
    
    /**
     * Picks the conversation map when there is one, so each conversation keeps its own view list;
     * otherwise all views of the session share one list.
     */
    private Map<String,Object> getMap(FacesContext ctx) {
    	// Save XPages data in conversation space if possible
    	if(ctx instanceof FacesContextExImpl) {
    		Conversation conv = ((FacesContextExImpl)ctx).getConversation();
    		if(conv!=null) {
    			return conv.getConversationMap();
    		}
    	}
        return TypedUtil.getSessionMap(ctx.getExternalContext());
    }

	//##################################################################
    //## ViewHolder
    //##################################################################
    
	public static final class ViewHolder implements Externalizable {
		private static final long serialVersionUID = 1L;

	/**
	 * A live entry has viewRoot set; a serialized entry has viewRoot null and stateMap set.
	 */
	private static class PageEntry {
		String viewId;
		UIViewRoot		viewRoot;
		UIViewRootEx.StateMapImpl	stateMap;
		boolean			dirty; // Indicate that the page has been restored since it was last cleaned
	}

	    /**
	     * Number of used slots; _entries[0] is the oldest and _entries[_count-1] the newest.
	     */
	    private int _count;
	    private PageEntry[] _entries;
	    
	    public ViewHolder() {} // For serialization
	    ViewHolder(int initialSize) {
	    	_entries = new PageEntry[initialSize];
	    }
	    
	    public UIViewRoot get(FacesContext context, String viewId) {
	    	for(int i=_count-1; i>=0; i--) {
	    		PageEntry pi = _entries[i];
	    		// Looking for the last view (we're working with a stack here...)
	    		if(pi.viewId.equals(viewId)) {
	    			// Marks the root as used again, so the next add cleans its transient data.
	    			pi.dirty = true;
	    			if(pi.viewRoot!=null) {
	    				return pi.viewRoot;
	    			} else {
	    				// The rebuilt root is not stored back in the entry, so each restore of a
	    				// serialized entry creates a new view root.
	    				return deserializeView(context,pi.stateMap);
	    			}
	    		}
	    	}
	    	return null;
	    }
	    /**
	     * Scans downward so that shifting the tail after a removal never moves an entry that has
	     * not been visited yet.
	     */
	    public void add(FacesContext context, UIViewRoot viewRoot) {
	    	
	    	// Add the last view at the end of the view in the array
	    	for(int i=_count-1; i>=0; i--) {
	    		PageEntry pi = _entries[i];
	    		if(pi.viewRoot==viewRoot || StringUtil.equals(pi.viewId,UniqueViewIdManager.getViewKey(viewRoot))) {
	    			// Remove it from the hist
	    			_count--;
	    			// Example: with _count 3 and a match at i=1, _count becomes 2 and one element,
	    			// entries[2], moves to entries[1].
	    			System.arraycopy(_entries, i+1, _entries, i, _count-i);
	    		} else {
	    			if(pi.viewRoot!=null) {
	    				if(pi.viewRoot instanceof UIViewRootEx) {
	    					UIViewRootEx vr = (UIViewRootEx)pi.viewRoot;
		    				// Older "delta" views are turned into a state map and their live root
		    				// is dropped to save memory.
		    				if(StringUtil.equals(vr.getViewState(),"delta")) {
		    					pi.stateMap = serializeView(context,vr);
		    					pi.viewRoot = null;
		    				} else {
		    					if(pi.dirty) {
		    						pi.dirty = false;
		    						vr._xspCleanTransientData();
		    					}
		    				}
	    				}
	    			}
	    		}
	    	}
    		// Full list: drop the oldest. Example: maxViews 4 and _count 4 gives _count 3, entries
    		// 1..3 move to 0..2, and the new entry takes slot 3.
    		if(_count==_entries.length) {
    			_count--;
    			System.arraycopy(_entries, 1, _entries, 0, _count);
    		}
    		PageEntry pi = _entries[_count++] = new PageEntry();
    		pi.viewId = UniqueViewIdManager.getViewKey(viewRoot);
			if(viewRoot instanceof UIViewRootEx) {
				UIViewRootEx vr = (UIViewRootEx)viewRoot;
				// "deltaex" views are serialized at once, so the new entry keeps no live root.
				if(StringUtil.equals(vr.getViewState(),"deltaex")) {
					pi.stateMap = serializeView(context,vr);
					return;
				}
			}
			if(viewRoot instanceof UIViewRootEx) {
				((UIViewRootEx)viewRoot)._xspCleanTransientData();
			}
			// Every other view stays live, with its transient data already cleaned.
			pi.viewRoot = viewRoot;
	    }
    	
	    private UIViewRootEx.StateMapImpl serializeView(FacesContext context, UIViewRootEx vr) {
			// Get  the state map and initialize the state map for saving
			UIViewRootEx.StateMapImpl sm = vr._xspGetStateMap();
			// Save the view into this map
			sm.savingView(vr);
			return sm;
		}
	    /**
	     * The state map is set on the context while the view handler creates the view, and is
	     * cleared in finally even if creation or restoring fails.
	     */
	    private UIViewRoot deserializeView(FacesContext context, UIViewRootEx.StateMapImpl sm) {
			((FacesContextExImpl)context).setRestoringStateMap(sm);
			try {
				UIViewRootEx viewRoot = (UIViewRootEx)context.getApplication().getViewHandler().createView(context, sm.getViewId());
				sm.restoringView(viewRoot);
				return viewRoot;
			} finally {
				((FacesContextExImpl)context).setRestoringStateMap(null);
			}
	    }
	    
	    /**
	     * The items are PageEntry objects, not view roots; toString(Object) turns each into text.
	     */
	    public Object[] getViewRoots() {
	    	Object[] views = new Object[_count];
	    	System.arraycopy(_entries, 0, views, 0, _count);
	    	return views;
	    }
	    
        /**
         * Prefers the request URL of a live UIViewRootEx, then the view id of another live root,
         * then the URL stored in the state map, and returns "" when none of them is set.
         */
        public String toString(Object item) {
        	PageEntry pi = (PageEntry)item;
        	if(pi.viewRoot instanceof UIViewRootEx) {
        		return ((UIViewRootEx)pi.viewRoot).getRequestUrl();
        	}
        	if(pi.viewRoot!=null) {
        		return pi.viewRoot.getViewId();
        	}
        	if(pi.stateMap!=null) {
        		return pi.stateMap.getRequestUrl();
        	}
        	return "";
        }
        
    	@Override
        public String toString() {
    		StringBuilder b = new StringBuilder();
    		b.append(super.toString());
    		b.append(' ');
    		if(_count!=0) {
    			b.append("VIEW LIST: ");
	    		for(int i=0; i<_count; i++) {
    				if(i>0) {
    					b.append(",");
    				}
					PageEntry pi = _entries[i];
    				b.append(pi.viewId);
	    		}
    		} else {
    			b.append("(empty)");
    		}
    		return b.toString();
    	}
    	
    	/**
    	 * Writes no data and only logs a warning, so a holder written this way comes back empty.
    	 */
    	public void writeExternal(ObjectOutput out) throws IOException {
    		if(CoreLogger.get().isWarnEnabled()) {
    			String msg = ResourceHandler.getLoggingString("warn.BasicStateManagerImpl.Viewstatesavingisnotenabledswitch");
    			CoreLogger.get().warn(msg);
    		}
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	}
	}

}
