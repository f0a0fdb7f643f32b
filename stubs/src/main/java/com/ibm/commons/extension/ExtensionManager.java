// Stand-in for the outside utility library (com.ibm.commons): finds extension services by name.
package com.ibm.commons.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.ibm.commons.util.io.StreamUtil;

/**
 * Extensions of a name are listed in resources META-INF/services/&lt;name&gt;: one class name per
 * line, '#' starts a comment. Each listed class is instantiated with its public no-argument
 * constructor; classes that fail to load are skipped.
 */
public class ExtensionManager {

	/**
	 * A class loader that can list the resources of its application only.
	 */
	public interface ApplicationClassLoader {
		Enumeration<URL> findApplicationResources(String resName) throws IOException;
	}

	public static List<Object> findServices(List<Object> list, Class<?> owner, String extensionName) {
		return findServices(list, owner.getClassLoader(), extensionName, Object.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> findServices(List<T> list, ClassLoader loader, String extensionName, Class<T> type) {
		if(list==null) {
			list = new ArrayList<T>();
		}
		if(loader==null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		try {
			Enumeration<URL> urls = loader.getResources("META-INF/services/"+extensionName);
			while(urls.hasMoreElements()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), "UTF-8"));
				try {
					for(String line=r.readLine(); line!=null; line=r.readLine()) {
						int c = line.indexOf('#');
						String name = (c>=0 ? line.substring(0,c) : line).trim();
						if(name.length()==0) {
							continue;
						}
						try {
							Object o = Class.forName(name, true, loader).newInstance();
							if(type.isInstance(o)) {
								list.add((T)o);
							}
						} catch(Exception e) {
							// Not loadable: skipped
						}
					}
				} finally {
					StreamUtil.close(r);
				}
			}
		} catch(IOException e) {
			// No listing readable: what was found so far
		}
		return list;
	}
}
