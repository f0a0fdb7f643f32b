package com.ibm.xsp.rcp.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A fast and easy to use class to popup MessageBoxes and input dialogs.
 */
public class DialogUtils {

    /**
     * Creates a message box with a message string and an icon and with buttons defined by the style settings
     *
     * @param title The title string for the message box
     * @param message The message string
     * @param style the style bits to be applied
     * @return SWT.OK, SWT.YES, SWT.NO, etc. as a result.
     */
    public static int showMessageBox(String title, String message, int style) {
        // Must run on the UI thread; otherwise getCurrent returns null.
        Display display = Display.getCurrent();
        Shell shell = display.getActiveShell();

        if (null == shell) {
            // Falls back to the first open shell when no shell is active; this needs at least one
            // shell to exist.
            Shell[] shells = display.getShells();

            shell = shells[0];
        }

        MessageBox msgBox = new MessageBox(shell, style);

        msgBox.setText(title);
        msgBox.setMessage(message);

        return msgBox.open();
    }

    /**
     * Creates an error message box with a message string and an error icon with one button (ok)
     *
     * @param title The title string for the message box
     * @param message The message string
     * @param messages An IStatus holding the error messages.  To figure out how to create this, see the java docs for
     * {@link #createMessagesStatus(String)}.
     * @return the dialog's return code.
     */
    public static int showErrorDialog(String title, String message, IStatus messages) {
        // No fallback here, so a null active shell goes straight to the dialog.
        Display display = Display.getCurrent();
        Shell shell = display.getActiveShell();

        return ErrorDialog.openError(shell, title, message, messages);
    }

    public static boolean showConfirmBox(String title, String message) {
        Display display = Display.getCurrent();
        Shell shell = display.getActiveShell();
        return MessageDialog.openConfirm(shell, title, message);

    }

    /**
     * Creates a Error message box with a message string and an Error icon with only one buton (ok).
     * @param title The title string for the message box
     * @param message The message string
     * @return SWT.OK as a result.
     */
    public static int showErrorBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_ERROR);
    }

    /**
     * Creates a information message box with a message string and an info icon with only one buton (ok).
     * @param title The title string for the message box
     * @param message The message string
     * @return SWT.OK as a result.
     */
    public static int showInformationBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_INFORMATION);
    }

    /**
     * Creates a question message box with a message string and a Question icon with only one buton (ok).
     * @param title The title string for the message box
     * @param message The message string
     * @return SWT.OK as a result.
     */
    public static int showQuestionBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_QUESTION);
    }

    /**
     * Creates a message box with a message string and a Warning icon with only Ok button.
     * It indicates a warning situation.
     * @param title The title string for the message box
     * @param message The message string
     * @return SWT.OK as a result.
     */
    public static int showWarningBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_WARNING);
    }

    /**
     * Same box with the working icon; the result is whatever open returns for the style.
     */
    public static int showWorkingBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_WORKING);
    }

    /**
     * Shows the warning icon, exactly like showWarningBox.
     */
    public static int showAlertBox(String title, String message) {
        return showMessageBox(title, message, SWT.ICON_WARNING);
    }

    /**
     * Class to hold error messages of different severity.
     */
    public static class MessagesStatus implements IStatus {
        private String _reason;
        private List _messages;     //Contains MessageStatus objects

        MessagesStatus(String reason) {
            _reason = reason;
            _messages = new ArrayList();
        }

        public void addMessage(String message, int severity) {
            _messages.add(new MessageStatus(message, severity));
        }

        public IStatus[] getChildren() {
            // Children come back in the order they were added.
            return (IStatus[]) _messages.toArray(new IStatus[_messages.size()]);
        }

        public int getCode() {
            return 0;
        }

        public Throwable getException() {
            return null;
        }

        public String getMessage() {
            return _reason;
        }

        public String getPlugin() {
            return null;
        }

        public int getSeverity() {
            return 0;
        }

        public boolean isMultiStatus() {
            return true;
        }

        public boolean isOK() {
            return false;
        }

        /**
         * Matches every mask, so the whole group is never filtered out.
         */
        public boolean matches(int severityMask) {
            return true;
        }
    }

    static class MessageStatus implements IStatus {
        private String _message;
        private int _severity;
        /**
         * A shared empty array, returned so a leaf has no children.
         */
        static final IStatus[] NO_STATUS = new MessageStatus[0];

        MessageStatus(String message, int severity) {
            _message = message;
            _severity = severity;
        }

        public IStatus[] getChildren() {
            return NO_STATUS;
        }

        public int getCode() {
            return 0;
        }

        public Throwable getException() {
            return null;
        }

        public String getMessage() {
            return _message;
        }

        public String getPlugin() {
            return null;
        }

        public int getSeverity() {
            return _severity;
        }

        public boolean isMultiStatus() {
            return false;
        }

        public boolean isOK() {
            return false;
        }

        public boolean matches(int severityMask) {
            // True whenever either the mask or the severity is non-zero, not only when their bits
            // overlap.
            if ((severityMask | _severity) > 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Creats an empty object to hold messages of different types
     *
     * @param reason Quick string to describe the whole list of messages
     * @return the object
     */
    public static MessagesStatus createMessagesStatus(String reason) {
        return new MessagesStatus(reason);
    }

    /**
     * Create and show the input dialog.
     * @param title Title of dialog
     * @param message Message of dialog
     * @param value Default text of the entry field
     * @return the value entered in the dialog or null.
     */
    public static String showInputDialog(String title, String message, String value) {
        // Returns null on cancel, so callers can tell cancel apart from an empty entry.
        InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), title,message,value,null);
        
        if ( dlg.open()==Window.OK ) {
            return dlg.getValue();
        }
        
        return null;
    }

    

}
