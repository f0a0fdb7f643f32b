// Stand-in for the document database API: agent security: the security manager that takes the extender giving the context of agent code.
package lotus.notes;

/** No agents run under this manager in the stand-in; it keeps the extender it is given and applies the JVM's checks. */
public class AgentSecurityManager extends SecurityManager {
	private AgentSecurityManagerExtender extender;

	public void setAgentSecurityManagerExtender(AgentSecurityManagerExtender extender) {
		this.extender = extender;
	}
}
