/*
 * Holds a widget definition: descriptive text, sizing, resources, events, payload definitions,
 * parameters, attributes, options and one WidgetMode per display mode. The page for each mode
 * (view, edit, help, full page) lives in a WidgetMode entry in the modes list. The old single page
 * fields are moved into that list the first time the matching getter finds no page there. Getters
 * create a missing mode entry as a side effect, so reading a page can add to the modes list. List
 * getters return the live lists, so callers change the widget itself.
 */
package com.ibm.xsp.mum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Widget {

	/**
	 * Not read by getPageType, which takes the page type from the view mode.
	 */
	private int pageType;
	
	private int type;

	private String name;

	private String scope;

	private String height;

	private String page;

	private String fullPage;

	private String editPage;

	private String helpPage;

	private String width;

	private String title;

	private String scrolling;

	private String description;
	
	private String author;
	
	private String email;
	
	private String version;
	
	private String url;

	private boolean geneditPage;

	/**
	 * Defaults to true, and no setter is shown, so it stays true unless set by other means, such
	 * as deserialization.
	 */
	private boolean allowInstanceContent = true;

	private ArrayList<WidgetResource> resources = new ArrayList<WidgetResource>();

	private ArrayList<WidgetPublishedEvent> publishedEvents = new ArrayList<WidgetPublishedEvent>();

	private ArrayList<WidgetPayloadDef> payloadDef = new ArrayList<WidgetPayloadDef>();

	/**
	 * Sized to the number of known mode names, since each mode index is expected to appear at most
	 * once.
	 */
	private ArrayList<WidgetMode> modes = new ArrayList<WidgetMode>(WidgetMode.MODES.length);

	private ArrayList<WidgetAttribute> attributes = new ArrayList<WidgetAttribute>();

	private ArrayList<WidgetParameter> parameters = new ArrayList<WidgetParameter>();

	private ArrayList<WidgetParameterValues> paramValues = new ArrayList<WidgetParameterValues>();

	/**
	 * Stays null until addOption is called, and prepareForSerialization sets an empty list back to
	 * null.
	 */
	private ArrayList<WidgetOptions> options;
	
	private Object openSocial;

	public Widget() {
	}

	public void prepareForSerialization() {
		if(options!=null && options.isEmpty()) {
		    options = null; // don't output an empty list
		}
	}

	/**
	 * The page is kept in the old field, not in a mode, and moves into the view mode on the first
	 * getPage call; for example, name "chart" gives scope "xsp_chart".
	 */
	public Widget(String name, final String page, int type) {
		this.name = name;
		this.page = page;
		this.type = type;
		this.scope = "xsp_" + name;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Gets the name of one instance of a Widget.
	 * 
	 * @return Returns a String
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param newName
	 *            The name to set.
	 */
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Gets the scope
	 * 
	 * @return Returns a String
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @param newScope
	 *            The scope to set.
	 */
	public void setScope(String newScope) {
		this.scope = newScope;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getScrolling() {
        return scrolling;
    }

	public void setScrolling(String scrolling) {
        this.scrolling = scrolling;
    }

	/**
	 * Gets the viewPage
	 * 
	 * @return Returns a String
	 */
	public String getPage() {
		// ensureMode adds an empty view mode if there is none, so this call can change the modes
		// list.
		String needsMigrating = ensureMode(WidgetMode.VIEW_MODE_IX).getPage();
		if (needsMigrating == null) {
			// An old page value is moved only when it is non-empty; it stays in the old field, but
			// the mode entry now has a page, so the move does not run again.
			if (page != null && page.length() > 0) {
				setPage(page);
			}
		}
		// getMode finds the entry that ensureMode added, so the result is not null here.
		return getMode(WidgetMode.VIEW_MODE_IX).getPage();
	}

	public void setPage(String newPage) {
		this.ensureMode(WidgetMode.VIEW_MODE_IX).setPage(newPage);
	}

    public int getPageType() {
        // Returns the view mode's page type, creating the view mode if it is missing.
        return this.ensureMode(WidgetMode.VIEW_MODE_IX).getPageType();
    }

    /**
	 * Gets the editPage
	 * 
	 * @return Returns a String
	 */
	public String getEditPage() {
		// Moves an old editPage value into the edit mode, in the same way as getPage.
		String needsMigrating = ensureMode(WidgetMode.EDIT_MODE_IX).getPage();
		if (needsMigrating == null) {
			if (editPage != null && editPage.length() > 0) {
				setEditPage(editPage);
			}
		}
		return getMode(WidgetMode.EDIT_MODE_IX).getPage();
	}

	public void setEditPage(String editPage) {
		this.ensureMode(WidgetMode.EDIT_MODE_IX).setPage(editPage);
	}

	/**
	 * Gets the helpPage
	 * 
	 * @return Returns a String
	 */
	public String getHelpPage() {
		// Moves an old helpPage value into the help mode, in the same way as getPage.
		String needsMigrating = ensureMode(WidgetMode.HELP_MODE_IX).getPage();
		if (needsMigrating == null) {
			if (helpPage != null && helpPage.length() > 0) {
				setHelpPage(helpPage);
			}
		}
		return getMode(WidgetMode.HELP_MODE_IX).getPage();
	}

	public void setHelpPage(String helpPage) {
		this.ensureMode(WidgetMode.HELP_MODE_IX).setPage(helpPage);
	}

	/**
	 * Gets the fullPage
	 * 
	 * @return Returns a String
	 */
	public String getFullPage() {
		// Moves an old fullPage value into the full-page mode, in the same way as getPage.
		String needsMigrating = ensureMode(WidgetMode.FULLPAGE_MODE_IX).getPage();
		if (needsMigrating == null) {
			if (fullPage != null && fullPage.length() > 0) {
				setFullPage(fullPage);
			}
		}
		return getMode(WidgetMode.FULLPAGE_MODE_IX).getPage();
	}

	public void setFullPage(String fullPage) {
		this.ensureMode(WidgetMode.FULLPAGE_MODE_IX).setPage(fullPage);
	}

	/**
	 * Gets the geneditPage
	 * 
	 * @return Returns a boolean
	 */
	public boolean isGeneditPage() {
		return geneditPage;
	}

	/**
	 * @param geneditPage
	 *            The geneditPage to set.
	 */
	public void setGeneditPage(boolean geneditPage) {
		this.geneditPage = geneditPage;
	}

	public List<WidgetResource> getResources() {
		return resources;
	}

	public List<WidgetPublishedEvent> getPublishedEvents() {
		return publishedEvents;
	}

	public List<WidgetPayloadDef> getPayloadDef() {
		return payloadDef;
	}

	public List<WidgetParameter> getParameter() {
		return parameters;
	}

	public List<WidgetParameterValues> getParamValues() {
		return paramValues;
	}

	/**
	 * @return Returns a List<WidgetMode>
	 */
	public List<WidgetMode> getModes() {
		return modes;
	}

	/**
	 * Indexes outside 0 to FULLPAGE_MODE_IX return null without searching the list.
	 */
	public WidgetMode getMode(int mode_ix) {
		if (mode_ix < 0)
			return null;
		if (mode_ix > WidgetMode.FULLPAGE_MODE_IX)
			return null;
		if (modes == null)
			return null;

		// get relevant mode

		for (Iterator iterator = modes.iterator(); iterator.hasNext();) {
			// getModeId works out the index from the mode name on entries that were loaded by name
			// only.
			WidgetMode wm = (WidgetMode) iterator.next();
			// A mode matches if its mode id is the same
			if (wm.getModeId() == mode_ix) {
				// The first matching entry wins if the list holds duplicates.
				return wm;
			}
		}
		return null;
	}

	/**
	 * Returns the mode with the given index or if not present creates a new one
	 * 
	 * @param mode_ix
	 */
	private WidgetMode ensureMode(int mode_ix) {
		WidgetMode wm = getMode(mode_ix);
		if (wm == null) {
			wm = new WidgetMode(mode_ix);
			// The new entry is added to the list, so later lookups find it, and the page getters
			// rely on this.
			modes.add(wm);
		}
		return wm;
	}

	/**
	 * @return Returns a List<WidgetAttribute>
	 */
	public List<WidgetAttribute> getAttributes() {
		return attributes;
	}

	public List<WidgetOptions> getOptions() {
		return options;
	}

	public void addOption(WidgetOptions option) {
		if (options == null) {
			options = new ArrayList<WidgetOptions>();
		}
		// The list is created only when the first option is added.
		options.add(option);
	}

	/**
	 * Gets the allowInstanceContent
	 * 
	 * @return Returns a boolean
	 */
	public boolean isAllowInstanceContent() {
		return allowInstanceContent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Gets the OpenSocial data
	 * @return Returns a Object
	 */
	public Object getOpenSocial() {
		return openSocial;
	}

	public void setOpenSocial(String openSocial) {
		this.openSocial = openSocial;
	}

}
