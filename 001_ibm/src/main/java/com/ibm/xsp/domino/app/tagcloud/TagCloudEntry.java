package com.ibm.xsp.domino.app.tagcloud;

/**
 * One tag of a cloud: its name, the metadata put in its link, how many documents use it, its
 * link and its weight (0 for the least used tag up to the content's maximum for the most used).
 */
public class TagCloudEntry {

	private String name;
	private String metadata;
	private int count;
	private String url;
	/**
	 * Package-private and not set by the constructor, so it stays 0 until code of this package
	 * assigns it.
	 */
	int weight;

	public TagCloudEntry(String name, String metadata, int count, String url) {
		this.name = name;
		this.metadata = metadata;
		this.count = count;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getMetadata() {
		return metadata;
	}

	public int getCount() {
		return count;
	}

	public String getUrl() {
		return url;
	}

	public int getWeight() {
		return weight;
	}
}
