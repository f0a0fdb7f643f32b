/*
 * Checks that RcpPlugin caches the web context loader for a context loader, yet does not keep that
 * context loader reachable.
 */
package com.ibm.xsp.rcp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class RcpPluginTest {

	@Test
	public void savedWebContextLoaderLetsItsContextLoaderGo() throws Exception {
		RcpPlugin plugin = new RcpPlugin();
		ClassLoader context = new URLClassLoader(new URL[0]);
		assertSame(plugin.getWebContextClassLoader(context, true, true), plugin.getWebContextClassLoader(context, false, false));

		WeakReference<ClassLoader> contextRef = new WeakReference<ClassLoader>(context);
		context = null;
		// Makes up to 50 collection attempts 20 ms apart, about one second, and stops early once
		// the reference is cleared.
		for (int i = 0; i < 50 && contextRef.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(contextRef.get());
	}
}
