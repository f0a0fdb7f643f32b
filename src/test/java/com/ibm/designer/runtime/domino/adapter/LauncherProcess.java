package com.ibm.designer.runtime.domino.adapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host web server (Launcher) started in its own JVM over a folder of databases, as the
 * platform is chosen once per JVM; requests are sent to it over HTTP, as a browser sends them
 * (one session cookie kept across requests).
 */
public class LauncherProcess {

	private final Process process;
	public final String base;
	private String cookie;

	/** Starts the launcher over the databases of dir (temporary files in dir/temp) with more -D settings, logging into log; returns when it listens. */
	public LauncherProcess(File dir, File log, String... settings) throws Exception {
		// Port 0 lets the OS pick a free port. It is released at once so the launched JVM can bind
		// it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		List<String> cmd = new ArrayList<String>();
		// The child runs the java binary of this JVM with the test's class path, so it loads the
		// same compiled classes and pages.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Dxsp.http.host=localhost");
		cmd.add("-Dxsp.http.port=" + port);
		cmd.add("-Dxsp.nsf.dir=" + dir);
		cmd.add("-Dxsp.temp.dir=" + new File(dir, "temp"));
		for (String setting : settings) {
			cmd.add("-D" + setting);
		}
		cmd.add("com.ibm.designer.runtime.domino.adapter.Launcher");
		// Output and errors both go to the log file. Nothing here reads the pipe, so the child
		// can't block on a full buffer.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 100 ms for about 30 seconds (301 tries). It gives up early if the child has
		// exited, and destroys the child before rethrowing so no JVM is left running.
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

	/** GET of a path with header name/value pairs: { status, body, content type, location }. */
	public String[] get(String path, String... headers) throws Exception {
		HttpURLConnection c = open(path, headers);
		return answer(c);
	}

	/** POST of form fields (name/value pairs, url-encoded) to a path: { status, body, content type, location }. */
	public String[] post(String path, String... fields) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields come in name/value pairs, so an odd count throws. Both halves are
			// URL-encoded, e.g. "$$viewid", "!1" gives "%24%24viewid=%211".
			b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = open(path, "Content-Type", "application/x-www-form-urlencoded");
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return answer(c);
	}

	/** POST of form fields (name/value pairs) and a text file as multipart/form-data, as a form with a file input sends it. */
	public String[] upload(String path, String field, String fileName, String content, String... fields) throws Exception {
		String boundary = "----xsp" + System.nanoTime();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Names, values and the file name are written as they stand, without escaping.
			b.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		b.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n");
		b.append("Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n");
		HttpURLConnection c = open(path, "Content-Type", "multipart/form-data; boundary=" + boundary);
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return answer(c);
	}

	private HttpURLConnection open(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		// Redirects are not followed, so callers see the 302 and its Location (the fourth element
		// of the answer).
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// Headers are set after the session cookie. A "Cookie" pair passed here replaces the
		// session cookie for this request.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		return c;
	}

