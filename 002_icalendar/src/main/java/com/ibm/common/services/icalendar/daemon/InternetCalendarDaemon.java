/*
 * Handles a request to open an iCalendar file that arrives on the client command line. Each entry
 * point waits for login when the secure platform is enabled, then finds the path that follows the
 * command flag. webcal and webcals URLs go to subscription. A local file is parsed with ical4j:
 * PUBLISH or method-less calendars prompt the user to import or subscribe, and any other calendar
 * is imported at once. Dialogs run on the UI thread through UIJobs or asyncExec, and slower work
 * runs in background Jobs; the static flag _processFromLogin limits login-driven processing to
 * once unless it is forced.
 */
package com.ibm.common.services.icalendar.daemon;

import com.ibm.common.services.icalendar.Activator;
import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.ActionHandler;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.keys.IDocumentStoreKey;
import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.runtime.types.IRuntimeOutline;
import com.ibm.csi.types.IParameterizedAction;
import com.ibm.csi.types.ServiceException;
import com.ibm.rcp.core.daemon.RcpDCommand;
import com.ibm.rcp.csiviews.util.CSIDelegateUtil;
import com.ibm.rcp.csiviews.util.NavDialogBoxAction;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.util.CompatibilityHints;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Entry point for the daemon command; execute receives the raw argument array and hands it to the
 * same static pipeline used by the login-driven path.
 */
public class InternetCalendarDaemon implements RcpDCommand {
	static Logger _logger = Logger.getLogger(InternetCalendarDaemon.class.getName());
	/**
	 * Action id passed to the content operations registry when looking up the handler for the
	 * import URI.
	 */
	private static final String COR_OPEN_DOC = "commoninbox.open";
	/**
	 * Property key under which CSIDelegateUtil may hold a calendar outline that is already open;
	 * invokeSubscribe reuses it when present.
	 */
	private static final String RUNTIMEOUTLINE = "RuntimeOutlineFromCSINavigatorModel";
	/**
	 * Starts true and is cleared after the command line has been processed through
	 * processRcpCommandLineFromLogin, so later calls do nothing until forceLogin sets it back to
	 * true.
	 */
	private static boolean _processFromLogin = true;

	/**
	 * Per-instance guard for the deferred listener in execute, so the arguments are processed at
	 * most once even if several login events arrive.
	 */
	private boolean processed;

	/**
	 * Processes the arguments at once when the secure platform is disabled or the user is already
	 * logged in; otherwise it registers a one-shot listener that processes them after login.
	 */
	public void execute(final String args[], int nClientID, IConfigurationElement cfg) {
		
		_logger.log(Level.FINE, "execute a url");

		if (SecurePlatform.isEnabled()) {
			if (SecurePlatform.isLoggedIn()) {
				processRcpCommandLine(args);
			} else {
				SecurePlatform.getLoginContext().addListener(new ILoginContextEventListener() {

					public void handleLogout(LoginContextEvent event) {

					}

					public void handleLogin(LoginContextEvent event) {
						// Checks the login state again and sets the guard before removing the
						// listener, so a second event during processing cannot run the arguments
						// twice.
						if (SecurePlatform.isLoggedIn() && !processed) {
							processed = true;
							SecurePlatform.getLoginContext().removeListener(this);
							processRcpCommandLine(args);
						}

					}

				});
			}
		} else {
			processRcpCommandLine(args);
		}
	}

	/**
	 * Looks at the command line arguments for a calendar file to process,
	 * once the user is logged in.
	 */
	public static void processRcpCommandLineFromLogin() {
		_logger.log(Level.FINE, "processRcpCommandLineFromLogin");
		processRcpCommandLineFromLogin(false);
	}

