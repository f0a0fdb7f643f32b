/*
 * Saves the state of each view to a file in a per-session directory under a per-application
 * directory, reading it back on restore. Each session keeps a SessionState with a fixed number of
 * ViewState slots ordered oldest to newest; touching a file name moves it to the newest end, and
 * evicting the oldest deletes its file. Output can be gzipped, and with async saving the bytes go
 * first to an in-memory cache that a background task later writes to disk or keeps in memory if
 * they are small enough. With keepLast the newest view root stays live and is only written out
 * when a different root is saved. Session directories are deleted when the session ends, and the
 * whole serialization directory when the class is loaded.
 */
package com.ibm.xsp.application;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.FastBufferedInputStream;
import com.ibm.commons.util.io.FastBufferedOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.application.events.SessionListener;
import com.ibm.xsp.util.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.faces.application.StateManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * A view state manager that serializes the state to a temporary file.
 */
public class FileStateManager extends AbstractSerializingStateManager implements SessionListener {

	/**
	 * Session attribute under which the SessionState is stored.
	 */
	public static final String SESSION_KEY = "__XSP_STATE_FILE";
	
	/**
	 * While false, directory deletion runs one file at a time in the calling thread.
	 */
	private static final boolean ASYNC_FILEDELETION = false;
	
	private static final boolean TRACE = false;
	private static final boolean TRACE_DELETION = false;
	
	static {
		// Remove the files left by a previous run
	try {
		// Runs once when the class is loaded; any error is swallowed so class loading still
		// succeeds.
		File rootDir = SystemUtil.DEFAULT_SERIALIZEDIR;
		if(rootDir.exists()) {
			deleteDirectory(rootDir,ASYNC_FILEDELETION);
		}
	} catch(Throwable t) {
	}
	}

	//###################################################################
	//### SessionState
	//###################################################################

	public static class SessionState {
		/**
		 * The directory of this session; each view's file lives inside it.
		 */
		File		file;
		/**
		 * Number of used slots in states; states[count-1] is the most recently used view.
		 */
		int			count;
		ViewState[]	states;
		String		lastViewId;
		UIViewRoot	lastViewRoot;
		/**
		 * Only created when async saving is on; maps a file name to its bytes until the background
		 * task has stored them.
		 */
		Map<String,ByteStreamCache> beingSerialized;
		
		SessionState(File file, int maxViews, boolean async) {
			this.file = file;
			this.states = new ViewState[maxViews];
			if(async) {
				this.beingSerialized = new HashMap<String,ByteStreamCache>(4);
			}
		}
		
		/**
		 * Synchronized so the request thread and the background save task update the slot order
		 * one at a time.
		 */
		public synchronized ViewState getViewState(String fname) {
			// Last viewRoot
			for(int i=count-1; i>=0; i--) {
				// Look for the latest file
				ViewState vs = states[i];
				if(vs.fileName.equals(fname)) {
					// Example: with count 3 and a match at i=0, states[1..2] move to [0..1] and
					// the match goes to states[2].
					if(i!=count-1) {
						// Not the last one, move everything below
						System.arraycopy(states, i+1, states, i, count-i-1);
						states[count-1] = vs;
					}
					return vs;
				}
			}
			// We need to create a new viewState
			if(count==states.length) {
				// Need to remove the oldest one
				ViewState vs = states[0];
				// The file is deleted on the executor when one is available, so the request thread does not wait for it.
				vs.destroy();
				count--;
				System.arraycopy(states, 1, states, 0, count);
			}
			// Append the current one at the end
			ViewState vs = states[count++] = new ViewState(fname,new File(file,fname));
			return vs;
		}
		
		public String getLastViewId() {
			return lastViewId;
		}
		public UIViewRoot getLastViewRoot() {
			return lastViewRoot;
		}
	}
	
	//###################################################################
	//### ViewState
	//###################################################################

