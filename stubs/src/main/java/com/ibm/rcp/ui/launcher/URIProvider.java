// Stand-in for the desktop client platform: plain address provider.
package com.ibm.rcp.ui.launcher;

import java.net.URI;

import org.eclipse.jface.resource.ImageDescriptor;

public class URIProvider implements IURIProvider {
	private final String title;
	private final URI uri;
	private final ImageDescriptor image;

	public URIProvider(String title, URI uri, ImageDescriptor image) {
		this.title = title;
		this.uri = uri;
		this.image = image;
	}

	public URI getURI() {
		return uri;
	}
}
