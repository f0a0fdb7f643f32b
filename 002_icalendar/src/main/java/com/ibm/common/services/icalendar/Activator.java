package com.ibm.common.services.icalendar;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in of the internet calendar support; gives its messages from
 * com/ibm/common/services/icalendar/messages.properties.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.common.services.icalendar"; //$NON-NLS-1$

	/**
	 * Set by the constructor and cleared by stop; null before the plug-in is created and after it
	 * stops.
	 */
	private static Activator plugin;

	/**
	 * Loaded on the first lookup, then kept.
	 */
	private static ResourceBundle bundle;

	public Activator() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The message for the key, or the key itself when it is missing.
	 */
	public static String getResourceString(String key) {
		try {
			// A missing bundle also throws MissingResourceException, so every key then comes back
			// unchanged.
			if (bundle == null) {
				bundle = ResourceBundle.getBundle("com.ibm.common.services.icalendar.messages"); //$NON-NLS-1$
			}
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The message for the key with {0}, {1}... replaced by the arguments.
	 */
	public static String getResourceString(String key, Object[] args) {
		// A missing key becomes the pattern itself, so the key text is formatted with the
		// arguments.
		return MessageFormat.format(getResourceString(key), args);
	}
}