	static class ViewState {
		String fileName;
		File file;
		/**
		 * When not null, these bytes are the state and the file is not read.
		 */
		byte[] inMemory;
		
		ViewState(String fname, File file) {
			this.fileName = fname;
			this.file = file;
		}
		
		// Called when the view state is evicted from the session state
		void destroy() {
			Runnable delete = new Runnable() {
				public void run() {
					if(file.exists())
						file.delete();
				}
			};
			ExecutorService executor = XPagesExecutor.acquire();
			// Without an executor the file is deleted in the current thread.
			if(executor==null) {
				delete.run();
			} else {
				executor.execute(delete);
			}
		}
	}
	
	//###################################################################
	//### StateManager
	//###################################################################

	private boolean gzip;
	/**
	 * When true, the newest view root is kept live in the SessionState instead of being written
	 * out at once.
	 */
	private boolean keepLast;
	private boolean asyncSave;
	/**
	 * Size in bytes up to which an async-saved state is kept in memory; 0 sends every state to a
	 * file.
	 */
	private int threshold;
	
	private File directory;
	
	public FileStateManager() {
	}
	public FileStateManager(StateManager impl, int maxViews, boolean keepLast) {
		super(impl,maxViews);
		this.keepLast = keepLast;
	}
	
	@Override
    public void initStateManager(ApplicationEx application) {
		super.initStateManager(application);
		application.addSessionListener(this);
		// Initialize the directory
		File rootDir = SystemUtil.DEFAULT_SERIALIZEDIR;
        String applicationId = application.getApplicationId();
        // One directory per application id, created along with any missing parents.
        directory = new File(rootDir,applicationId);
		directory.mkdirs();
		
		// Also check the property controling the serialization
		String sgzip = application.getApplicationProperty("xsp.persistence.file.gzip", null);
		// Only the exact value "true" turns gzip on.
		if(StringUtil.equals(sgzip,"true")) {
			gzip = true;
		}
		String sasync = application.getApplicationProperty("xsp.persistence.file.async", null);
		// Async saving is on unless the property is "false", and only if an executor is available
		// when the manager starts.
		if(!StringUtil.equals(sasync,"false") && XPagesExecutor.acquire()!=null) {
			asyncSave = true;
		}
		String sthreshold = application.getApplicationProperty("xsp.persistence.file.threshold", null);
		if(StringUtil.isNotEmpty(sthreshold)) {
			// Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException
			// here.
			threshold = Integer.parseInt(sthreshold);
		}
	}
	
	@Override
    public void destroy(ApplicationEx application) {
		try {
			if(directory!=null) {
				deleteDirectory(directory,ASYNC_FILEDELETION);
			}
		} catch(Throwable t) {
			throw t;
		}

		super.destroy(application);
	}
	
	@Override
    protected IComponentNode createComponentNode(FacesContext context, UIViewRoot viewRoot) {
		return new FastComponentNode(viewRoot);
	}

	@Override
    public UIViewRoot doRestoreView(FacesContext context, String viewId, String renderKitId) throws IOException {
		SessionState ss = getSessionState(context);
		if(keepLast) {
			// The live root is returned only for the same view id; any other id is read from its
			// file.
			if(StringUtil.equals(viewId,ss.lastViewId)) {
				return ss.lastViewRoot;
			}
		}
		return super.doRestoreView(context, viewId, renderKitId);
	}
	
	@Override
    public StateManager.SerializedView doSaveSerializedView(FacesContext context) throws IOException {
		if(keepLast) {
			SessionState ss = getSessionState(context);
			UIViewRoot root = getViewRoot(context);
			((com.ibm.xsp.component.UIViewRootEx)root)._xspCleanTransientData();
			// The previous last root is written to its file only when a different root replaces
			// it.
			if(ss.lastViewRoot!=null && ss.lastViewRoot!=root) {
				// dump the content of the last view root into the file
				String viewId = ss.lastViewRoot.getViewId();
				try {
					// The view id is set to the stored last id while writing, then put back in
					// finally even if the write fails.
					ss.lastViewRoot.setViewId(ss.getLastViewId());
					StateManager.SerializedView view = doSaveSerializedView(context, ss.lastViewRoot);
					writeState(context,view);
				} finally {
					ss.lastViewRoot.setViewId(viewId);
				}
			}
			ss.lastViewId = root.getViewId();
			ss.lastViewRoot = root;
			// Nothing is written for the current root now; it is written out when the next
			// different root is saved.
			return null;
		}
		return super.doSaveSerializedView(context);
	}

