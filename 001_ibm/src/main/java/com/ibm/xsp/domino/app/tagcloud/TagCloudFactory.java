package com.ibm.xsp.domino.app.tagcloud;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.util.CustomControlUtils;

import java.util.Map;

public class TagCloudFactory {
	/** Returns a tagcloud for this app from the SSJS/EL computed properties */
	public static TagCloud getTagCloud(Object propertyMap) {
		return getTagCloud(propertyMap, true);
	}
	public static TagCloud getTagCloud(Object propertyMap, boolean waitForCompletion) {
		// No Notes context, no tag cloud
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		if(ctx==null) {
			return null;
		}
		
		// Check the database
		String database = CustomControlUtils.getString(propertyMap, "database", null); //$NON-NLS-1$
		// Only the current application's database is accepted, so the key below always gets an
		// empty database part.
		if(StringUtil.isNotEmpty(database)) {
			// We don't support external database
			throw new FacesExceptionEx(null, ResourceHandler.getString("TagCloudFactory.TheTagCloudcontrolcannotgetthedat")); //$NON-NLS-1$
		}
		// Get the view name and compute the tag cloud key based on that value
		String viewName = CustomControlUtils.getString(propertyMap, "viewName", null); //$NON-NLS-1$
		String tcId = getTagCloudKey(database, viewName);

		// Get the cloud map from the module
		Map<String, Object> appScope = ctx.getModule().getAttributes();
		TagCloudContainer container = (TagCloudContainer)appScope.get(tcId);
		if(container==null) {
		    // Double-checked creation under the scope lock ensures that only one container per key
		    // is ever stored.
		    synchronized(appScope) {
		    	container = (TagCloudContainer)appScope.get(tcId);
		        if( container==null ) {
		        	container = new TagCloudContainer();
		            // Safe ordering
		            appScope.put(tcId, container);
		        }
		    }
		}
		// At this point, we do not need to lock on the application map anymore
		// Default: use the cache version
		TagCloudContent content = container.tc;

		// If there is no content, then we need to load it synchronisly
		if(content==null) {
		    synchronized(container) {
		    	content = container.tc;
		        if(content==null) {
		        	// The first load is synchronous and the new content is published through the
		        	// container. The returned cloud reads container.tc because refresh may have
		        	// failed and left it null.
		        	content = new TagCloudContent(ctx.getModule(), tcId, propertyMap);
		            content.refresh(container, true);
		            return new TagCloud(tcId, container.tc);
		        }
		    }
		}

		// Check if we need to asynchronously update the cloud
		boolean wait = waitForCompletion || content.shouldWaitForCompletion();
		// If not waiting for completion, just return the cached version
		if(!wait) {
			return new TagCloud(tcId, content);
		}
	
		// Check if we need to update the content
		if(!content.needsRefresh()) {
			return new TagCloud(tcId, content);
		}
	    
	    synchronized(container) {
	    	// Lets double check that nobody changed the value in the cache
	    	TagCloudContent content2 = container.tc;
	    	// Another thread replaced the content while this one waited for the lock, so its
	    	// result is returned instead of refreshing again.
	    	if(content2!=content) {
	    		return new TagCloud(tcId, content2);
	    	}
	    		
	    	// If we need an asynchronous update
	    	if(!wait) {
	    		// Already asynchronously updating, do nothing
		        if(content.isConstructing() || content.isRefreshing()) {
		        	return new TagCloud(tcId, content);
		        }
	    		content.refresh(container, false);
	        	return new TagCloud(tcId, content);
	    	}
	    	
			// Otherwise synchronously update
	    	// Already asynchronously updating, do nothing
	        if(content.isConstructing() || content.isRefreshing()) {
	        	return new TagCloud(tcId, content);
	        }
	        content.refresh(container, true);
        	// container.tc holds the refreshed content, or the previous one if the refresh threw.
        	return new TagCloud(tcId, container.tc);
	    }
	}

	static TagCloudContent getTagCloud(NSFComponentModule module, String tcId) {
		@SuppressWarnings("unchecked")
		Map<String, Object> appScope = module.getAttributes();
		TagCloudContainer container = (TagCloudContainer)appScope.get(tcId);
		return (container!=null) ? container.tc : null;
	}
	static void setTagCloud(NSFComponentModule module, String tcId, TagCloudContent tc) {
		@SuppressWarnings("unchecked")
		Map<String, Object> appScope = module.getAttributes();
		TagCloudContainer container = (TagCloudContainer)appScope.get(tcId);
		if(container!=null) {
			container.tc=tc;
		}
	}

	private static String getTagCloudKey(String databaseName, String viewName) {
		// Create a unique key based on the database name and view name
		String tcId = "com.lotus.ccTagCloudex."+((databaseName!=null)?databaseName:"")+"_"+(viewName); //$NON-NLS-1$ //$NON-NLS-2$
		return tcId;
	}
}
