/*
 * Gathers memory diagnostics for the running server: counters from three global caches, module and
 * session counts, a heap dump, and a walk of each module's and session's object graph to estimate
 * sizes. The file dump asks the environment for the NSF service, wraps its modules and sessions,
 * and sizes each with a filtering MemoryInspector subclass. A SessionCollector records entries for
 * each root, and a dump class prints them as text or XML. One class-field cache is shared across
 * the whole dump. Each session gets its own visited map, reused for that session's pages.
 */
package com.ibm.xsp.debug;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.SystemCache;
import com.ibm.commons.util.TextUtil;
import com.ibm.commons.util.profiler.MemoryInspector;
import com.ibm.designer.runtime.DesignerRuntime;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterHttpSession;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NSFService;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.ASTTree.ASTFunction;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JSExpression;
import com.ibm.jscript.engine.LibraryContext;
import com.ibm.jscript.std.Prototype;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSString;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.GeneratedWrapperObject;
import com.ibm.jscript.types.JavaAccessObject;
import com.ibm.jscript.types.JavaWrapperObject;
import com.ibm.jscript.types.Registry;
import com.ibm.jvm.Dump;
import com.ibm.xsp.application.BasicStateManagerImpl;
import com.ibm.xsp.application.FileStateManager;
import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.complex.ValueBindingObjectImpl;
import com.ibm.xsp.convert.DateTimeConverter;
import com.ibm.xsp.convert.DateTimeConverterNonICU;
import com.ibm.xsp.library.XspContributor;
import com.ibm.xsp.resource.BundleResource;
import com.ibm.xsp.util.TypedUtil;
import com.sun.faces.application.ApplicationAssociate;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.el.PropertyResolver;
import javax.faces.el.VariableResolver;
import javax.faces.render.RenderKit;

/**
 * Static entry points gated by the "AdminPermission.debug" check, plus the inspector, collector
 * and dump subclasses used by the file dump.
 */
public class DebugMemory extends XspContributor {

	private static final boolean TOSTRING = false;

	/**
	 * Read-only view over a cache's counters; the private constructor means only nested classes
	 * here can extend it.
	 */
	public static abstract class XspCache {
		private String name;

		private XspCache(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public abstract int getSize();

		public abstract int getCapacity();

		public abstract long getAccessedTimes();

		public abstract long getInCacheTimes();

		public abstract long getAddedTimes();

		public abstract long getDiscardedTimes();
	}

	/**
	 * Passes each counter query straight to the wrapped SystemCache, so values are live and not
	 * snapshots.
	 */
	private static class XspGlobalCache extends XspCache {
		private SystemCache cache;

		private XspGlobalCache(String name, SystemCache cache) {
			super(name);
			this.cache = cache;
		}

		public int getSize() {
			return cache.size();
		}

		public int getCapacity() {
			return cache.getCapacity();
		}

		public long getAccessedTimes() {
			return cache.getAccessedTimes();
		}

		public long getInCacheTimes() {
			return cache.getInCacheTimes();
		}

		public long getAddedTimes() {
			return cache.getAddedTimes();
		}

		public long getDiscardedTimes() {
			return cache.getDiscardedTimes();
		}
	}

	// =========================================================
	// Global caches
	// =========================================================

	private static XspCache[] caches;

	/**
	 * Built on the first call and then reused; the three names are the keys getGlobalCache matches
	 * on.
	 */
	public static XspCache[] getGlobalCaches() {
		if (null == caches) {
			caches = new XspCache[] {
					new XspGlobalCache("JavaScript expressions", DesignerRuntime.getJSContext().getExpressionCache()), //$NON-NLS-1$
					new XspGlobalCache("ICU Date formats", DateTimeConverter.getICUDateFormats()), //$NON-NLS-1$
					new XspGlobalCache("Java Regular Date formats", DateTimeConverterNonICU.getDateFormats()), //$NON-NLS-1$
			};
		}
		return caches;
	}

