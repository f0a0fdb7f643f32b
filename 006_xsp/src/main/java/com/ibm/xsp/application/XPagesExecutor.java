package com.ibm.xsp.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Executor shared by the runtime for background work (state saving, file clean up...).
 */
public class XPagesExecutor {

	private static ExecutorService s_executor;

	public static synchronized ExecutorService acquire() {
		if(s_executor==null) {
			// One pool of 4 threads, made on first use and never shut down here; daemon threads do
			// not keep the JVM alive. newThread is synchronized because the counter is shared, so
			// names run 1, 2, 3...
			s_executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
				private int count;
				public synchronized Thread newThread(Runnable r) {
					Thread t = new Thread(r, "XPages Executor "+(++count)); //$NON-NLS-1$
					t.setDaemon(true);
					return t;
				}
			});
		}
		return s_executor;
	}
}
