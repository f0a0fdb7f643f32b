// Stand-in for the vendor JVM's classes: dumps of the running JVM.
package com.ibm.jvm;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Dump {
	/* Writes a heap dump, heapdump.<time>.hprof, in the working directory. */
	public static void HeapDump() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			String file = new File("heapdump." + System.currentTimeMillis() + ".hprof").getAbsolutePath();
			// HPROF here; the IBM JVM writes PHD.
			server.invoke(new ObjectName("com.sun.management:type=HotSpotDiagnostic"), "dumpHeap",
					new Object[] { file, Boolean.TRUE }, new String[] { String.class.getName(), boolean.class.getName() });
		} catch (Exception e) {
			throw new RuntimeException("Heap dump failed", e);
		}
	}
}
