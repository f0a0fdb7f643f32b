// Stand-in for the outside utility library (com.ibm.commons): selects resources of a virtual file system.
package com.ibm.commons.vfs;

public class VFSFilter {

	public interface IFilter {
		boolean accept(VFSResource resource);
	}
}