	/**
	 * Linear search by exact, case-sensitive name; an unknown name, or null, returns null.
	 */
	public static XspCache getGlobalCache(String cacheName) {
		XspCache[] c = getGlobalCaches();
		for (int i = 0; i < c.length; i++) {
			if (c[i].getName().equals(cacheName)) {
				return c[i];
			}
		}
		return null;
	}

	// =========================================================
	// Runtime information
	// =========================================================

	public static boolean isMemoryDebugEnabled() {
		// Any Throwable from the check counts as "not enabled", so this method never throws for a
		// denied caller.
		try {
			checkAccess("AdminPermission.debug");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The counting runs inside doPrivileged, so the service lookup uses this class's permissions
	 * rather than the caller's.
	 */
	public static Map<String, Object> getRuntimeInformation(final Map parameters) {
		return TypedUtil.toAnyMap((Map) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				HashMap<String, Object> m = new HashMap<String, Object>();

				int moduleCount = 0;
				int sessionCount = 0;

				// Counts stay 0 if no NSFService is registered; if several are, the last one in
				// the list supplies both values.
				List<HttpService> services = LCDEnvironment.getInstance().getServices();
				for (int i = 0; i < services.size(); i++) {
					HttpService s = services.get(i);
					if (s instanceof NSFService) {
						NSFService nsfSvc = (NSFService) s;
						moduleCount = nsfSvc.getDebugModuleCount();
						sessionCount = nsfSvc.getDebugSessionCount();
					}
				}

				// A key is left out only when the parameter is Boolean.FALSE; a null map or a
				// missing key keeps it in.
				if (getBooleanParam(parameters, "moduleCount", true)) { //$NON-NLS-1$
					m.put("moduleCount", moduleCount); //$NON-NLS-1$
				}
				if (getBooleanParam(parameters, "sessionCount", true)) { //$NON-NLS-1$
					m.put("sessionCount", sessionCount); //$NON-NLS-1$
				}

				return m;
			}
		}));
	}

	/**
	 * Only real Boolean values are honoured; a String "false" or a number falls back to defValue.
	 */
	private static boolean getBooleanParam(Map parameters, String key, boolean defValue) {
		if (parameters != null) {
			Object v = parameters.get(key);
			if (v instanceof Boolean) {
				return ((Boolean) v).booleanValue();
			}
		}
		return defValue;
	}

	// =========================================================
	// Heap dumps
	// =========================================================

	public static void heapDump() {
		// The check comes first, so a denied caller gets its exception before any dump starts.
		checkAccess("AdminPermission.debug");
		Dump.HeapDump();
	}

	// =========================================================
	// Garbage collection
	// =========================================================

	public static void gc() {
		// Only a request to the JVM, which may ignore it; returns at once either way.
		System.gc();
	}

	// =========================================================
	// Security
	// =========================================================

	private static void checkAccess(String name) {
		// Callers rely on this throwing when access is denied; isMemoryDebugEnabled turns that
		// into false.
		DebugSecurity.checkAccess(name);
	}

	// =========================================================
	// Xsp Environment
	// =========================================================

	/**
	 * Get a wrapper giving access to all the services.
	 */
	public static XspEnvironment getXspEnvironment() {
		// The only way to get an XspEnvironment, since its constructor is private, so every
		// environment has passed this check.
		checkAccess("AdminPermission.debug");
		return new XspEnvironment();
	}

	public static class XspEnvironment {
		private XspEnvironment() {
		}

		/**
		 * Builds fresh wrappers on each call, one per registered service in list order, NSF
		 * services as XspServiceNSF.
		 */
		public XspService[] getServices() {
			List<HttpService> services = LCDEnvironment.getInstance().getServices();
			XspService[] svc = new XspService[services.size()];
			for (int i = 0; i < services.size(); i++) {
				HttpService s = services.get(i);
				svc[i] = createService(s);
			}
			return svc;
		}

		/**
		 * Returns a wrapper for the first NSFService found, or null when none is registered.
		 */
		public XspServiceNSF getServiceNSF() {
			List<HttpService> services = LCDEnvironment.getInstance().getServices();
			for (int i = 0; i < services.size(); i++) {
				HttpService s = services.get(i);
				if (s instanceof NSFService) {
					return (XspServiceNSF) createService(s);
				}
			}
			return null;
		}

