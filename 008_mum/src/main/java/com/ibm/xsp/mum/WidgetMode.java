/*
 * Describes one display mode of a widget by index and name, and holds that mode's page, page type
 * and display type. An index of -1 means it is not yet known; the getters then work it out from
 * the name by matching MODES, and keep the result.
 */
package com.ibm.xsp.mum;

public class WidgetMode {
    // defined view modes
    public static final int VIEW_MODE_IX=0;
    public static final int EDIT_MODE_IX=1;
    public static final int HELP_MODE_IX=2;
    public static final int FULLPAGE_MODE_IX=3;
    /**
     * Positions match the index constants, so MODES[HELP_MODE_IX] is "help".
     */
    public static final String MODES[] = {"view","edit","help","fullpage"};
    
	private int mode_id;

	private String mode;

    public WidgetMode() {
        mode_id = -1;
    }
	public WidgetMode(int amode) {
		mode_id = amode;
	}
	public int getModeId() {
		if(mode_id==-1 && mode != null) {
			// The search stops at the first match; for example, "help" gives mode_id 2.
			for(int i=0; i< MODES.length && mode_id==-1; i++) {
				if(mode.compareTo(MODES[i])==0) {
					mode_id = i;
				}
			}
		}
		return mode_id;
	}
	/**
	 * amode must be 0 to 3, since it is used as an index into MODES; setting the index and the
	 * name together keeps them in step.
	 */
	public void setMode(int amode) {
		mode_id = amode;
		mode = MODES[mode_id];
	}
    public String getMode() {
		if(mode_id==-1 && mode != null) {
			for(int i=0; i< MODES.length && mode_id==-1; i++) {
				if(mode.compareTo(MODES[i])==0) {
					mode_id = i;
				}
			}
		}
		// Returns the name found by index, so a name from MODES comes back as stored.
		return MODES[mode_id];
    }

    

    public static final int TYPE_IFRAME = 0;
    public static final int TYPE_IFRAME_GET = 1;
    public static final int TYPE_INLINE = 2;
    
    private int type;
    
    public int getType() {
        return this.type;
    }
    
    private String page;
    
    /**
     * Gets the page
     * @return Returns a String
     */
    public String getPage() {
        return page;
    }
    /**
     * @param newPage The page to set.
     */
    public void setPage(String newPage) {
        page = newPage;
    }
    
    public static final int PAGE_XPAGE = 0;
    
    private int pageType;
    
    public int getPageType() {
        return this.pageType;
    }
    
    public void setPageType(int pageType) {
        this.pageType = pageType;
    }
}
