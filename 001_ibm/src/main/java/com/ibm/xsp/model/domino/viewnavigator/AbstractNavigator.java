/*
 * Base for the view navigators. It stores the unread-marks flag and, through initNavigator, a
 * reference name for the view's database when that database is not the current one.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.platform.PlatformUtil;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.model.domino.ViewNavigatorEx;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.View;

public abstract class AbstractNavigator extends ViewNavigatorEx {
	private static final long serialVersionUID = 1L;
	
	private boolean unreadMarks;
	/**
	 * Not serialized; it stays null until initNavigator sees a database other than the current
	 * one.
	 */
	private transient String databaseName;

	public AbstractNavigator(boolean unreadMarks) {
		this.unreadMarks = unreadMarks;
	}

    public boolean isUnreadMarks() {
		return unreadMarks;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
	
	public void initNavigator(View view) throws NotesException {
		Database db = view.getParent();
		if(db!=null) {
			// Do not add references to ourselves!
			if(!DominoUtils.isCurrentDatabase(db)) {
				// A non-empty server is joined to the path with "!!", so server "srv" and path
				// "a/b.nsf" give "srv!!a/b.nsf".
				databaseName = PlatformUtil.getRelativeFilePath(db);
				if(StringUtil.isNotEmpty(db.getServer())) {
					databaseName = db.getServer() + "!!" + databaseName;
				}
			}
		}
	}
}