		private XspService createService(HttpService s) {
			if (s instanceof NSFService) {
				return new XspServiceNSF((NSFService) s);
			} else {
				return new XspServiceDefault(s);
			}
		}
	}

	/**
	 * Holds the raw HttpService; subclasses add views that depend on the concrete service type.
	 */
	public static abstract class XspService {
		HttpService service;

		private XspService(HttpService service) {
			this.service = service;
		}

		public String getServiceString() {
			return service.toString();
		}
	}

	public static class XspServiceDefault extends XspService {
		XspServiceDefault(HttpService service) {
			super(service);
		}
	}

	public static class XspServiceNSF extends XspService {
		XspServiceNSF(NSFService service) {
			super(service);
		}

		public XspModule[] getModules() {
			List<ComponentModule> modules = new ArrayList<ComponentModule>();
			// The service fills the passed list in place, and the wrapper array is then sized from
			// it.
			service.getModules(modules);
			XspModule[] m = new XspModule[modules.size()];
			for (int i = 0; i < modules.size(); i++) {
				// Every module the NSF service reports must be an NSFComponentModule, or this cast
				// throws ClassCastException.
				NSFComponentModule module = (NSFComponentModule) modules.get(i);
				m[i] = new XspModule(module);
			}
			return m;
		}
	}

	public static class XspModule {
		NSFComponentModule module;
		long size;
		boolean profiler;

		/**
		 * profiler is set only when the calling thread's NotesContext belongs to this same module.
		 * The file dump uses this to skip the module the request is running in.
		 */
		private XspModule(NSFComponentModule module) {
			this.module = module;
			NotesContext ctx = NotesContext.getCurrentUnchecked();
			if (ctx != null) {
				if (ctx.getModule() == module) {
					profiler = true;
				}
			}
		}

		public String getModuleName() {
			return module.getModuleName();
		}

		public Map<String, Object> getApplicationMap() {
			return module.getAttributes();
		}

		/**
		 * Holds the map's monitor while sizing the array and copying the values, so the array
		 * length matches the number copied as long as writers lock the same map. A null map yields
		 * an empty array.
		 */
		public XspSession[] getSessions() {
			Map<String, LCDAdapterHttpSession> sessions = module.getSessions();
			if (sessions != null) {
				synchronized (sessions) {
					XspSession[] s = new XspSession[sessions.size()];
					int i = 0;
					for (LCDAdapterHttpSession hs : sessions.values()) {
						s[i++] = new XspSession(hs);
					}
					return s;
				}
			}
			return new XspSession[0];
		}

		public boolean isProfiler() {
			return profiler;
		}

		public long getLastModuleAccess() {
			return module.getLastModuleAccess();
		}

		public long getLastRefresh() {
			return module.getLastRefresh();
		}

		public Map<String, Object> getMap() {
			return module.getAttributes();
		}
	}

	/**
	 * Exposes a session's id and attribute map for sizing.
	 */
	public static class XspSession {
		LCDAdapterHttpSession session;
		long size;

		private XspSession(LCDAdapterHttpSession session) {
			this.session = session;
		}

		public String getId() {
			return session.getId();
		}

		public Map<String, Object> getMap() {
			return session.getAttributes();
		}
	}

	/**
	 * DUMP_FULL sets all low 24 bits, so it includes both DUMP_APPLICATIONS and DUMP_SESSIONS.
	 */
	public static final int DUMP_FULL = 0x00FFFFFF;
	public static final int DUMP_APPLICATIONS = 0x00000001;
	public static final int DUMP_SESSIONS = 0x00000002;

	public static final int DUMP_TEXT = 0x00000000;
	/**
	 * The format bit sits above DUMP_FULL's range, so it combines with content bits. For example
	 * DUMP_FULL | DUMP_XML is 0x10FFFFFF; without the bit, the output is text, since DUMP_TEXT is
	 * 0.
	 */
	public static final int DUMP_XML = 0x10000000;

