package com.ibm.xsp.http;

import com.ibm.xsp.http.fileupload.FileItemFactory;
import com.ibm.xsp.http.fileupload.FileUploadException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * POST request wrapper that reads a multipart/form-data body through commons-fileupload. Form
 * fields become parameters; the files of one field are written to server files and given, in the
 * parameter map, as one UploadedFile under the field name. Other requests pass through unchanged.
 * A body larger than the limit is refused.
 */
public class FileUploadRequestWrapper extends HttpServletRequestWrapper {

	private final boolean multipart;
	private final Map<String, List<byte[]>> fields = new LinkedHashMap<String, List<byte[]>>();
	private final Map<String, UploadedFile> files = new LinkedHashMap<String, UploadedFile>();
	private final List<File> serverFiles = new ArrayList<File>();
	private String charset;

	public FileUploadRequestWrapper(HttpServletRequest request, String uploadPath, long maxUpload, FileItemFactory factory) throws FileUploadException {
		super(request);
		// Only a multipart request is parsed. Every other request keeps the wrapped request's
		// parameters unchanged.
		multipart = ServletFileUpload.isMultipartContent(request);
		if (multipart) {
			// May be null. Field text is then decoded as ISO-8859-1 unless setXSPCharset provides
			// a charset later.
			charset = request.getCharacterEncoding();
			ServletFileUpload upload = new ServletFileUpload(factory);
			// A body over maxUpload makes parseRequest throw, which ends up in the catch below.
			upload.setSizeMax(maxUpload);
			upload.setHeaderEncoding(charset);
			try {
				parse(upload.parseRequest(request), uploadPath);
			} catch (Exception ex) {
				// Server files already written for earlier parts are deleted before the failure is
				// rethrown. Any failure, parse or write, is reported as FileUploadException.
				cleanup();
				throw new FileUploadException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The charset the text of form fields is decoded with.
	 */
	public void setXSPCharset(String charset) {
		// Takes effect on later reads: field bytes are kept raw and decoded on every call.
		this.charset = charset;
	}

	/**
	 * Returns null when the name is not a form field. An unsupported charset name surfaces as an
	 * IllegalStateException.
	 */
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
		// A file that cannot be deleted now is scheduled for deletion when the JVM exits. The list
		// is cleared, so a second call does nothing.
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
		// A form field takes precedence over a file of the same name, and only its first value is
		// returned. For a file field the client file name stands in as the value.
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
		// For a file field, the value is the client names of all files sent under that name.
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
		// A new unmodifiable map is built on every call. Because files are added after fields, a
		// file here replaces a form field of the same name.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String name : fields.keySet()) {
			List<String> v = values(name);
			// Example: a field sent once maps to "a", while one sent twice maps to {"a", "b"}.
			m.put(name, v.size() == 1 ? v.get(0) : v.toArray(new String[v.size()]));
		}
		m.putAll(files);
		return Collections.unmodifiableMap(m);
	}

	public Enumeration getParameterNames() {
		if (!multipart) {
			return super.getParameterNames();
		}
		// A name used by both a field and a file is listed twice.
		List<String> names = new ArrayList<String>(fields.keySet());
		names.addAll(files.keySet());
		return Collections.enumeration(names);
	}

	/**
	 * Keeps the bytes of the form fields and writes each file to a server file in the upload
	 * directory (the system's temporary directory when null).
	 */
	private void parse(List<FileItem> items, String uploadPath) throws Exception {
		Map<String, List<FileItem>> fileItems = new LinkedHashMap<String, List<FileItem>>();
		Map<String, List<File>> fileTargets = new LinkedHashMap<String, List<File>>();
		try {
			for (FileItem item : items) {
				if (item.isFormField()) {
					add(fields, item.getFieldName(), item.get());
				} else if (item.getName().length() > 0 || item.getSize() > 0) {
					// An empty file input sends a part with no file name and no content
					File target = File.createTempFile("xspupload", null, uploadPath != null ? new File(uploadPath) : null);
					// The target is recorded before writing so that cleanup removes it even if the
					// write fails.
					serverFiles.add(target);
					item.write(target);
					add(fileItems, item.getFieldName(), item);
					add(fileTargets, item.getFieldName(), target);
				}
			}
		} finally {
			for (FileItem item : items) {
				// Runs whether or not writing succeeded, releasing the parser's own storage. The
				// bytes of each file already live in its target by then.
				item.delete();
			}
		}
		for (Map.Entry<String, List<FileItem>> e : fileItems.entrySet()) {
			String name = e.getKey();
			// fileItems and fileTargets were filled in the same order, so index i of both lists
			// refers to the same file.
			int n = e.getValue().size();
			String[] clientNames = new String[n];
			String[] types = new String[n];
			long[] lengths = new long[n];
			File[] targets = fileTargets.get(name).toArray(new File[n]);
			for (int i = 0; i < n; i++) {
				// Some browsers send the whole client path
				clientNames[i] = FilenameUtils.getName(e.getValue().get(i).getName());
				types[i] = e.getValue().get(i).getContentType();
				// The length is taken from the written server file, not from the part.
				lengths[i] = targets[i].length();
			}
			files.put(name, new UploadedFile(name, clientNames, targets, types, lengths));
		}
	}

	/**
	 * Appends the value to the list for the key, creating the list on first use and keeping
	 * insertion order.
	 */
	private static <T> void add(Map<String, List<T>> m, String key, T value) {
		List<T> l = m.get(key);
		if (l == null) {
			l = new ArrayList<T>();
			m.put(key, l);
		}
		l.add(value);
	}
}
