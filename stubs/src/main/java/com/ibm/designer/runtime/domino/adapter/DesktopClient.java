// Stand-in for the desktop client: activates the plug-ins, shows an XPages view on a page of the running Launcher with the navigation action set, and hands the command line to the calendar daemon.
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.common.services.icalendar.daemon.InternetCalendarDaemon;
import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.commons.platform.IPlatformFactory;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.domino.xsp.module.nsf.platform.NotesPlatform;
import com.ibm.rcp.ui.launcher.SwitcherService;
import com.ibm.xsp.rcp.XspViewPart;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * java [-Dxsp.rcp.url=&lt;page&gt;] [Launcher's properties] com.ibm.designer.runtime.domino.adapter.DesktopClient
 * [-com.ibm.common.services.icalendar#com.ibm.common.services.icalendar.command &lt;file.ics&gt;]
 * <p>
 * The client's workbench cannot be had: where the code reaches for it, the failure is printed and the
 * client goes on. Services and sites the client would hand over are plain objects answering what is asked.
 */
public class DesktopClient {

	private static final String NAVIGATION = "defaulttheme.com.ibm.xsp.rcp.NavigationActions";

	public static void main(String[] args) throws Exception {
		// the client's platform, over the web container: pages come from the running Launcher
		System.setProperty("xsp.bootstrap.onserver", "false");
		System.setProperty("com.ibm.commons.platform", ClientPlatform.class.getName());
		String page = System.getProperty("xsp.rcp.url", "http://" + System.getProperty("xsp.http.host", "localhost") + ":"
				+ System.getProperty("xsp.http.port", "8080") + "/app.nsf/Page.xsp");

		// the client's OSGi framework, whose context the plug-ins get
		Map<String,String> config = new HashMap<String,String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		// the tab switcher gives the view its input; the calendar gets the import action
		Map<String,Object> input = new HashMap<String,Object>();
		input.put("url", page);
		input.put("dbtitle", page.substring(page.lastIndexOf('/') + 1));
		context.registerService(SwitcherService.class.getName(), plain(SwitcherService.class, "getInput", input), null);
		COR.register(new URI("NOTES://ICALENDAR_IMPORT"), "commoninbox.open", new OpenAction<URI,String>() {
			public void openWithContext(URI content, String path) {
				System.out.println("Calendar import of " + new File(path).getAbsolutePath());
			}
		});

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("XPages");
		shell.setLayout(new GridLayout());
		activate(context);

		final XspViewPart part = new XspViewPart();
		IWorkbenchWindow window = plain(IWorkbenchWindow.class, "getShell", shell, "getPartService", plain(IPartService.class, "getActivePart", part));
		ToolBarManager toolbar = new ToolBarManager(SWT.FLAT);
		final Map<String,Action> actions = navigation(window, toolbar);
		toolbar.createControl(shell);
		Composite view = new Composite(shell, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
		view.setLayout(new FillLayout());
		try {
			part.init(plain(IViewSite.class, "getWorkbenchWindow", window, "getId", XspViewPart.VIEWID), null);
		} catch (Throwable t) {
			System.out.println("XspViewPart.init without a workbench: " + t);
		}
		try {
			part.createPartControl(view);
		} catch (Throwable t) {
			System.out.println("XspViewPart.createPartControl without a workbench: " + t);
		}
		shell.setSize(900, 640);
		shell.layout(true, true);
		shell.open();

		// the navigation actions run one every two seconds; the calendar daemon gets the command line now
		final String[] ids = { "back", "forward", "stop", "refresh", "home" };
		for (int i = 0; i < ids.length; i++) {
			final String id = ids[i];
			display.timerExec(4000 + 2000 * i, new Runnable() {
				public void run() {
					actions.get(id).run();
					System.out.println(actions.get(id).getText() + ": " + part.getWebBrowser().getUrl());
				}
			});
		}
		new InternetCalendarDaemon().execute(args, 0, null);

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		framework.stop();
		System.exit(0);
	}

	/**
	 * The client's platform. Its feature flags are preferences of the client's framework, which this
	 * one lacks: none is set.
	 */
	public static class ClientPlatform implements IPlatformFactory {
		public com.ibm.commons.Platform createPlatform() {
			return new NotesPlatform() {
				public boolean isFeatureEnabled(String nodeId, String id) {
					return false;
				}
			};
		}
	}

	/** Starts the activator that the MANIFEST.MF of each bundle built here names, as the framework does, as far as it runs without a workbench. */
	private static void activate(BundleContext context) throws Exception {
		ClassLoader loader = DesktopClient.class.getClassLoader();
		for (Enumeration<URL> e = loader.getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
			Attributes bundle = new Manifest(e.nextElement().openStream()).getMainAttributes();
			String name = String.valueOf(bundle.getValue("Bundle-SymbolicName")).split(";")[0];
			if (name.startsWith("com.ibm.") && bundle.getValue("Bundle-Activator") != null) {
				System.out.println("Starting " + name);
				try {
					((BundleActivator)loader.loadClass(bundle.getValue("Bundle-Activator")).newInstance()).start(context);
				} catch (Throwable t) {
					System.out.println(name + " without a workbench: " + t);
				}
			}
		}
	}

	/** The action set of plugin.xml on the toolbar: each action's delegate, given the window and the action. */
	private static Map<String,Action> navigation(IWorkbenchWindow window, ToolBarManager toolbar) throws Exception {
		Map<String,Action> actions = new HashMap<String,Action>();
		ClassLoader loader = DesktopClient.class.getClassLoader();
		ResourceBundle labels = ResourceBundle.getBundle("plugin");
		NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(loader.getResourceAsStream("plugin.xml")).getElementsByTagName("actionSet");
		for (int i = 0; i < sets.getLength(); i++) {
			NodeList list = ((Element)sets.item(i)).getElementsByTagName("action");
			for (int j = 0; NAVIGATION.equals(((Element)sets.item(i)).getAttribute("id")) && j < list.getLength(); j++) {
				Element a = (Element)list.item(j);
				final IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate)loader.loadClass(a.getAttribute("class")).newInstance();
				Action action = new Action(labels.getString(a.getAttribute("label").substring(1))) {
					public void run() {
						delegate.run(this);
					}
				};
				action.setId(a.getAttribute("id"));
				delegate.init(window);
				if (delegate instanceof IActionDelegate2) {
					((IActionDelegate2)delegate).init(action);
				}
				toolbar.add(action);
				actions.put(action.getId().substring(action.getId().lastIndexOf('.') + 1), action);
			}
		}
		return actions;
	}

	/** An object of the type answering the named methods with the values given, and the rest with nothing. */
	@SuppressWarnings("unchecked")
	private static <T> T plain(Class<T> type, Object... answers) {
		final Map<String,Object> map = new HashMap<String,Object>();
		for (int i = 0; i < answers.length; i += 2) {
			map.put((String)answers[i], answers[i + 1]);
		}
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				if (m.getDeclaringClass() == Object.class) {
					return "equals".equals(m.getName()) ? Boolean.valueOf(proxy == a[0]) : "hashCode".equals(m.getName()) ? Integer.valueOf(System.identityHashCode(proxy)) : "plain " + m.getDeclaringClass();
				}
				return m.getReturnType() == boolean.class ? Boolean.FALSE : map.get(m.getName());
			}
		});
	}
}
