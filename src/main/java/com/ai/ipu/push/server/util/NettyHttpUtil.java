package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import java.util.Arrays;

public class NettyHttpUtil {

	/** Whether the host is on the comma-separated setting hostLimit. */
	public static boolean isHostLimit(String host) {
		String hostLimit = PushConfig.getValue("hostLimit");
		// "a, b" splits into a and b. A host must match an entry exactly.
		return hostLimit != null && Arrays.asList(hostLimit.trim().split("\\s*,\\s*")).contains(host);
	}
}