	/**
	 * Reads the arguments from Platform.getCommandLineArgs rather than taking them as a parameter;
	 * forceLogin re-arms the static flag so the same command line can be processed again.
	 */
	public static void processRcpCommandLineFromLogin(boolean forceLogin) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "processRcpCommandLineFromLogin, forceLogin="+forceLogin);
		}
		
		if (forceLogin)
			_processFromLogin = true;

		if (SecurePlatform.isEnabled()) {
			if (SecurePlatform.isLoggedIn()) {
				if (_processFromLogin) {
					processRcpCommandLine(Platform.getCommandLineArgs());
					_processFromLogin = false;
				}
			} else {
				// This listener is not removed after use; the static flag alone stops it from
				// processing the command line more than once.
				SecurePlatform.getLoginContext().addListener(new ILoginContextEventListener() {

					public void handleLogin(LoginContextEvent arg0) {
						if (_processFromLogin && SecurePlatform.isLoggedIn()) {
							processRcpCommandLine(Platform.getCommandLineArgs());
							_processFromLogin = false;
						}
					}

					public void handleLogout(LoginContextEvent arg0) {
					}
				});
			}
		} else {
			if (_processFromLogin) {
				processRcpCommandLine(Platform.getCommandLineArgs());
				_processFromLogin = false;
			}
		}
	}

	private static void processRcpCommandLine(String[] args) {
		_logger.log(Level.FINE, "processRcpCommandLine");
		// The loop stops one element early because the value is read from args[i+1]; a flag that
		// is the last argument is ignored, and an empty array does nothing.
		int nLen = args.length;
		for (int i = 0; i < nLen - 1; i++) {
			if(_logger.isLoggable(Level.FINE)){
				_logger.log(Level.FINE, "... args["+i+"]: "+args[i]);
			}
			if ("-com.ibm.common.services.icalendar#com.ibm.common.services.icalendar.command".equals(args[i])) {
				String filepath = args[i+1];
				if (filepath.startsWith("file://")) {
					filepath = filepath.substring(7);
				}
				if(_logger.isLoggable(Level.FINE)){
					_logger.log(Level.FINE, "... ok, so fielpath="+filepath);
				}
				processInternetCalendarFile(filepath);
				// Only the first occurrence of the flag is processed.
				break;
			}

		}
	}

	/**
	 * Case-insensitive prefix test; null returns false, so a missing path never counts as a
	 * subscription URL.
	 */
	static boolean isWebCal(String filepath) {
		if (filepath != null && (filepath.toLowerCase().startsWith("webcal://") || filepath.toLowerCase().startsWith("webcals://"))) {
			return true;
		}
		return false;
	}

	/**
	 * The order matters: webcal URLs are checked first because isPublish opens and parses the path
	 * as a local file, which would fail for such URLs. Errors from building the URL, reading or
	 * parsing are logged and shown in a warning dialog.
	 */
	public static void processInternetCalendarFile(final String filepath) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "processInternetCalendarFile, filepath="+filepath);
		}
		try {
			if (isWebCal(filepath)) {
				invokeSubscribe(filepath);
			} else if (isPublish(filepath)) {
				// The prompt needs the UI thread; choosing import moves the work to a background
				// Job, while choosing subscribe calls invokeSubscribe directly on the UI thread.
				UIJob calendarImportPromptUIJob = new UIJob("calendarImportPromptUIJob") {
					@Override
					public IStatus runInUIThread(IProgressMonitor pm) {
						CalendarImportPrompt dialog = new CalendarImportPrompt(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
						dialog.setFile(filepath);
						int result = dialog.open();
						if (result == Window.OK) {
							if (dialog.isImportSelected()) {
								Job importJob = new Job("importJob") {
									@Override
									protected IStatus run(IProgressMonitor arg0) {
										invokeImport(filepath, false);
										return Status.OK_STATUS;
									}
								};
								importJob.schedule();

							} else {
								invokeSubscribe(filepath);
							}

						}

						return Status.OK_STATUS;

					}
				};
				calendarImportPromptUIJob.schedule();
			} else {
				_logger.log(Level.FINE, "Go straight to import");
				// isToDelay is true on this path, so a MissingResourceException during import
				// leads to a wait and another attempt.
				invokeImport(filepath, true);
			}
		} catch (MalformedURLException e) {
			_logger.log(Level.WARNING, e.getMessage(), e);
			exceptionDialog(e);
		} catch (IOException e) {
			_logger.log(Level.WARNING, e.getMessage(), e);
			exceptionDialog(e);
		} catch (ParserException e) {
			_logger.log(Level.WARNING, e.getMessage(), e);
			exceptionDialog(e);
		}
	}

	/**
	 * Maps the exception type to a message: IOException, which includes MalformedURLException,
	 * gives the invalid-URL text, ParserException gives the invalid-content text, and any other
	 * type shows nothing.
	 */
	private static void exceptionDialog(final Exception e) {

		UIJob exceptionDialogUIJob = new UIJob("exceptionDialogUIJob") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (e instanceof MalformedURLException || e instanceof IOException) {
					MessageDialog.openWarning(new Shell(), Activator.getResourceString("str.fedcal.subscribe.dialogtitle"),
							Activator.getResourceString("str.fedcal.invalidurlexception1"));
				} else if (e instanceof ParserException) {

					MessageDialog.openWarning(new Shell(), Activator.getResourceString("str.fedcal.subscribe.dialogtitle"),
							Activator.getResourceString("str.fedcal.invalidcontentexception1"));
				}

				return Status.OK_STATUS;
			}

		};

		exceptionDialogUIJob.schedule();

	}

	/**
	 * Makes at most two attempts. Only a MissingResourceException with isToDelay true causes an
	 * 8-second sleep and another pass; any other outcome ends the loop. For example, with
	 * isToDelay true and two such failures in a row, the method sleeps twice and then returns
	 * without importing. A null path returns immediately.
	 */
	static void invokeImport(String filepath, boolean isToDelay) {
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "invokeImport, filepath="+filepath+", isToDelay="+isToDelay);
		}
		
		if(filepath==null)
			return;

		int delayCount = 2;
		for (int i = 0; i < delayCount; i++) {
			try {
				invokeImport(filepath);
				if(_logger.isLoggable(Level.FINE)){
					_logger.log(Level.FINE, "Done import for "+filepath);
				}
				break;
			} catch (URISyntaxException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
				break;
			} catch (CoreException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
				break;
			} catch (Exception e) {
				if (isToDelay && e instanceof MissingResourceException) {
					_logger.log(Level.WARNING, Activator.getResourceString("warn.ical.missingresourceexception"));
					try {
						Thread.sleep(8000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					_logger.log(Level.WARNING, e.getMessage(), e);
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void invokeImport(String filepath) throws Exception {
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "invokeImport, filepath="+filepath);
		}
	
		final URI COR_IMPORT_URI = new URI("NOTES://ICALENDAR_IMPORT");

		ActionHandler actionHandler = COR.getContentIntrospector().getActionHandler(
			COR_IMPORT_URI, COR_OPEN_DOC, null, null);
		final Object action = actionHandler.getAction(COR_IMPORT_URI, null);
		
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "Got action for "+filepath);
		}
		
		if (action != null && action instanceof OpenAction) {
			if(_logger.isLoggable(Level.FINE)){
				_logger.log(Level.FINE, "openWithContext, action:"+action.getClass().getName());
			}			
			((OpenAction<URI, String>) action).openWithContext(COR_IMPORT_URI, filepath);
		}
	}
	
	/**
	 * On Windows only, runs reg query for the Cache value under User Shell Folders and parses its
	 * output. It returns null on other systems, when no line holds REG_EXPAND_SZ, or on
	 * IOException.
	 */
	private static String getTIF() {
		String tif = null;
		if (System.getProperty("os.name").contains("Windows")) {
			try {
				String command = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders\" /v Cache";
				Process proc = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				// Read the output
				String line = reader.readLine();
				while (line != null) {
					if (!line.contains("REG_EXPAND_SZ")) {
						line = reader.readLine();
						continue;
					}
					// The value is the text after the type marker, trimmed and lowercased; for
					// example, a line ending in "%USERPROFILE%\x\cache" yields
					// "%userprofile%\x\cache".
					tif = line.substring(line.indexOf("REG_EXPAND_SZ") + "REG_EXPAND_SZ".length()).trim().toLowerCase();
					if (tif.contains("%userprofile%")) {
						tif = tif.replace("%userprofile%", System.getenv("USERPROFILE"));
					}
					// Removes any environment token that was not expanded, together with its
					// backslash; for example, "%localappdata%\cache" becomes "cache". The final
					// lowercase also folds the inserted USERPROFILE value.
					tif = tif.replaceAll("%\\w+%\\\\", "").toLowerCase();
					break;
				}
				reader.close();
			} catch (IOException e) {
				_logger.logp(Level.WARNING, "InternetCalendarDaemon", "getTIF", "Error Occured while getting TIF: " + e);
			}
		}
		return tif;
	}

	/*
	 * Copies an .ics file located in the temp folder or the browser cache to
	 * the plug-in state location, then opens the add calendar dialog for it.
	 */
	static void invokeSubscribe(String filepath) {
		File tempfile = new File(filepath);
		String sysTemp = System.getProperty("java.io.tmpdir");
		if (sysTemp != null)
			sysTemp = new File(sysTemp).getAbsolutePath(); // get the correct path form for windows
		String sysTIF = getTIF();
		String absPath = tempfile.getAbsolutePath();
		if (_logger.isLoggable(Level.FINE)) {
			_logger.logp(Level.FINE, "InternetCalendarDaemon", "invokeSubscribe", "sysTemp: " + sysTemp + "\nsysTIF: " + sysTIF + "\nabsPath: "
				+ absPath);
		}
		// Only if the ICS file is located in a temp folder, we move it to the plugin location
		if ((absPath != null && absPath.startsWith(sysTemp)) || (sysTIF != null && absPath.toLowerCase().startsWith(sysTIF))) {
			// The temp-folder test is case-sensitive, while the getTIF test compares lowercased
			// strings.
			String dir = Activator.getDefault().getStateLocation().addTrailingSeparator().toOSString();
			String tempName = tempfile.getName();
			// Splits the name at its last dot, so "feed.ics" gives prefix "feed" and suffix
			// ".ics"; these are used only to make a unique name when a copy with the same name
			// already exists.
			String prefix = tempName.substring(0, tempName.lastIndexOf('.'));
			String suffix = tempName.substring(tempName.lastIndexOf('.'), tempName.length());
			PrintWriter writer = null;
			BufferedReader reader = null;
			if (_logger.isLoggable(Level.FINE))
				_logger.logp(Level.FINE, "InternetCalendarDaemon", "invokeSubscribe", "dir: " + dir + "\ntempName: " + tempName);
			try {
				// New ICS file in the desired plugin location
				File newfile = new File(new File(dir), tempName);
				if (newfile.exists())
					newfile = File.createTempFile(prefix, suffix, new File(dir));
				if (_logger.isLoggable(Level.FINE))
					_logger.logp(Level.FINE, "InternetCalendarDaemon", "invokeSubscribe", "newFile: " + newfile.getAbsolutePath());
				// Copies line by line in the default charset, so the copy's line endings become
				// the platform separator written by println.
				writer = new PrintWriter(newfile);
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempfile)));
				// Read the contents of old ICS file and write in to the new
				// ICS file
				String line = reader.readLine();
				while (line != null) {
					writer.println(line);
					line = reader.readLine();
				}
				writer.flush();
				writer.close();
				reader.close();
				// The path is switched to the copy only after a complete copy; on IOException the
				// original path is kept and subscription continues with it.
				filepath = newfile.getAbsolutePath();
			} catch (IOException e) {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
						_logger.logp(Level.WARNING, "InternetCalendarDaemon", "invokeSubscribe", "Error occured during file operation: " + e1);
					}
				}
			}
		}

		if (_logger.isLoggable(Level.FINE)) {
			_logger.log(Level.FINE, "now filepath=" + filepath);
		}
		
		// Effectively final copy so the anonymous Job and Runnable below can capture the possibly
		// updated path.
		final String finalFilepath = filepath;

		final NavDialogBoxAction _navDialogBoxAction = NavDialogBoxAction.getNavDialogBoxAction();
		final IRuntimeDelegate runtimeDelegate = CSIDelegateUtil.getRuntimeDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset");
		
		IRuntimeOutline runtimeOutline = null;
		String addActionID = "com.ibm.csi.notes.calendar.overlay.add";
		// If the custom add action cannot be obtained, it stays null and is still passed to
		// invokeDialogBox.
		IParameterizedAction _action = null;
		try {
			_action = CSIDelegateUtil.getDesignDelegate("notes:///0000000000000E00/CalendarFS?OpenFrameset").getCustomAction(addActionID);		
		} catch (ServiceException e) {
			_logger.logp(Level.WARNING, "InternetCalendarDaemon", "invokeSubscribe", "Error occured while getting custom action: " + e);
		}		
		
		// Uses the outline stored in the delegate properties, if any, so an open calendar view is
		// reused instead of opening another.
		if (CSIDelegateUtil.hasProperty(RUNTIMEOUTLINE)) {
			Object obj = CSIDelegateUtil.getProperty(RUNTIMEOUTLINE);
			if (obj != null)
				runtimeOutline = (IRuntimeOutline) obj;
		}
		
		final IParameterizedAction action = _action;
		
		// The direct call is taken only for a non-webcal path with an open outline; all other
		// cases go through the Job, which can open the outline first. Webcal URLs are passed as
		// they are, while file paths are turned into file URLs.
		if (runtimeOutline != null && !isWebCal(filepath) && !runtimeOutline.isClosed()) {
			_logger.log(Level.FINE, "invoke DialogBox");
			try {
				_navDialogBoxAction.invokeDialogBox(runtimeDelegate, runtimeOutline, action, "iCalendarFeed",
					new String[] { new File(filepath).toURL().toString() }, "notescalendarfs");
			} catch (MalformedURLException e) {
				_logger.logp(Level.WARNING, "InternetCalendarDaemon", "invokeSubscribe", "2Error occured during invokeDialogBox operation: " + e);
			}
		} else {
			_logger.log(Level.FINE, "invokeAddCalendarDialogJob");	
			
			final IRuntimeOutline tempRuntimeOutline = runtimeOutline;
			
			// Opens the outline, if needed, in a background Job and then posts the dialog to the
			// display thread with asyncExec, because invokeDialogBox is a UI operation.
			Job invokeAddCalendarDialogJob = new Job("invokeAddCalendarDialogJob") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						IRuntimeOutline ro = tempRuntimeOutline;		
						
						if(ro==null){
							if(_logger.isLoggable(Level.FINE)){
								_logger.log(Level.FINE, "ro is null");	
							}	
						}else if(_logger.isLoggable(Level.FINE)){
							_logger.log(Level.FINE, "ro.isClosed()="+ro.isClosed());	
						}
								
						// Open the calendar outline if it is missing or closed
						if (ro==null || ro.isClosed()) {							
							// The document store key for the calendar frameset is cast to a
							// runtime document store before the outline is opened.
							IDocumentStoreKey docStoreKey = CSIDelegateUtil
									.getDocumentStoreKey("notes:///0000000000000E00/CalendarFS?OpenFrameset");
							ro = runtimeDelegate.openOutline((IRuntimeDocumentStore) docStoreKey, null);
						}
						
						final IRuntimeOutline finalRuntimeOutline = ro;
						
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
							
							public void run(){
								try {									
									_navDialogBoxAction.invokeDialogBox(runtimeDelegate, finalRuntimeOutline, action, "iCalendarFeed",
										isWebCal(finalFilepath)?new String[] { finalFilepath }:new String[] { new File(finalFilepath).toURL().toString() }, "notescalendarfs");
								} catch (MalformedURLException e) {
									_logger.logp(Level.WARNING, "InternetCalendarDaemon", "invokeSubscribe", "1Error occured during invokeDialogBox operation: " + e);
								}
							}
						});
					} catch (ServiceException e) {
						_logger.logp(Level.WARNING, "InternetCalendarDaemon", "invokeSubscribe", "Error occured during invokeAddCalendarDialogJob operation: " + e);
					}
					return Status.OK_STATUS;
				}
			};
			invokeAddCalendarDialogJob.schedule();
		}
	}

	private static boolean isPublish(String icsFilePath) throws MalformedURLException, IOException, ParserException {
		// Turns the local path into a file URL so the URL overload can open a stream on it.
		return isPublish(new File(icsFilePath).toURL());
	}

	private static boolean isPublish(URL icsFilePath) throws IOException, ParserException {
		// These relaxed-parsing hints are static ical4j settings, so setting them here also
		// affects any other ical4j parsing in the same JVM.
		CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
		CalendarBuilder builder = new CalendarBuilder();
		InputStream inputStream = icsFilePath.openStream();
		Calendar calendar = builder.build(inputStream);
		inputStream.close();
		if (calendar == null)
			return false;
		// A calendar with no METHOD, or with METHOD:PUBLISH, counts as publishable and leads to
		// the import-or-subscribe prompt; for example, METHOD:REQUEST returns false and the caller
		// imports directly.
		if (calendar.getProperty("METHOD") == null || Method.PUBLISH.equals(calendar.getProperty("METHOD")))
			return true;
		else
			return false;
	}

}
