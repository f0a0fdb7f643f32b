package com.ibm.xsp.http;

import com.ibm.xsp.http.fileupload.FileItemFactory;
import com.ibm.xsp.http.fileupload.FileUploadException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * POST request wrapper that reads a multipart/form-data body. Form fields become parameters;
 * the files of one field are written to server files and given, in the parameter map, as one
 * UploadedFile under the field name. Other requests pass through unchanged. A body larger than
 * the limit is refused.
 */
public class FileUploadRequestWrapper extends HttpServletRequestWrapper {

	private final boolean multipart;
	private final Map<String, List<byte[]>> fields = new LinkedHashMap<String, List<byte[]>>();
	private final Map<String, UploadedFile> files = new LinkedHashMap<String, UploadedFile>();
	private final List<File> serverFiles = new ArrayList<File>();
	private String charset;

	public FileUploadRequestWrapper(HttpServletRequest request, String uploadPath, long maxUpload, FileItemFactory factory) throws FileUploadException {
		super(request);
		String ct = request.getContentType();
		multipart = ct != null && ct.toLowerCase().startsWith("multipart/form-data");
		if (multipart) {
			charset = request.getCharacterEncoding();
			try {
				parse(request, ct, uploadPath, maxUpload, factory);
			} catch (IOException ex) {
				cleanup();
				throw new FileUploadException(ex.getMessage(), ex);
			} catch (FileUploadException ex) {
				cleanup();
				throw ex;
			}
		}
	}

	/**
	 * The charset the text of form fields is decoded with.
	 */
	public void setXSPCharset(String charset) {
		this.charset = charset;
	}

	private List<String> values(String name) {
		List<byte[]> raw = fields.get(name);
		if (raw == null) {
			return null;
		}
		List<String> l = new ArrayList<String>(raw.size());
		for (byte[] b : raw) {
			try {
				l.add(new String(b, charset != null ? charset : "ISO-8859-1"));
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return l;
	}

	/** Deletes the server files written for this request. */
	public void cleanup() {
		for (File f : serverFiles) {
			if (f.exists() && !f.delete()) {
				f.deleteOnExit();
			}
		}
		serverFiles.clear();
	}

	public String getParameter(String name) {
		if (!multipart) {
			return super.getParameter(name);
		}
		List<String> v = values(name);
		if (v != null) {
			return v.get(0);
		}
		UploadedFile f = files.get(name);
		return f != null ? f.getClientFileName() : null;
	}

	public String[] getParameterValues(String name) {
		if (!multipart) {
			return super.getParameterValues(name);
		}
		List<String> v = values(name);
		if (v != null) {
			return v.toArray(new String[v.size()]);
		}
		UploadedFile f = files.get(name);
		return f != null ? f.getClientFileNames() : null;
	}

	/**
	 * Multipart: a field with one value maps to the String, with several to a String[]; a file
	 * field maps to its UploadedFile.
	 */
	public Map getParameterMap() {
		if (!multipart) {
			return super.getParameterMap();
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String name : fields.keySet()) {
			List<String> v = values(name);
			m.put(name, v.size() == 1 ? v.get(0) : v.toArray(new String[v.size()]));
		}
		m.putAll(files);
		return Collections.unmodifiableMap(m);
	}

	public Enumeration getParameterNames() {
		if (!multipart) {
			return super.getParameterNames();
		}
		List<String> names = new ArrayList<String>(fields.keySet());
		names.addAll(files.keySet());
		return Collections.enumeration(names);
	}

	// ------------------------------------------------------------------------------------------
	// multipart/form-data reading
	// ------------------------------------------------------------------------------------------

	private static final class Part {
		String name;
		String fileName;
		String contentType;
	}

	/** Counts the bytes read and refuses more than the limit. */
	private static final class LimitedStream extends BufferedInputStream {
		private final long max;
		private long count;

		LimitedStream(InputStream in, long max) {
			super(in, 8192);
			this.max = max;
		}

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0 && ++count > max) {
				throw new IOException("The request is larger than the upload limit of " + max + " bytes");
			}
			return b;
		}
	}

