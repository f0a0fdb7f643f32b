// Stand-in for the outside utility library (com.ibm.commons): platform of a web application server.
package com.ibm.commons.platform;

import java.util.Properties;

import com.ibm.commons.Platform;

/**
 * Properties put by the platform come before the system properties.
 */
public class WebAppServerPlatform extends Platform {

	private final Properties properties = new Properties();

	@Override
	public String getName() {
		return "WebAppServer";
	}

	public void putProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	@Override
	public String getProperty(String key) {
		String v = properties.getProperty(key);
		return v!=null ? v : super.getProperty(key);
	}
}
