package com.ibm.xsp.rcp;

import com.ibm.xsp.rcp.util.RcpUtil;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Gives links that open in a new window their own conversation ID.
 */
public class UrlClickHandler implements EventListener {

	public void handleEvent(Event evt) {
		Object o = evt.getTarget();
		if(!(o instanceof Element)) {
			return;
		}
		Element e = (Element)o;
		if(!"a".equalsIgnoreCase(e.getTagName())) { //$NON-NLS-1$
			return;
		}
		// Only anchors with target "_blank" are rewritten. The new window gets a fresh
		// conversation ID instead of sharing the opener's.
		if(!"_blank".equalsIgnoreCase(e.getAttribute("target"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		String url = e.getAttribute("href"); //$NON-NLS-1$
		url = RcpUtil.updateConversationId(url, XspBrowserWrapper.allocateConversationId());
		e.setAttribute("href", url); //$NON-NLS-1$
	}

}
