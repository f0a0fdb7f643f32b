// Stand-in for the document database API: agent security: what the security manager knows of a thread.
package lotus.notes;

public interface JavaSecurityThreadInfo {
	ClassLoader getThreadContextClassLoader();
}
