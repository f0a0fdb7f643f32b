package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.xp.XspPlatformEvent;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

/**
 * Renders no markup: the onevent script becomes a client function that, once the page is
 * loaded, is subscribed to the platform event of the given name.
 */
public class PlatformEventRenderer extends Renderer {

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		XspPlatformEvent event = (XspPlatformEvent)component;
		String name = event.getEventName();
		String script = event.getOnevent();
		// Without an event name or a script nothing is written: no function and no subscription.
		if(StringUtil.isEmpty(name) || StringUtil.isEmpty(script)) {
			return;
		}
		StringBuilder b = new StringBuilder();
		String func = JavaScriptUtil.startMethodJS(context, component, "platformEvent", b); //$NON-NLS-1$
		b.append(script);
		JavaScriptUtil.endMethodJS(b);
		// The function is added as page script before the onload subscription that refers to it by
		// func.
		JavaScriptUtil.addScript(b.toString());
		StringBuilder s = new StringBuilder("dojo.subscribe("); //$NON-NLS-1$
		// The name is quoted as a JavaScript string; the script goes into the function body
		// unquoted.
		JSUtil.addString(s, name);
		s.append(",").append(func).append(");"); //$NON-NLS-1$ //$NON-NLS-2$
		JavaScriptUtil.addScriptOnLoad(s.toString());
	}
}
