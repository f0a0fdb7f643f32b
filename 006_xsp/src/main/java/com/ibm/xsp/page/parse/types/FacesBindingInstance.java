package com.ibm.xsp.page.parse.types;

/**
 * A computed value: "#{...}" (computed on each use) or "${...}" (computed when the page loads).
 */
public class FacesBindingInstance implements FacesItemInstance {

	private final String expression;
	private final String sourceReferenceId;

	public FacesBindingInstance(String expression, String sourceReferenceId) {
		this.expression = expression;
		this.sourceReferenceId = sourceReferenceId;
	}

	/**
	 * True for a text made of one "#{...}" or "${...}" expression.
	 */
	public static boolean isBindingString(String s) {
		if(s==null || s.length()<3) {
			return false;
		}
		char c = s.charAt(0);
		return (c=='#' || c=='$') && s.charAt(1)=='{' && s.endsWith("}") && s.indexOf('}')==s.length()-1; //$NON-NLS-1$
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * True for a "${...}" expression.
	 */
	public boolean isLoadTime() {
		return expression.startsWith("$"); //$NON-NLS-1$
	}

	public String getSourceReferenceId() {
		return sourceReferenceId;
	}

	@Override
	public String toString() {
		return expression;
	}
}
