package com.ibm.designer.runtime.domino.adapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * The host web server (Launcher) started in its own JVM over a folder of databases, as the
 * platform is chosen once per JVM; requests are sent to it over HTTP.
 */
public class LauncherProcess {

	private final Process process;
	public final String base;

	/** Starts the launcher over the databases of dir, logging into log; returns when it listens. */
	public LauncherProcess(File dir, File log) throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dxsp.http.host=localhost", "-Dxsp.http.port=" + port, "-Dxsp.nsf.dir=" + dir,
				"com.ibm.designer.runtime.domino.adapter.Launcher").redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; ; i++) {
			try {
				new Socket("localhost", port).close();
				break;
			} catch (Exception e) {
				if (i > 300 || !process.isAlive()) {
					process.destroy();
					throw e;
				}
				Thread.sleep(100);
			}
		}
		base = "http://localhost:" + port;
	}

	/** GET of a path with header name/value pairs: { status, body }. */
	public String[] get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; in != null && (n = in.read()) >= 0;) {
			b.write(n);
		}
		return new String[] { String.valueOf(status), b.toString("UTF-8") };
	}

	public void stop() {
		process.destroy();
	}
}
