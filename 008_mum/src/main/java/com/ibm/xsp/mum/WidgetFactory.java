/*
 * Loads a widget definition from the file "<name>.component" through the application's VFS object
 * cache. The cache calls the loader with the file; the loader parses it with MumXStream and sets
 * the widget's name to the requested one. A missing file gives null, and any read or parse failure
 * is wrapped in a VFSException that this method catches, so callers also get null on error.
 */
package com.ibm.xsp.mum;

import com.ibm.commons.vfs.VFSException;
import com.ibm.commons.vfs.VFSFile;
import com.ibm.commons.vfs.VFSObjectCache;
import com.ibm.designer.runtime.Application;
import com.ibm.xsp.mum.io.MumXStream;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helper class used to load a .component definition
 *
 */
public class WidgetFactory {

	/**
	 * Gets a .component definition for the container.
	 */
    public static Widget getWidget(HttpServletRequest request, String widgetName) {
		try {
			Application app = Application.get();
			VFSObjectCache cache = app.getVFSCache();
			return (Widget) cache.get(widgetName + ".component", new VFSObjectCache.ObjectLoader() {

                public Object loadObject(VFSFile file) throws VFSException {
					if (file.exists()) {
						try {
							InputStream inputStream = file.getBufferedInputStream();
							try {
								MumXStream xstream = MumXStream.get();
								// The stream is closed in the finally block even if parsing
								// throws.
								Widget widget = xstream.load(inputStream);
								// The name is set after loading, so the requested name replaces
								// any name held in the file.
								widget.setName(widgetName);
								return widget;
							} finally {
								inputStream.close();
							}
						} catch (Exception ex) {
							// Any failure becomes a VFSException, and the catch below turns it
							// into a null result.
							throw new VFSException(ex, ResourceHandler.getString("WidgetFactory.ErrorwhilereadingWidget0"), widgetName);
						}
					}
					return null;
				}
			});
		} catch (VFSException e) {
			return null;
		}
	}

}
