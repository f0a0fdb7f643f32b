// Stand-in for the document database API: agent security: the security manager that asks its extender for the context.
package lotus.notes;

public class AgentSecurityManager extends SecurityManager {
	private AgentSecurityManagerExtender extender;

	public void setAgentSecurityManagerExtender(AgentSecurityManagerExtender extender) {
		this.extender = extender;
	}

	public AgentSecurityContext getSecurityContext() {
		return extender == null ? null : extender.getSecurityContext();
	}
}
