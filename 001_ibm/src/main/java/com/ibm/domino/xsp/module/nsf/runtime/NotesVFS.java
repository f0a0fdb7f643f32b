/*
 * Presents the design resources listed by the module's RuntimeFileSystem as a read-only commons
 * VFS tree. File and folder objects keep only a path and look it up again in the runtime file
 * system on every query, so they hold no copy of resource state. File content is read through the
 * database of the current NotesContext, so a context must be bound to the reading thread. Write,
 * delete, rename and mkdir calls either do nothing, report failure or throw.
 */
package com.ibm.domino.xsp.module.nsf.runtime;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.vfs.VFS;
import com.ibm.commons.vfs.VFSException;
import com.ibm.commons.vfs.VFSFile;
import com.ibm.commons.vfs.VFSFilter;
import com.ibm.commons.vfs.VFSFolder;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.RuntimeFileSystem;
import com.ibm.xsp.domino.ResourceHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Notes VFS. <br>
 * <p>Access the notes file system stored in a NSF. 
 */
public class NotesVFS extends VFS {
    private static final boolean TRACE=false;   
    
    /**
     * Each lookup asks this module for its RuntimeFileSystem rather than keeping a reference of
     * its own.
     */
    private NSFComponentModule module;
    public NotesVFS(NSFComponentModule module) {
        this.module = module;
        
        // Turns off the base class's entry cache, so entries are built from the runtime file
        // system on each read instead of being kept.
        setEntryCache(false);
    }
    
