// Stand-in for the desktop client platform: search bar action running a query.
package com.ibm.rcp.search.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import com.ibm.rcp.search.engines.data.SearchQuery;

public abstract class SearchQueryAction extends Action {
	public SearchQueryAction(String id, String text, ImageDescriptor image) {
		super(text, image);
		setId(id);
	}

	public abstract void search(SearchQuery query);
}
