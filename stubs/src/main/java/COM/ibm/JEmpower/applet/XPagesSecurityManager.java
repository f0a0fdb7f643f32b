// Stand-in for the vendor JVM's classes (applet support): security manager installed while XPages run in the client.
package COM.ibm.JEmpower.applet;

public class XPagesSecurityManager extends AppletSecurity {
	public XPagesSecurityManager() {
	}
}
