/*
 * Asks the user whether a calendar file should be added as a calendar or imported, using two radio
 * buttons under a message that names the file. Call setFile before open, because createDialogArea
 * builds the message from that path. When any button is pressed, the import radio's state is
 * copied into a flag. isImportSelected and isFederateSelected read that flag after the dialog
 * closes.
 */
package com.ibm.common.services.icalendar.daemon;

import com.ibm.common.services.icalendar.Activator;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CalendarImportPrompt extends Dialog
{
    private boolean _isImportSelected;
    private Button _importRadio;
    private Button _federateRadio;
    private String _filepath;

    protected CalendarImportPrompt(Shell parentShell)
	{
        super(parentShell);
        if (Platform.getOS().equalsIgnoreCase(Platform.OS_MACOSX)) {
    		// On MacOS the dialog uses its own shell style.
    		super.setShellStyle(16448);
        }
	}
    
    /**
     * Must be called before open(): createDialogArea passes this path to new File, which throws
     * NullPointerException for a null path.
     */
    void setFile(String filepath)
    {
    	_filepath = filepath;
    }
    
    String getFile()
    {
    	return _filepath;
    }

	@Override
    protected Control createDialogArea(Composite parent)
	{

        Composite container = (Composite) super.createDialogArea(parent);
        // The cast relies on the dialog area built by Dialog having a GridLayout. One column
        // stacks the label and both radios vertically.
        GridLayout layout = (GridLayout)container.getLayout();
        layout.numColumns = 1;
        
        Shell shell = (Shell) parent.getParent();
        shell.setText(Activator.getResourceString("str.fedcal.subscribe.dialogtitle"));
    	
        // Only the last path segment is shown, so "/tmp/cal.ics" appears as "cal.ics".
        String filename = new File(_filepath).getName();
        		
        Label label = new Label(container, SWT.LEFT);
        label.setText(Activator.getResourceString("str.fedcal.subscribe.whattodo2", new String[] { filename }));
        
        // create the add-calendar radio button
        _federateRadio = new Button(container, SWT.RADIO);
        _federateRadio.setText(Activator.getResourceString("str.fedcal.subscribe.addcalendar"));
        // Add-calendar is preselected, so pressing OK without touching the radios makes
        // isFederateSelected() return true.
        _federateRadio.setSelection(true);
        
        // create the import radio button
        _importRadio = new Button(container, SWT.RADIO );
        _importRadio.setText(Activator.getResourceString("str.fedcal.subscribe.import"));
        
        return container;
    }

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Captured for every button, Cancel included, before the superclass closes the dialog and
		// disposes the radios. If the dialog closes without a button press, the flag keeps its
		// previous value (false at first).
		_isImportSelected = _importRadio.getSelection();
		super.buttonPressed(buttonId);
	}

	public boolean isImportSelected()
	{
		return _isImportSelected;    		
	}
	 
	public boolean isFederateSelected()
	{
		// With exactly two radios, federate is always the opposite of import.
		return !_isImportSelected;    		
	}
	 
    /**
     * Tests this class with the given args.
     * 
     * @param args
     *            unused
     */
    public static void main(String[] args)
    {
        final CalendarImportPrompt dialog = new CalendarImportPrompt(null);
        // Opens the dialog with no parent shell and reports only whether OK was pressed.
        final int result = dialog.open();
        if (result == Window.OK)
        {
        	System.out.println("Proceed!");
        }
        else
        {
        	System.out.println("Abort!");
        }
    }
}
