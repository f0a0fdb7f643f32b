/*
 * Models a named script or style resource tied to a DojoLibrary; subclasses supply its stream,
 * debug name, and dependency and provided name lists. findDependencies turns the dependency names
 * into Resource objects through the subclass's loadResource and the given ResourceFactory, and
 * caches the array after the first call. The toString helpers and ByteBuffer let subclasses read a
 * whole stream into text or bytes.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.FastStringBuffer;
import com.ibm.xsp.context.DojoLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class Resource {
	private final static Resource[] NO_DEPENDENCIES = new Resource[0];
	private DojoLibrary	dojoLibrary;
	private String name;
	private Resource[] dependencies;
	
	public Resource(DojoLibrary dojoLibrary, String name) {
		this.name = name;
		this.dojoLibrary = dojoLibrary;
	}
	
	public DojoLibrary getDojoLibrary() {
		return dojoLibrary;
	}
	
	@Override
	public String toString() {
		return name;
	}
	public String getName() {
		return name;
	}
	
	public Resource[] findDependencies(ResourceFactory factory) throws IOException {
		// The empty array is stored before resolving. A nested call on this resource during
		// resolution gets it instead of recursing. If calculateDirectDependencies throws, the
		// empty array stays cached for later calls.
		if(dependencies==null) {
			dependencies = NO_DEPENDENCIES;
			List<String> dep = calculateDirectDependencies();
			if(dep!=null && !dep.isEmpty()) {
				List<Resource> depr = new ArrayList<Resource>();
				for(String s: dep) {
					Resource r = loadResource(factory, s);
					// Names that loadResource cannot resolve are dropped, so the array can be
					// shorter than the name list.
					if(r!=null) {
						depr.add(r);
					}
				}
				if(!depr.isEmpty()) {
					dependencies = depr.toArray(new Resource[depr.size()]);
				}
			}
		}
		return dependencies;
	}

	
	//
	// Input Streams
	//
	public abstract InputStream getInputStream(String locale) throws IOException;
	public abstract String getDebugFileName(String locale) throws IOException;
	/**
	 * Unless a subclass overrides it, the minified stream is the same as the plain stream.
	 */
	public InputStream getMinifiedInputStream(String locale) throws IOException {
		return getInputStream(locale);
	}


	//
	// Content
	//
	protected abstract Resource loadResource(ResourceFactory factory, String name) throws IOException;
	protected abstract List<String> calculateDirectDependencies() throws IOException;
	protected abstract List<String> calculateProvidedList() throws IOException;
	protected String toString(InputStream is, String encoding) throws IOException {
		// A null stream gives null, not an empty string.
		if(is!=null) {
			FastStringBuffer b = new FastStringBuffer();
			b.append(new InputStreamReader(is,encoding));
			return b.toString();
		}
		return null;
	}
	protected String toString(InputStream is) throws IOException {
		return toString(is,"UTF-8");
	}


	//
	// Util
	protected static class ByteBuffer {
		private static final int INITIAL_CAPACITY = 32768;
		private static final int RESIZE_THRESHOLD = 4096;
		private static final int RESIZE_CAPACITY  = 32768;
		protected byte[]		buffer;
		protected int			count;
		
		public ByteBuffer() {
			buffer = new byte[INITIAL_CAPACITY];
		}
		
		public byte[] toBytes() {
			byte[] n = new byte[count];
			System.arraycopy(buffer, 0, n, 0, count);
			return n;
		}
		
		/**
		 * Count restarts at zero, so earlier content is overwritten. After each read at least
		 * RESIZE_THRESHOLD bytes are kept free, so the requested length is never zero. For
		 * example, 30000 bytes in the initial 32768 leave 2768 free, and the buffer grows to
		 * 65536.
		 */
		public void read(InputStream is) throws IOException {
			count = 0;
			int readBytes;
			while((readBytes = is.read(buffer, count, buffer.length-count))>0) {
				count += readBytes;
				ensureFree(RESIZE_THRESHOLD);
			}
		}
		
		public void ensureFree(int bytes) {
			if(buffer.length - count < bytes){
				byte[] n = new byte[buffer.length+RESIZE_CAPACITY];
				System.arraycopy(buffer, 0, n, 0, count);
				buffer = n;
			}
		}
	}
}