	/**
	 * The permission check runs against the caller before doPrivileged, so an unprivileged caller
	 * can't use the elevated block. Inside it, file creation and reflective field access run with
	 * this class's permissions.
	 */
	public static void dumpServicesToFile(final String fileName, final int flags) throws Exception {
		checkAccess("AdminPermission.debug");
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			public Object run() throws Exception {
				_dumpServicesToFile(fileName, flags);
				return null;
			}
		});
	}

	/**
	 * Writes one section per module: application size, then each session's user-data size, then
	 * page sizes from either state holder, then module totals.
	 */
	private static void _dumpServicesToFile(String fileName, int flags) throws IOException, IllegalAccessException {

		// FileOutputStream creates or truncates fileName. The finally block closes the stream,
		// flushing the buffer even when inspection throws part way.
		PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)));
		try {

			MemoryInspector.CollectEntryDump.Format outputFormat = MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT;
			if ((flags & DUMP_XML) != 0) {
				outputFormat = MemoryInspector.CollectEntryDump.Format.FORMAT_XML;
			}

			//
			// Cache the fields of the inspected classes
			//
			IdentityHashMap<Class<?>, Field[]> classCache = new IdentityHashMap<Class<?>, Field[]>();

			//
			// Generate the output
			//
			if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
				// XML mode wraps all modules in one Dump element, closed after the loop. Text mode
				// has no envelope.
				ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
				ps.println("<Dump>"); //$NON-NLS-1$
			}

			// This repeats the access check, now inside the privileged block started by
			// dumpServicesToFile.
			XspEnvironment env = getXspEnvironment();
			XspServiceNSF nsf = env.getServiceNSF();
			XspModule[] modules = nsf.getModules();
			for (int i = 0; i < modules.length; i++) {
				XspModule module = modules[i];
				// Skips the module this request is running in; see XspModule's constructor.
				if (module.isProfiler()) {
					continue;
				}

				//
				// Dump the module data
				//
				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
					ps.println("\n\n"); //$NON-NLS-1$
					ps.println("============================================================"); //$NON-NLS-1$
					ps.println("===  Module: " + module.getModuleName()); //$NON-NLS-1$
					ps.println("============================================================"); //$NON-NLS-1$
				}
				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
					ps.print("  <Module name='"); //$NON-NLS-1$
					ps.print(TextUtil.toXMLString(module.getModuleName()));
					ps.println("'>"); //$NON-NLS-1$
				}

				//
				// Dump the application data
				//
				SessionCollector appCollector = new SessionCollector("Modules", (flags & DUMP_SESSIONS) != 0); //$NON-NLS-1$
				// The application map uses its own identity-based visited map, separate from the
				// per-session identity maps, so application sizes never suppress session counts.
				SessionInspector appInspector = new SessionInspector(new IdentityHashMap<Object, Integer>(), classCache);
				// Its collector keeps entries only when DUMP_SESSIONS is set; DUMP_APPLICATIONS
				// only decides below whether they are printed.
				long appSize = appInspector.inspect(module.getApplicationMap(), appCollector);

				XspSession[] ss = module.getSessions();
				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
					ps.println("User Application Data Size: " + appSize); //$NON-NLS-1$
					ps.println("Session #: " + ss.length); //$NON-NLS-1$
				} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
					ps.print("    <ApplicationData"); //$NON-NLS-1$
					ps.println(">"); //$NON-NLS-1$
				}
				// The hand-written tags use two spaces per nesting depth, and ApplicationData's
				// children sit three levels under Dump.
				if ((flags & DUMP_APPLICATIONS) != 0) {
					ApplicationDump dumper = new ApplicationDump(appCollector, outputFormat);
					dumper.setInitialLevel(3);
					dumper.dump(ps);
				}

				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
					ps.print("      <Data userDataSize='"); //$NON-NLS-1$
					ps.print(appSize);
					ps.println("'/>"); //$NON-NLS-1$
					ps.println("    </ApplicationData>"); //$NON-NLS-1$
				}

				//
				// Dump all the sessions
				//
				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
					ps.print("    <Sessions count='"); //$NON-NLS-1$
					ps.print(Long.toString(ss.length));
					ps.println("'>"); //$NON-NLS-1$
				}

				// Module totals. allPageSize adds page sizes from both the basic and the file
				// state holders of every session.
				long allSessionsSize = 0;
				long allPageSize = 0;
				for (int j = 0; j < ss.length; j++) {
					XspSession s = ss[j];

					//
					// Compute the total user data size
					//
					Map m = s.getMap();
					// Session inspector
					Map<Object, Integer> visited = new IdentityHashMap<Object, Integer>(); // For inspection
					// One inspector per session, reused below for that session's pages and file
					// state, so all of them share this visited map.
					SessionInspector inspector = new SessionInspector(visited, classCache) {
						protected boolean isFieldValid(Stack<Object> params, Class<?> clazz, Field field, Object obj,
								Object value) {

							// Skip view-related objects that are added to the map
							if (value instanceof Map.Entry) {
								Map.Entry e = (Map.Entry) value;
								// The view-state entries are kept out of user data here because
								// they are sized separately below as page size.
								if (e.getKey().equals("__XSP_STATE_BASIC")) { //$NON-NLS-1$
									return false;
								}
								if (e.getKey().equals("__XSP_STATE_FILE")) { //$NON-NLS-1$
									return false;
								}
							}

							return super.isFieldValid(params, clazz, field, obj, value);
						}
					};
					// Sessions and pages use SessionDump at level 5, matching the depth of
					// Session's children under Dump, Module, Sessions and Session.
					SessionCollector collector = new SessionCollector("Sessions", (flags & DUMP_SESSIONS) != 0); //$NON-NLS-1$
					long sessionSize = inspector.inspect(m, collector);
					allSessionsSize += sessionSize;
					if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
						ps.println(""); //$NON-NLS-1$
						if ((flags & DUMP_SESSIONS) != 0) {
							ps.println("  ----------------------------------------------------------"); //$NON-NLS-1$
						}
						ps.println("  ---  Session: " + s.getId()); //$NON-NLS-1$
						if ((flags & DUMP_SESSIONS) != 0) {
							ps.println("  ----------------------------------------------------------"); //$NON-NLS-1$
						}
						ps.println("  User Data Size: " + sessionSize); //$NON-NLS-1$
					} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
						ps.print("      <Session id='"); //$NON-NLS-1$
						ps.print(TextUtil.toXMLString(s.getId()));
						ps.println("'>"); //$NON-NLS-1$
					}
					if ((flags & DUMP_SESSIONS) != 0) {
						if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
							ps.print("        <UserData>"); //$NON-NLS-1$
						}
						SessionDump dumper = new SessionDump(collector, outputFormat);
						dumper.setInitialLevel(5);
						dumper.dump(ps);
						if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
							ps.print("        </UserData>"); //$NON-NLS-1$
						}
					}

					//
					// Compute the total page size
					//
					Map attrs = s.getMap();
					// Basic state manager: each stored view root is sized as its own page under a
					// fresh "Page" collector.
					Object o = (attrs != null) ? attrs.get("__XSP_STATE_BASIC") : null; //$NON-NLS-1$
					if (o instanceof BasicStateManagerImpl.ViewHolder) {
						BasicStateManagerImpl.ViewHolder vh = ((BasicStateManagerImpl.ViewHolder) o);
						Object[] vr = vh.getViewRoots();
						if (vr != null) {
							// tpSize is this session's page total. For example, user data 1200
							// with pages of 3000 and 500 gives pageSize 3500 and totalSessionSize
							// 4700.
							long tpSize = 0;
							for (int k = 0; k < vr.length; k++) {
								SessionCollector pageCollector = new SessionCollector("Page", (flags & DUMP_SESSIONS) != 0); //$NON-NLS-1$
								long pgSize = inspector.inspect(vr[k], pageCollector);
								allPageSize += pgSize;
								tpSize += pgSize;
								if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
									ps.println("  Page Size: " + vh.toString(vr[k]) + ", size=" + pgSize); //$NON-NLS-1$ //$NON-NLS-2$
								} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
									ps.print("        <Page name='"); //$NON-NLS-1$
									ps.print(TextUtil.toXMLString(vh.toString(vr[k])));
									ps.print("' size='"); //$NON-NLS-1$
									ps.print(pgSize);
									ps.println("'>"); //$NON-NLS-1$
								}
								if ((flags & DUMP_SESSIONS) != 0) {
									SessionDump dumper = new SessionDump(pageCollector, outputFormat);
									dumper.setInitialLevel(5);
									dumper.dump(ps);
								}
								if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
									ps.println("        </Page>"); //$NON-NLS-1$
								}
							}
							if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
								ps.println("  Session Page Size: " + tpSize); //$NON-NLS-1$
							} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
								ps.print("        <Data userDataSize='"); //$NON-NLS-1$
								ps.print(sessionSize);
								ps.print("' pageSize='"); //$NON-NLS-1$
								ps.print(tpSize);
								ps.print("' totalSessionSize='"); //$NON-NLS-1$
								ps.print(sessionSize + tpSize);
								ps.println("'/>"); //$NON-NLS-1$
							}
						}
					}

					//
					// File State saver
					//
					o = s.getMap().get("__XSP_STATE_FILE"); //$NON-NLS-1$
					// File state manager: the whole SessionState object is sized as one root. Text
					// output prints only its page size, while XML output also prints the user-data
					// and combined totals.
					if (o instanceof FileStateManager.SessionState) {
						FileStateManager.SessionState st = (FileStateManager.SessionState) o;
						SessionCollector pageCollector = new SessionCollector("Pages", (flags & DUMP_SESSIONS) != 0); //$NON-NLS-1$
						long pgSize = inspector.inspect(st, pageCollector);
						allPageSize += pgSize;
						if ((flags & DUMP_SESSIONS) != 0) {
							SessionDump dumper = new SessionDump(pageCollector, outputFormat);
							dumper.setInitialLevel(5);
							dumper.dump(ps);
						}
						if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
							ps.println("  Session Page Size: " + pgSize); //$NON-NLS-1$
						} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
							// In XML, a session gets a Data element only when a state holder is
							// found; with both present it gets two.
							ps.print("        <Data userDataSize='"); //$NON-NLS-1$
							ps.print(sessionSize);
							ps.print("' pageSize='"); //$NON-NLS-1$
							ps.print(pgSize);
							ps.print("' totalSessionSize='"); //$NON-NLS-1$
							ps.print(sessionSize + pgSize);
							ps.println("'/>"); //$NON-NLS-1$
						}
					}

					//
					// End of Session
					//
					if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
						ps.println("      </Session>"); //$NON-NLS-1$
					}
				}

				//
				// Dump the session totals
				//
				if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_TEXT) {
					// Module totals: for example allSessionsSize 5000 and allPageSize 12000 print
					// a total of 17000.
					ps.println(""); //$NON-NLS-1$
					ps.println("All Session User Data Size: " + allSessionsSize); //$NON-NLS-1$
					ps.println("All Session Page Size: " + allPageSize); //$NON-NLS-1$
					ps.println("Total for Sessions: " + (allSessionsSize + allPageSize)); //$NON-NLS-1$
				} else if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
					ps.print("      <Data allUserDataSize='"); //$NON-NLS-1$
					ps.print(allSessionsSize);
					ps.print("' allPageSize='"); //$NON-NLS-1$
					ps.print(allPageSize);
					ps.print("' allTotalSessionSize='"); //$NON-NLS-1$
					ps.print(allSessionsSize + allPageSize);
					ps.println("'/>"); //$NON-NLS-1$
					ps.println("    </Sessions>"); //$NON-NLS-1$
					ps.println("  </Module>"); //$NON-NLS-1$
				}
			}
			if (outputFormat == MemoryInspector.CollectEntryDump.Format.FORMAT_XML) {
				ps.println("</Dump>"); //$NON-NLS-1$
			}
		} finally {
			ps.close();
		}
	}

	// ======================================================
	// Custom implementation of the inspector
	// ======================================================

	private static class SessionInspector extends MemoryInspector {
		/**
		 * Both maps come from the caller, so one class-field cache can serve every inspector in a
		 * dump.
		 */
		protected SessionInspector(Map<Object, Integer> visited, IdentityHashMap<Class<?>, Field[]> classCache) {
			super(visited, classCache);
		}

		/**
		 * Answers true for every object passed in.
		 */
		protected boolean skipInterns(Object object) {
			return true;
		}

		/**
		 * Returning false stops the inspector from following that field, so its value adds nothing
		 * to the size. Checks keyed on the exact declaring class come first; the rest look at the
		 * value's type.
		 */
		protected boolean isFieldValid(Stack<Object> params, Class<?> clazz, Field field, Object obj, Object value) {
			String className = clazz.getName();
			// clazz is compared by identity, so only this exact class matches. Any other field it
			// declares returns true at once, skipping the value filters below and the superclass
			// check.
			if (clazz == UIComponentBase.class) {
				if (field.getName().equals("pdMap")) { //$NON-NLS-1$
					return false;
				}
				// Not following parent keeps a component from pulling in the tree above it.
				if (field.getName().equals("parent")) { //$NON-NLS-1$
					return false;
				}
				return true;
			}
			// Dropping _component keeps a binding from charging its owning component's size to
			// whoever holds the binding.
			if (clazz == ValueBindingObjectImpl.class) {
				// Ignore the component pointer in the value bindings
				if (field.getName().equals("_component")) { //$NON-NLS-1$
					return false;
				}
				return true;
			}
			if (clazz == ValueBindingEx.class) {
				// Ignore the component pointer in the value bindings
				if (field.getName().equals("_component")) { //$NON-NLS-1$
					return false;
				}
				return true;
			}

			// Ignore the built-ins
			if (className.startsWith("lotus.domino.")) {
				return false;
			}
			// Values of these runtime and framework types are never followed, so their memory is
			// not counted toward user data or pages.
			if (value instanceof ComponentModule) {
				return false;
			}
			if (value instanceof VariableResolver) {
				return false;
			}
			if (value instanceof PropertyResolver) {
				return false;
			}
			if (value instanceof ApplicationAssociate) {
				return false;
			}
			if (value instanceof RenderKit) {
				return false;
			}
			if (value instanceof ClassLoader) {
				return false;
			}
			// Class objects are skipped by value, and fields of Class[] arrays by the owning
			// object.
			if (value instanceof Class || obj instanceof Class[]) {
				return false;
			}
			// Ignore the XSP JS objects
			if (value instanceof JSExpression) {
				return false;
			}
			if (value instanceof LibraryContext) {
				return false;
			}
			if (value instanceof ASTFunction) {
				return false;
			}
			// Compared by identity with the script engine's singleton values, so only those exact
			// instances are skipped.
			if (value == FBSNull.nullValue || value == FBSUndefined.undefinedValue || value == FBSString.emptyString) {
				return false;
			}
			if (value instanceof BundleResource) {
				return false;
			}
			if (value instanceof JSContext) {
				return false;
			}
			if (value instanceof JSContext.ILibrary) {
				return false;
			}
			if (value instanceof GeneratedWrapperObject.MethodMap) {
				return false;
			}
			if (value instanceof Prototype) {
				return false;
			}
			if (value instanceof Registry.RegistryObject) {
				return false;
			}
			// Only the methodCache field is skipped; the object's other fields go on to the
			// superclass check.
			if (value instanceof JavaAccessObject) {
				if (field.getName().equals("methodCache")) {
					return false;
				}
			}
			return super.isFieldValid(params, clazz, field, obj, value);
		}
	}

	/**
	 * Decides which objects become entries in the printed tree. The root label is "Modules",
	 * "Sessions", "Page" or "Pages", depending on what is sized.
	 */
	private static class SessionCollector extends MemoryInspector.CollectEntryCallBack {
		String rootName;
		boolean fullDump;

		SessionCollector(String rootName, boolean fullDump) {
			this.fullDump = fullDump;
			this.rootName = rootName;
		}

		/**
		 * The root has no parent and no object; only the label names it in the output.
		 */
		protected Entry createRootEntry() {
			return new Entry(null, null, rootName);
		}

		/**
		 * With fullDump off this returns false for every object, so sizes are still computed but
		 * no per-object entries are kept.
		 */
		public boolean isPersistent(MemoryInspector.Stack<Object> params, Field parentField, Object object) {
			if (!fullDump) {
				return false;
			}
			// The object on top of params is treated as the parent of the object being tested.
			Object parent = params.get();
			// Avoid strings
			if (parent instanceof String) {
				return false;
			}
			// Avoid big arrays
			if (parent instanceof UIComponent) {
				// A component's children field is excluded because it can hold many entries.
				if (parentField != null && parentField.getName().equals("children")) {
					return false;
				}
			}
			// Avoid Entry objects
			if (object instanceof Map.Entry || object instanceof Map.Entry[]) {
				// Map entries and entry arrays are excluded; getFieldName names their values with
				// the entry's key instead.
				return false;
			}
			// Avoid ArrayList
			if (parent instanceof ArrayList) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Formats labels and object summaries for the entry tree shared by session, page and
	 * application output.
	 */
	private static abstract class AbstractDump extends MemoryInspector.CollectEntryDump {
		AbstractDump(MemoryInspector.CollectEntryCallBack callBack, MemoryInspector.CollectEntryDump.Format format) {
			super(callBack, format);
		}

		/**
		 * For a value held in a map entry, the label carries the key. For example, field "value"
		 * of an entry keyed "cart" gives "value[cart]:", with the key passed through format.
		 */
		protected String getFieldName(MemoryInspector.CollectEntryCallBack.Entry entry) {
			if (entry.getParent() != null) {
				if (entry.getParent().getObject() instanceof Map.Entry) {
					StringBuilder b = new StringBuilder();
					b.append(entry.getParentField().getName());
					b.append("["); //$NON-NLS-1$
					b.append(format(((Map.Entry) entry.getParent().getObject()).getKey().toString()));
					b.append("]"); //$NON-NLS-1$
					b.append(':');
					return b.toString();
				}
			}
			return super.getFieldName(entry);
		}

		/**
		 * Each branch adds ", " only when b already has text. For example, b "X" and a component
		 * id "f1" give "X, id=f1".
		 */
		protected void appendObjectString(StringBuilder b, Object o) {
			if (o instanceof UIComponent) {
				UIComponent c = (UIComponent) o;
				String id = c.getId();
				if (StringUtil.isNotEmpty(id)) {
					if (b.length() > 0) {
						b.append(", "); //$NON-NLS-1$
					}
					b.append("id="); //$NON-NLS-1$
					b.append(id);
				}
				// A component with an empty id appends nothing, and it still returns without
				// calling the superclass.
				return;
			}
			if (o instanceof JavaWrapperObject) {
				JavaWrapperObject w = (JavaWrapperObject) o;
				Class<?> c = w.getJavaClass();
				if (b.length() > 0) {
					b.append(", "); //$NON-NLS-1$
				}
				b.append("javaClass="); //$NON-NLS-1$
				b.append(c.getName());
				return;
			}
			if (o instanceof FBSDefaultObject.JSProperty) {
				FBSDefaultObject.JSProperty p = (FBSDefaultObject.JSProperty) o;
				if (b.length() > 0) {
					b.append(", "); //$NON-NLS-1$
				}
				b.append("propertyName="); //$NON-NLS-1$
				b.append(p.getPropertyName());
				return;
			}
			super.appendObjectString(b, o);
		}
	}

	/**
	 * Adds nothing to AbstractDump; used for session user data and page output.
	 */
	private static class SessionDump extends AbstractDump {
		SessionDump(MemoryInspector.CollectEntryCallBack callBack, MemoryInspector.CollectEntryDump.Format format) {
			super(callBack, format);
		}
	}

	/**
	 * Adds nothing to AbstractDump; used for the application map output.
	 */
	private static class ApplicationDump extends AbstractDump {
		ApplicationDump(MemoryInspector.CollectEntryCallBack callBack, MemoryInspector.CollectEntryDump.Format format) {
			super(callBack, format);
		}
	}
}
