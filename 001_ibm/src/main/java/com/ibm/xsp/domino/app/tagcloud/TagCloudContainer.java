package com.ibm.xsp.domino.app.tagcloud;

/**
 * Holder kept in the application scope under the cloud id; a refresh swaps the content it holds.
 */
public class TagCloudContainer {
	/**
	 * Volatile so that threads reading the holder see a swapped content without taking a lock.
	 */
	volatile TagCloudContent tc;
}