	private void parse(HttpServletRequest request, String contentType, String uploadPath, long maxUpload, FileItemFactory factory) throws IOException, FileUploadException {
		String boundary = headerParam(contentType, "boundary");
		if (boundary == null || boundary.length() == 0) {
			throw new FileUploadException("The multipart request has no boundary");
		}
		long length = request.getContentLength();
		if (length > maxUpload) {
			throw new FileUploadException("The request size " + length + " exceeds the upload limit of " + maxUpload + " bytes");
		}
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		InputStream in = new LimitedStream(request.getInputStream(), maxUpload);
		Map<String, List<String[]>> fileParts = new LinkedHashMap<String, List<String[]>>();
		Map<String, List<File>> fileTargets = new LinkedHashMap<String, List<File>>();
		Map<String, List<Long>> fileSizes = new LinkedHashMap<String, List<Long>>();

		// The body starts with the delimiter less its leading line break
		if (copyUntil(in, delimiter, 2, null) < 0) {
			throw new FileUploadException("The multipart request has no parts");
		}
		while (true) {
			int c1 = in.read();
			int c2 = in.read();
			if (c1 == '-' && c2 == '-') {
				break;
			}
			// Skip the rest of the delimiter line
			while (!(c1 == '\r' && c2 == '\n')) {
				if (c2 < 0) {
					throw new FileUploadException("The multipart request ends inside a part");
				}
				c1 = c2;
				c2 = in.read();
			}
			Part part = readHeaders(in);
			if (part.fileName == null) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				if (copyUntil(in, delimiter, 0, data) < 0) {
					throw new FileUploadException("The multipart request ends inside a part");
				}
				if (part.name != null) {
					add(fields, part.name, data.toByteArray());
				}
			} else {
				File target = factory.createItemFile(uploadPath, part.fileName);
				serverFiles.add(target);
				OutputStream out = new FileOutputStream(target);
				long size;
				try {
					size = copyUntil(in, delimiter, 0, out);
				} finally {
					out.close();
				}
				if (size < 0) {
					throw new FileUploadException("The multipart request ends inside a part");
				}
				// An empty file input sends a part with no file name and no content
				if (part.name != null && (part.fileName.length() > 0 || size > 0)) {
					add(fileParts, part.name, new String[] { part.fileName, part.contentType });
					add(fileTargets, part.name, target);
					add(fileSizes, part.name, size);
				}
			}
		}
		for (Map.Entry<String, List<String[]>> e : fileParts.entrySet()) {
			String name = e.getKey();
			List<String[]> parts = e.getValue();
			int n = parts.size();
			String[] clientNames = new String[n];
			String[] types = new String[n];
			long[] lengths = new long[n];
			for (int i = 0; i < n; i++) {
				clientNames[i] = parts.get(i)[0];
				types[i] = parts.get(i)[1];
				lengths[i] = fileSizes.get(name).get(i);
			}
			List<File> targets = fileTargets.get(name);
			files.put(name, new UploadedFile(name, clientNames, targets.toArray(new File[n]), types, lengths));
		}
	}

	private static <T> void add(Map<String, List<T>> m, String key, T value) {
		List<T> l = m.get(key);
		if (l == null) {
			l = new ArrayList<T>();
			m.put(key, l);
		}
		l.add(value);
	}

	/**
	 * Copies bytes to out (when not null) until the delimiter, which is consumed; matched is the
	 * number of delimiter bytes taken as already read. Returns the count copied, or -1 at the end
	 * of the stream. The delimiter starts with its only CR, so a failed match restarts at the
	 * current byte.
	 */
	private static long copyUntil(InputStream in, byte[] delimiter, int matched, OutputStream out) throws IOException {
		long count = 0;
		int k = matched;
		int b;
		while ((b = in.read()) >= 0) {
			if (b == (delimiter[k] & 0xff)) {
				if (++k == delimiter.length) {
					return count;
				}
				continue;
			}
			if (k > 0) {
				if (out != null) {
					out.write(delimiter, 0, k);
				}
				count += k;
				k = 0;
				if (b == (delimiter[0] & 0xff)) {
					k = 1;
					continue;
				}
			}
			if (out != null) {
				out.write(b);
			}
			count++;
		}
		return -1;
	}

	private Part readHeaders(InputStream in) throws IOException, FileUploadException {
		Part part = new Part();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			line.reset();
			int b;
			int prev = -1;
			while ((b = in.read()) >= 0) {
				if (prev == '\r' && b == '\n') {
					break;
				}
				if (prev >= 0) {
					line.write(prev);
				}
				prev = b;
			}
			if (b < 0) {
				throw new FileUploadException("The multipart request ends inside the part headers");
			}
			String h = new String(line.toByteArray(), charset != null ? charset : "ISO-8859-1");
			if (h.length() == 0) {
				return part;
			}
			int colon = h.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String hn = h.substring(0, colon).trim();
			String hv = h.substring(colon + 1).trim();
			if (hn.equalsIgnoreCase("Content-Disposition")) {
				part.name = headerParam(hv, "name");
				part.fileName = headerParam(hv, "filename");
				if (part.fileName != null) {
					// Some browsers send the whole client path
					int slash = Math.max(part.fileName.lastIndexOf('/'), part.fileName.lastIndexOf('\\'));
					part.fileName = part.fileName.substring(slash + 1);
				}
			} else if (hn.equalsIgnoreCase("Content-Type")) {
				part.contentType = hv;
			}
		}
	}

	/**
	 * The value of a name=value parameter of a header, unquoted; null when absent.
	 */
	private static String headerParam(String header, String name) {
		int i = 0;
		int n = header.length();
		while (i < n) {
			int semi = header.indexOf(';', i);
			if (semi < 0) {
				return null;
			}
			i = semi + 1;
			while (i < n && header.charAt(i) == ' ') {
				i++;
			}
			int eq = header.indexOf('=', i);
			if (eq < 0) {
				return null;
			}
			String pn = header.substring(i, eq).trim();
			String value;
			int end;
			if (eq + 1 < n && header.charAt(eq + 1) == '"') {
				StringBuilder b = new StringBuilder();
				end = eq + 2;
				while (end < n && header.charAt(end) != '"') {
					char c = header.charAt(end);
					if (c == '\\' && end + 1 < n && (header.charAt(end + 1) == '"' || header.charAt(end + 1) == '\\')) {
						c = header.charAt(++end);
					}
					b.append(c);
					end++;
				}
				value = b.toString();
				end++;
			} else {
				end = header.indexOf(';', eq);
				end = end < 0 ? n : end;
				value = header.substring(eq + 1, end).trim();
			}
			if (pn.equalsIgnoreCase(name)) {
				return value;
			}
			i = end;
		}
		return null;
	}
}
