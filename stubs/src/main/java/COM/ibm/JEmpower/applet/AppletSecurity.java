// Stand-in for the vendor JVM's classes (applet support): the applet security manager; checks go to the JVM's access controller.
package COM.ibm.JEmpower.applet;

public class AppletSecurity extends SecurityManager {
	public AppletSecurity() {
	}
}