	@Override
    public StateManager.SerializedView doSaveSerializedView(FacesContext context, final UIViewRoot viewRoot) throws IOException {
		final SessionState ss = getSessionState(context);
		final Object syncObject = getSynchronizationObject(context);
		
		// The file name comes from the view key, so saving the same view again reuses its slot and
		// file.
		final String fname = getPersistedContentName(UniqueViewIdManager.getViewKey(viewRoot));
		StateManager.SerializedView view = super.doSaveSerializedView(context, viewRoot);
		if(asyncSave) {
			// Save in background
			XPagesExecutor.acquire().execute(
					new Runnable() {
						// Runs under the same sync object as the request, so it does not overlap
						// other work guarded by that object.
						public void run() {
							synchronized(syncObject) {
								ByteStreamCache cache = ss.beingSerialized.get(fname);
								// A null cache means nothing for this name is still waiting to be
								// stored.
								if(cache!=null) {
									ViewState vs = ss.getViewState(fname);
									long len = cache.getLength();
									// Example: threshold 10000 with 8000 bytes keeps them in
									// memory, while 20000 bytes are written to the file.
									if(threshold>0 && len<=threshold) {
										vs.inMemory = cache.toByteArray();
									} else {
										vs.inMemory = null;
										try {
											FileOutputStream fos = new FileOutputStream(vs.file);
											try {
												cache.copyTo(fos);
											} finally {
												StreamUtil.close(fos);
											}
										} catch(IOException ex) {
											// Keep in memory
											vs.inMemory = cache.toByteArray();
										}
									}
									// Removed only after storing, so readers switch from the cache
									// to the ViewState without a gap.
									ss.beingSerialized.remove(fname);
								}
							}
						}
					}
			);
			// The state is written by the background task
			return null;
		}
		// The synchronous path returns whatever the superclass produced.
		return view;
	}

	private SessionState getSessionState(FacesContext context) {
		HttpSession session = (HttpSession)context.getExternalContext().getSession(true);
		SessionState ss = (SessionState)session.getAttribute(SESSION_KEY);
		// Checked once without a lock and again inside the session lock, so two requests of one
		// session cannot create two SessionStates.
		if(ss==null) {
			// We're synchronizing at the session level so that several session
			// can store their state at the same time...
			synchronized(session) {
				ss = (SessionState)session.getAttribute(SESSION_KEY);
				if(ss==null) {
					// Create a new directory for the session
					File sdir = new File(directory,session.getId());
					// The directory is named after the session id.
					sdir.mkdir();
					ss = new SessionState(sdir,getMaxViews(),asyncSave);
					session.setAttribute(SESSION_KEY, ss);
				}
			}			
		}
		return ss;
	}
	
	@Override
    protected OutputStream getOutputStream(FacesContext context, String viewId, String fname) throws IOException {
		SessionState ss = getSessionState(context);
		// Called before the stream is opened so the name is moved to, or added at, the newest end,
		// which may evict and delete the oldest file.
		ViewState vs = ss.getViewState(fname);	
		
		if(asyncSave) {
			// Registered before any byte is written, so a restore that comes before the background
			// write reads from this cache.
			ByteStreamCache cache = new ByteStreamCache(65536);
			ss.beingSerialized.put(fname, cache);
			OutputStream out = cache.getOutputStream();
			if(gzip) {
				out = new GZIPOutputStream(out);
			}
			return out;
		} else {
			// With gzip on, the gzip stream wraps the 64 KB buffer that writes to the file.
			OutputStream out = new FastBufferedOutputStream(new FileOutputStream(vs.file),65536);
			if(gzip) {
				out = new GZIPOutputStream(out);
			}
			return out;
		}
	}

