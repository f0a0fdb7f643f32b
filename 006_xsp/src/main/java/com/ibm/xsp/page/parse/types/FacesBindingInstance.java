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
		// Fewer than 3 characters cannot hold both the opening "#{" or "${" and the closing "}".
		if(s==null || s.length()<3) {
			return false;
		}
		char c = s.charAt(0);
		// With a single "}" at the end the text is one expression. Otherwise closesAtEnd checks
		// that the brace opened at index 1 closes at the last character, so "#{a}+#{b}" is
		// rejected because its first brace closes at index 3.
		return (c=='#' || c=='$') && s.charAt(1)=='{' && s.endsWith("}") && (s.indexOf('}')==s.length()-1 || closesAtEnd(s)); //$NON-NLS-1$
	}

	private static boolean closesAtEnd(String s) {
		int depth = 0;
		// Starts at index 1 so that the first "{" counted is the one right after the sign.
		for(int i=1; i<s.length(); i++) {
			char ch = s.charAt(i);
			if(ch=='{') {
				depth++;
			} else if(ch=='}' && --depth==0) {
				return i==s.length()-1;
			}
		}
		// Reached when the braces opened never all close, e.g. "#{{{a}}".
		return false;
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * True for a "${...}" expression.
	 */
	public boolean isLoadTime() {
		// The expression keeps its leading sign, so "${a}" is load time and "#{a}" is not.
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
