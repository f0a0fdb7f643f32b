// Stand-in for the vendor JVM's classes (applet support): group of applet threads.
package COM.ibm.JEmpower.applet;

public class AppletGroup {
	/* Loads the applet support's native library; this JVM needs none. */
	public static void XPagesInitLoadLibrary() {
	}
}