	@Override
    protected InputStream getInputStream(FacesContext context, String viewId, String fname) throws IOException {
		SessionState ss = getSessionState(context);
		
		// In async case, we first test if it's not in the process of being saved
		// If it's being saved, just return the accessor
		if(asyncSave) {
			// A state still waiting for the background write is read from its cache; the ViewState
			// is not touched here.
			ByteStreamCache cache = ss.beingSerialized.get(fname);
			if(cache!=null) {
				return gzip?new GZIPInputStream(cache.getInputStream()):cache.getInputStream();
			}
		}
		
		// Check that the file exists
		InputStream is = null;
		try {
			// Looking the name up also moves it to the newest end.
			ViewState vs = ss.getViewState(fname);
			if(vs.inMemory!=null) {
				is = new ByteArrayInputStream(vs.inMemory);
			} else {
				is = new FastBufferedInputStream(new FileInputStream(vs.file),65536);
			}
			if(gzip) {
				is = new GZIPInputStream(is);
			}
		} catch (IOException ex) {
			// ignore the error for the first load...
			return null;
		}
		return is;
	}
	
	/**
	 * Does nothing; old files are deleted only when their slot is evicted.
	 */
	@Override
    protected void cleanUpViews(FacesContext context, String viewId) throws IOException {
		// We ignore this method
		// Old viewState files are removed when they are evicted from the session state
	}

	@Override
    public void doResetState(FacesContext context) {
		super.doResetState(context);
	}

	//#######################################################################
	//#### Session Listener
	//#######################################################################

	public void sessionCreated(ApplicationEx app, HttpSessionEvent se) {
	}
	/**
	 * Errors are swallowed so that ending the session goes on.
	 */
	public void sessionDestroyed(ApplicationEx app, HttpSessionEvent se) {
		try {
    		// clean up the directory
    		SessionState ss = (SessionState)se.getSession().getAttribute(SESSION_KEY);
    		if(ss!=null) {
    			if(ss.file.exists()) {
    				deleteDirectory(ss.file,ASYNC_FILEDELETION);
    			}
    		}
    	} catch(Throwable t) {
    	}
	}

	private static void deleteDirectory(File dir, boolean parallel) {
		new DirectoryCleaner().deleteDirectory(dir,parallel);
	}
	
	static class DirectoryCleaner {
		private DirectoryCleaner() {
		}
		/**
		 * Deletes the files, then the subdirectories recursively, then the directory itself;
		 * File.delete only removes an empty directory. When parallel, each subdirectory is deleted
		 * by a pool of 30 threads, waiting up to 15 minutes; if the wait is interrupted, a
		 * sequential pass is run over the directory.
		 */
		final void deleteDirectory(final File dir, boolean parallel) {
			File[] files = dir.listFiles();
			// listFiles returns null when dir is not a directory or cannot be read; then only the
			// final delete is tried.
			if(files!=null) {
				ExecutorService es = null;
				if(parallel) {
					es = Executors.newFixedThreadPool(30);
				}
				for(int i=0; i<files.length; i++) {
					File f = files[i];
					if(f.isDirectory()) {
						if(parallel) {
							final File ff = f;
							es.execute(new Runnable() {
								public void run() {
									deleteDirectory(ff,false);
								}
							});
						} else {
							deleteDirectory(f,false);
						}
					} else {
						f.delete();
					}
				}
				if(parallel) {
					try {
						es.shutdown();
						es.awaitTermination(15, TimeUnit.MINUTES);
					} catch(InterruptedException ex) {
						deleteDirectory(dir,false);
					}
				}
			}
			dir.delete();
		}
	}
}
