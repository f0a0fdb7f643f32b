/*
 * Serializable handle to tag cloud content that writes only its id. Reading it back looks the
 * content up again through TagCloudFactory for the current module, so the content itself never
 * goes into the stream; the other methods delegate to that content.
 */
package com.ibm.xsp.domino.app.tagcloud;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TagCloud implements Externalizable {

	private String          tcId;
	private TagCloudContent tcContent;
	
	public TagCloud() {
		// Default Ctor for deserialization
	}
	
	public TagCloud(String tcId, TagCloudContent tcContent) {
		this.tcId      = tcId;
		this.tcContent = tcContent;
	}
	
	public void dump() {
		tcContent.dump();
	}
	
	public boolean isConstructing() {
		return tcContent.isConstructing();
	}	
	
	/** @see TagCloud#getEntries */
	public int getEntryCount() {
		return tcContent.getEntries().length;
	}
	
	/**
	 * Same count as getEntryCount, returned as decimal text.
	 */
	public String getEntryCountAsString() {
		return Integer.toString(getEntries().length);
	}	
	
	public TagCloudEntry[] getEntries() {
		return tcContent.getEntries();
	}

	// --------------------------------------------------------
	// Externalizable
	// --------------------------------------------------------
	
	@Override
    public void writeExternal(ObjectOutput out) throws IOException {
		// Only the id is written; readExternal rebuilds the content from it.
		out.writeUTF(tcId);
	}
	
	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		tcId = in.readUTF();
		
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		// With no current Notes context the content stays null, so the delegating methods need a
		// context to be present at read time.
		if (ctx!=null) {
			NSFComponentModule module = ctx.getModule();
			tcContent = TagCloudFactory.getTagCloud(module, tcId);
		}
	}		
}
