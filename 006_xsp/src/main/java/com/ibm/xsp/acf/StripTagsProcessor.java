package com.ibm.xsp.acf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters HTML text. "Strip tags" mode removes every tag; the active content filter mode removes
 * the elements running code (script, style, object...), the event attributes and the
 * "javascript:" URLs, and keeps the rest.
 */
public class StripTagsProcessor {

	/**
	 * An element with its closing tag goes with everything inside; an opening or self-closing tag
	 * alone removes just that tag.
	 */
	private static final Pattern ACTIVE_ELEMENTS = Pattern.compile(
			"<(script|style|iframe|frame|frameset|object|embed|applet|meta|link|base)\\b[^>]*>.*?</\\1\\s*>|<(script|style|iframe|frame|frameset|object|embed|applet|meta|link|base)\\b[^>]*/?>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	/**
	 * The attribute must follow whitespace, a slash or a quote, so "on" inside another word is not
	 * taken.
	 */
	private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
			"(?:[\\s/]+|(?<=[\"']))on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern SCRIPT_URLS = Pattern.compile(
			"(href|src|action)\\s*=\\s*([\"']?)\\s*(javascript|vbscript|data):[^\"'>\\s]*\\2", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern TAGS = Pattern.compile("<[^>]*>"); //$NON-NLS-1$

	/** Removes every tag. */
	public static final StripTagsProcessor instance = new StripTagsProcessor(false);

	private final boolean activeContentOnly;

	/**
	 * @param activeContentOnly true to remove only the active content, false to remove every tag
	 */
	public StripTagsProcessor(boolean activeContentOnly) {
		this.activeContentOnly = activeContentOnly;
	}

	public String processMarkup(String html) {
		if(html==null) {
			return null;
		}
		if(!activeContentOnly) {
			// Only the tags go; the text between them stays.
			return TAGS.matcher(html).replaceAll(""); //$NON-NLS-1$
		}
		String s = html;
		String prev;
		// Repeats until nothing changes, since a removal can join pieces into a new element:
		// "<scr<script></script>ipt>" becomes "<script>" after one pass.
		do {
			prev = s;
			s = ACTIVE_ELEMENTS.matcher(s).replaceAll(""); //$NON-NLS-1$
		} while(!s.equals(prev));
		s = EVENT_ATTRIBUTES.matcher(s).replaceAll(""); //$NON-NLS-1$
		Matcher m = SCRIPT_URLS.matcher(s);
		StringBuffer b = new StringBuffer();
		while(m.find()) {
			// The URL becomes an empty value under the same attribute name; quoteReplacement keeps
			// the name from being read as a group reference.
			m.appendReplacement(b, Matcher.quoteReplacement(m.group(1)+"=\"\"")); //$NON-NLS-1$
		}
		m.appendTail(b);
		return b.toString();
	}
}
