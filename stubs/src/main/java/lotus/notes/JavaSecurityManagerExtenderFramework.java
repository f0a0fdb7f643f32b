// Stand-in for the document database API: agent security: a security manager that takes one extender.
package lotus.notes;

public interface JavaSecurityManagerExtenderFramework {
	boolean isJavaSecurityManagerExtenderRegistered(JavaSecurityManagerExtender extender);

	void registerJavaSecurityManagerExtender(JavaSecurityManagerExtender extender);

	void removeJavaSecurityManagerExtender(JavaSecurityManagerExtender extender);
}
