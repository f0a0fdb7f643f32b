/*
 * Checks that the delegate enables the view-source action, known by its id, only when the selected
 * page information has a URL. The same page is offered as the selection before and after its URL
 * is set.
 */
package com.ibm.xsp.rcp.actions;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

import com.ibm.xsp.rcp.XspInformation;

public class XspDevelopmentActionsTest {

	@Test
	public void viewSourceEnabledOnlyForPageWithUrl() {
		Action viewSource = new Action() {};
		viewSource.setId("defaulttheme.com.ibm.xsp.rcp.actions.viewsource");
		XspInformation page = new XspInformation();
		XspDevelopmentActions delegate = new XspDevelopmentActions();
		delegate.selectionChanged(viewSource, new StructuredSelection(page));
		assertEquals(false, viewSource.isEnabled());
		page.setUrl("notes:///app.nsf/home.xsp");
		delegate.selectionChanged(viewSource, new StructuredSelection(page));
		assertEquals(true, viewSource.isEnabled());
	}
}