	private String[] answer(HttpURLConnection c) throws Exception {
		int status = c.getResponseCode();
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			// Only the name=value part before the first ';' is kept; attributes like Path are
			// dropped. A new Set-Cookie replaces the kept cookie.
			cookie = set.split(";")[0];
		}
		// From 400 on, the body is in the error stream, which may be null when there is no body.
		// The loop then yields "".
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; in != null && (n = in.read()) >= 0;) {
			b.write(n);
		}
		return new String[] { String.valueOf(status), b.toString("UTF-8"), c.getContentType(), c.getHeaderField("Location") };
	}

	/** The value of the first input named name in a rendered page (a hidden field of the form), or null. */
	public static String field(String html, String name) {
		// The name is quoted, so "$$viewid" matches literally. The name attribute must sit inside
		// the same input tag.
		Matcher m = Pattern.compile("<input[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(html);
		if (!m.find()) {
			return null;
		}
		Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
		// An input with no value attribute gives "", while a missing input gives null.
		return v.find() ? v.group(1) : "";
	}

	/** The form's fields of a rendered page to post back, firing the control of client id fire, then more name/value pairs. */
	public static String[] form(String html, String formId, String fire, String... more) {
		// The form id is posted as its own value. $$viewid ties the postback to the view instance
		// the page was rendered in, and $$xspsubmitid names the control whose event runs.
		String[] f = { formId, formId, "$$viewid", field(html, "$$viewid"), "$$xspsubmitid", fire };
		String[] all = new String[f.length + more.length];
		System.arraycopy(f, 0, all, 0, f.length);
		System.arraycopy(more, 0, all, f.length, more.length);
		return all;
	}

	public void stop() {
		process.destroy();
	}

	/**
	 * Writes the database folder dir/name with the lines of its database.properties and a design
	 * note for each page "Name.xsp" whose compiled classes (xsp.Name and its nested classes) the
	 * tests hold, as the page compiler and ../shared/mknote.sh store them; copies the example's
	 * server files (the Dojo library) into dir.
	 */
	public static File database(File dir, String name, String[] settings, String... pages) throws Exception {
		Path from = new File("example/data/domino").toPath();
		for (Iterator<Path> it = Files.walk(from).iterator(); it.hasNext();) {
			Path p = it.next();
			// The example's server files are copied again on every call, replacing existing ones,
			// so several databases can be written into one dir.
			Path to = dir.toPath().resolve("domino").resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(to);
			} else {
				Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File db = new File(dir, name);
		new File(db, "notes").mkdirs();
		PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(db, "database.properties")), "UTF-8"));
		for (String line : settings) {
			w.println(line);
		}
		w.close();
		File classes = new File(LauncherProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		int noteId = 0x400;
		for (String page : pages) {
			// A page name needs a '.': "Kit.xsp" gives "Kit", which matches Kit.class and nested
			// classes like Kit$1.class.
			String cls = page.substring(0, page.lastIndexOf('.'));
			List<File> files = new ArrayList<File>();
			for (File f : new File(classes, "xsp").listFiles()) {
				if (f.getName().equals(cls + ".class") || f.getName().startsWith(cls + "$")) {
					files.add(f);
				}
			}
			// Note ids step by 4 from 0x400, giving files 400.properties, 404.properties and so
			// on. The unid is the id as 32 hex digits, e.g. 29 zeros then "404".
			OutputStream out = new FileOutputStream(new File(db, "notes/" + Integer.toHexString(noteId) + ".properties"));
			w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			w.println("$class=32");
			w.println("$unid=" + String.format("%032X", noteId));
			item(w, 0, "$TITLE", page);
			item(w, 1, "$Flags", "gK");
			StringBuilder index = new StringBuilder();
			for (File f : files) {
				// The index and the $ClassData items come from the same list, so entry i of the
				// index is item $ClassData i.
				index.append(index.length() > 0 ? "|" : "").append("WEB-INF/classes/xsp/").append(f.getName());
			}
			item(w, 2, "$ClassIndexItem", index.toString());
			// Items are numbered 0 title, 1 flags, 2 index, then one per class file. With two
			// class files these are items 3 and 4, and $UpdatedBy is item 5.
			for (int i = 0; i < files.size(); i++) {
				w.println("item." + (i + 3) + ".name=$ClassData" + i);
				w.println("item." + (i + 3) + ".type=0");
				w.println("item." + (i + 3) + ".data=" + Base64.getEncoder().encodeToString(Files.readAllBytes(files.get(i).toPath())));
			}
			item(w, files.size() + 3, "$UpdatedBy", "CN=Admin/O=Example");
			w.close();
			noteId += 4;
		}
		return db;
	}

	private static void item(PrintWriter w, int k, String name, String value) {
		w.println("item." + k + ".name=" + name);
		w.println("item." + k + ".type=1280");
		w.println("item." + k + ".count=1");
		w.println("item." + k + ".v.0=" + value);
		w.println("item." + k + ".summary=true");
	}
}
