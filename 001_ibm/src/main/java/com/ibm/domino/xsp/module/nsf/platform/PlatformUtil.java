package com.ibm.domino.xsp.module.nsf.platform;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class PlatformUtil {

    public static String getRelativeFilePath(Database db) throws NotesException {
        if(db==null) {
            return null;
        }
        // Only on the Notes platform is the path made relative to the "Directory" environment
        // value.
        if(Platform.getInstance().isPlatform(NotesPlatform.NOTES_PLATFORM)){
            String dataDir = NotesContext.getCurrent().getCurrentSession().getEnvironmentString("Directory", true);
            String filePath = db.getFilePath();
            if(StringUtil.isNotEmpty(dataDir) && filePath.startsWith(dataDir)){
                // The extra 1 drops the separator after the directory, for example "C:\data" and
                // "C:\data\a.nsf" give "a.nsf".
                return filePath.substring(dataDir.length() + 1); //the file path minus Directory and the following separator
            } else {
                return db.getFilePath(); //if Directory can't be found use filePath
            }
        } else {
            // not on the Notes platform: use the file path as is
            return db.getFilePath();
        }
    }

}
