/*
 * Checks that the toolbar actions flip the back arrow in a right-to-left window. A 16-by-1 image,
 * red only at column 0, is given as both the normal and the disabled image. The delegate is
 * initialised with the action and then with a window whose only answer is its right-to-left shell.
 * After pending events run, both images show red at column 15. Without a display the test is
 * skipped.
 */
package com.ibm.xsp.rcp.actions;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.Assume;
import org.junit.Test;

public class XspToolbarActionsTest {

	@Test
	public void backArrowIsMirroredInRightToLeftWindow() {
		Display display = null;
		try {
			display = Display.getDefault();
		} catch (Throwable e) {
			// Having no display, as on a headless machine, skips the test instead of failing it.
			Assume.assumeNoException("no display", e);
		}
		final Shell shell = new Shell(display, SWT.RIGHT_TO_LEFT);
		try {
			/* the workbench window the action set lives in: only its shell is asked for */
			IWorkbenchWindow window = (IWorkbenchWindow)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IWorkbenchWindow.class }, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) { return "getShell".equals(m.getName()) ? shell : null; }
			});
			/* an arrow: red in the first column, blue elsewhere */
			ImageData arrow = new ImageData(16, 1, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			for (int x = 0; x < 16; x++) {
				arrow.setPixel(x, 0, x == 0 ? 0xFF0000 : 0xFF);
			}
			Action back = new Action() {};
			back.setId("defaulttheme.com.ibm.xsp.rcp.actions.back");
			back.setImageDescriptor(ImageDescriptor.createFromImageData(arrow));
			// The disabled image gets its own copy of the pixels.
			back.setDisabledImageDescriptor(ImageDescriptor.createFromImageData((ImageData)arrow.clone()));
			XspToolbarActions delegate = new XspToolbarActions();
			delegate.init(back);
			delegate.init(window);
			while (display.readAndDispatch()) {
			}
			// Red moved from column 0 to column 15, the last of 16, so the image was mirrored.
			assertEquals(0xFF0000, back.getImageDescriptor().getImageData(100).getPixel(15, 0));
			assertEquals(0xFF0000, back.getDisabledImageDescriptor().getImageData(100).getPixel(15, 0));
		} finally {
			shell.dispose();
		}
	}
}
