// Stand-in for the outside utility library (com.ibm.commons): a named logger with {0} message parameters.
package com.ibm.commons.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.commons.util.StringUtil;

/**
 * Trace/debug goes to FINE, info to INFO, warn to WARNING and error to SEVERE. The "p" forms
 * name the calling object (or class) and method.
 */
public class LogMgr {

	private final Logger logger;

	public LogMgr(Logger logger) {
		this.logger = logger;
	}

	public boolean isTraceDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}
	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}
	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	protected void log(Level level, Object clazz, String method, Throwable t, String msg, Object[] params) {
		if(!logger.isLoggable(level)) {
			return;
		}
		String text = StringUtil.format(msg!=null ? msg : (t!=null ? t.toString() : ""), params);
		String className = clazz instanceof Class ? ((Class<?>)clazz).getName() : (clazz!=null ? clazz.getClass().getName() : logger.getName());
		logger.logp(level, className, method, text, t);
	}

	public void traceDebug(String msg, Object... params) {
		log(Level.FINE, null, null, null, msg, params);
	}
	public void traceDebug(Throwable t, String msg, Object... params) {
		log(Level.FINE, null, null, t, msg, params);
	}
	public void traceDebugp(Object clazz, String method, String msg, Object... params) {
		log(Level.FINE, clazz, method, null, msg, params);
	}
	public void traceDebugp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.FINE, clazz, method, t, msg, params);
	}

	public void info(String msg, Object... params) {
		log(Level.INFO, null, null, null, msg, params);
	}
	public void infop(Object clazz, String method, String msg, Object... params) {
		log(Level.INFO, clazz, method, null, msg, params);
	}
	public void infop(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.INFO, clazz, method, t, msg, params);
	}

	public void warn(String msg, Object... params) {
		log(Level.WARNING, null, null, null, msg, params);
	}
	public void warnp(Object clazz, String method, String msg, Object... params) {
		log(Level.WARNING, clazz, method, null, msg, params);
	}
	public void warnp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.WARNING, clazz, method, t, msg, params);
	}

	public void error(Throwable t, String msg, Object... params) {
		log(Level.SEVERE, null, null, t, msg, params);
	}
	public void errorp(Object clazz, String method, String msg, Object... params) {
		log(Level.SEVERE, clazz, method, null, msg, params);
	}
	public void errorp(Object clazz, String method, Throwable t, String msg, Object... params) {
		log(Level.SEVERE, clazz, method, t, msg, params);
	}
}
