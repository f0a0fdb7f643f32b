// Stand-in for the outside utility library (com.ibm.commons): creates the runtime platform.
package com.ibm.commons.platform;

import com.ibm.commons.Platform;

public interface IPlatformFactory {
	Platform createPlatform();
}
