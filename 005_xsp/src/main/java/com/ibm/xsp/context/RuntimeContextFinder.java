/*
 * Returns the given external context cast to RuntimeContext when it is one, otherwise null.
 */
package com.ibm.xsp.context;

public class RuntimeContextFinder {

	public static RuntimeContext getRuntimeContext(Object externalContext) {
		if(externalContext instanceof RuntimeContext) { 
			return (RuntimeContext)externalContext;
		}
		return null;
	}
}
