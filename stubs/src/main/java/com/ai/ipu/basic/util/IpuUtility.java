// Stand-in for the maker's utility library, written from its callers in this project.
package com.ai.ipu.basic.util;

public class IpuUtility {

	/** Never returns: throws the message. */
	public static void error(String message) {
		throw new RuntimeException(message);
	}
}