    private RuntimeFileSystem getRuntimeFileSystem() {
        return module.getRuntimeFileSystem();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Utility

	private NotesContext getNotesContext() throws VFSException {
		NotesContext nc = NotesContext.getCurrent();
		if (nc==null) {
			// Fails with a localized message when no NotesContext is bound to the thread; content
			// reads depend on this check.
			throw new VFSException(null, ResourceHandler.getString("NotesVFS.InvalidNotescontext"));
		}
		return nc;
	}
	
    // Utility
    private NotesDatabase getNotesDatabase() throws VFSException, NotesAPIException {
    	// The database comes from the thread's context, not from the module held by this VFS.
    	return getNotesContext().getNotesDatabase();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of VFS methods

    protected void doClose() {
    }

    /**
     * The whole tree reports read-only, whatever the underlying database allows.
     */
    protected boolean doIsReadonly() throws VFSException {
        return true;
    }

    /**
     * The root always reports as existing; individual paths are checked in the file and folder
     * classes.
     */
    protected boolean doExists() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Factory methods used for VFS item creation

    private static class NotesVFSFile extends VFSFile {
       /**
        * Holds only the owning VFS and a path; size, date and existence are resolved afresh on
        * each call.
        */
       NotesVFSFile( VFS vfs, String path ) {
            super(vfs, path);
        }
        public Object getPeer() {
            return null;
        }
        protected File doGetSystemFile() {
            return null;
        }
        protected RuntimeFileSystem getRuntimeFileSystem() {
            NotesVFS nv = (NotesVFS)getVFS();
            return nv.getRuntimeFileSystem();
        }
        /**
         * Yields null when the path is unknown or resolves to a folder. Callers read null as
         * nonexistent, with -1 for size and date.
         */
        protected RuntimeFileSystem.NSFFile getNSFFile() {
            NotesVFS nv = (NotesVFS)getVFS();
            RuntimeFileSystem.NSFResource r = nv.getRuntimeFileSystem().getResource(getPath());
            if(r instanceof RuntimeFileSystem.NSFFile)
                return (RuntimeFileSystem.NSFFile)r;
            return null;
        }
        /**
         * A path naming a folder returns false here, since only NSFFile resources count.
         */
        protected boolean doExists() throws VFSException {
            RuntimeFileSystem.NSFFile file = getNSFFile();
            if(file!=null)
                return true;
            return false;
        }
        protected boolean doIsReadOnly() throws VFSException {
            return true;
        }
        protected long doGetLastModificationDate() throws VFSException {
            RuntimeFileSystem.NSFFile file = getNSFFile();
            // -1 marks a missing file, not a real timestamp.
            return file!=null?file.getLastModificationDate():-1;
        }
        /**
         * Ignored, because resources in the NSF cannot be retimed through this VFS.
         */
        protected void doSetLastModificationDate(long date) throws VFSException {
        }
        /**
         * Nothing is removed; the tree is read-only.
         */
        protected List doDelete() throws VFSException {
            return null;
        }
        /**
         * No rename takes place, and no new path is produced.
         */
        protected String doRename(String newPath) throws VFSException {
            return null;
        }
        protected InputStream doGetInputStream() throws VFSException {
            // Any failure, including a missing NotesContext, is wrapped into a VFSException that
            // names the path.
            try {
                NotesVFS nv = (NotesVFS)getVFS();
                return nv.getRuntimeFileSystem().getFileContent(nv.getNotesDatabase(), getPath());
            } catch(Exception ex) {
                throw new VFSException(ex,ResourceHandler.getString("NotesVFS.ErrorwhileopeningNotesdesigneleme"),getPath());
            }
        }
        protected OutputStream doGetOutputStream(boolean append) throws VFSException {
            // Every write or append attempt throws, because the VFS is read-only.
            throw new VFSException( null, ResourceHandler.getString("NotesVFS.VFSisreadonlyCannotwritefile0"), getPath() );
        }
        protected long doGetSize() throws VFSException {
            RuntimeFileSystem.NSFFile file = getNSFFile();
            // -1 stands for a missing file, so it cannot be mistaken for an empty file of size 0.
            return file!=null?file.getSize():-1;
        }
    }

    private static class NotesVFSFolder extends VFSFolder {
    	NotesVFSFolder(VFS vfs, String path) {
            super(vfs, path);
        }
        public Object getPeer() {
            return null;
        }
        protected File doGetSystemFile() {
            return null;
        }
        protected RuntimeFileSystem getRuntimeFileSystem() {
            NotesVFS nv = (NotesVFS)getVFS();
            return nv.getRuntimeFileSystem();
        }
        /**
         * Mirrors the file lookup: returns null when the path is unknown or is a file rather than
         * a folder.
         */
        protected RuntimeFileSystem.NSFFolder getNSFFolder() {
            NotesVFS nv = (NotesVFS)getVFS();
            RuntimeFileSystem.NSFResource r = nv.getRuntimeFileSystem().getResource(getPath());
            if(r instanceof RuntimeFileSystem.NSFFolder)
                return (RuntimeFileSystem.NSFFolder)r;
            return null;
        }
        protected boolean doExists() throws VFSException {
            RuntimeFileSystem.NSFFolder folder = getNSFFolder();
            if(folder!=null)
                return true;
            return false;
        }
        protected boolean doIsReadOnly() throws VFSException {
            return true;
        }
        protected long doGetLastModificationDate() throws VFSException {
            RuntimeFileSystem.NSFFolder folder = getNSFFolder();
            // -1 again means the folder was not found.
            return folder!=null?folder.getLastModificationDate():-1;
        }
        protected void doSetLastModificationDate(long date) throws VFSException {
        }
        protected List doDelete() throws VFSException {
            return null;
        }
        protected String doRename(String newPath) throws VFSException {
            return null;
        }
        /**
         * Folder creation always reports failure.
         */
        protected boolean doMkDir() throws VFSException {
            return false;
        }
    }
    
    protected VFSFile doCreateVFSFile(String path) {
        return new NotesVFSFile(this,path);
    }
    protected VFSFolder doCreateVFSFolder(String path) {
        return new NotesVFSFolder(this,path);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DirectoryInfo and Entry creation

	private class NotesFileEntry extends FileEntry {
	    /**
	     * Adds nothing to FileEntry; only the concrete type differs.
	     */
	    NotesFileEntry(VFS parent, VFSFile vfsFile, long date) {
	        super(parent, vfsFile, date);
	    }
	}
	
	private class NotesFolderEntry extends FolderEntry {
	    NotesFolderEntry(VFS parent, VFSFolder vfsFolder, long date) {
	        super(parent, vfsFolder, date);
	    }
	}
	
	protected FileEntry doCreateFileEntry(VFSFile file) {
		RuntimeFileSystem.NSFResource r = getRuntimeFileSystem().getResource(file.getPath());
		// An unknown path gets -1 as its date rather than failing entry creation.
		long lastdat = (r!=null)?r.getLastModificationDate():-1;
		return new NotesFileEntry(this,file,lastdat);
	}
	protected FolderEntry doCreateFolderEntry(VFSFolder folder) {
        RuntimeFileSystem.NSFResource r = getRuntimeFileSystem().getResource(folder.getPath());
        // Same fallback as for files: -1 when the folder path is not found.
        long lastdat = (r!=null)?r.getLastModificationDate():-1;
		return new NotesFolderEntry(this,folder,lastdat);
	}
	
    /**
     * Walks the resources listed under folderPath, wraps each one as a folder or file, and keeps
     * those that pass isAccepted. Each kept resource becomes an entry owned by parent and dated
     * from the resource; a null listing leaves the list unchanged.
     */
    protected void doReadEntries(VFS parent, String folderPath, List list) {
    	List<RuntimeFileSystem.NSFResource> ss = getRuntimeFileSystem().listResources(folderPath);
        if(ss!=null){
        	int count = ss.size();
            for(int i=0;i<count;i++ ){
            	RuntimeFileSystem.NSFResource res = ss.get(i);
                String path = res.getPath();
                if(res.isFolder()) {
                	VFSFolder vfsFolder = new NotesVFSFolder(this,path);
                    if(isAccepted(vfsFolder))
                        list.add( new NotesFolderEntry(parent,vfsFolder,res.getLastModificationDate()) );
                } else {
                    VFSFile vfsFile = new NotesVFSFile(this, path);
                    if(isAccepted(vfsFile))
                        list.add( new NotesFileEntry(parent,vfsFile,res.getLastModificationDate()) );
                }
            }
        }
    }
    
    /**
     * Like doReadEntries, but adds the VFSFile and VFSFolder objects themselves instead of
     * entries, and applies an optional extra filter.
     */
    protected void doReadResources(String folderPath, List list, VFSFilter.IFilter filter) {
        List<RuntimeFileSystem.NSFResource> ss = getRuntimeFileSystem().listResources(folderPath);
        if(ss!=null){
        	int count = ss.size();
            for(int i=0;i<count;i++ ){
            	RuntimeFileSystem.NSFResource res = ss.get(i);
                String path = res.getPath();
                // Skip the folder itself
                if(StringUtil.equals(path,folderPath))
                    continue;
                if(res.isFolder()) {
                    VFSFolder vfsFolder = new NotesVFSFolder(this, path);
                    // Both this VFS's own acceptance test and the caller's filter must pass; a
                    // null filter accepts everything.
                    if(isAccepted(vfsFolder) && (filter==null || filter.accept(vfsFolder))) {
                        list.add(vfsFolder);
                    }
                } else {
                    VFSFile vfsFile = new NotesVFSFile(this, path);
                    // Files follow the same two-stage acceptance as folders before being added to
                    // the list.
                    if(isAccepted(vfsFile) && (filter==null || filter.accept(vfsFile))) {
                        list.add(vfsFile);
                    }
                }
            }
        }
    }
    
}
