package com.ibm.xsp.resource;

/**
 * A resource bundle a page declares for its expressions; it writes nothing to the page.
 */
public class BundleResource extends Resource {
}
