/*
 * Reads a channel's local and remote IP address and port.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class IpUtil {

	public static String getLocalHost(Channel channel) {
		// Each cast needs an InetSocketAddress, as TCP socket channels have; other address types
		// throw ClassCastException.
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}

	public static int getLocalPort(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public static String getRemoteHost(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}

	public static int getRemotePort(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getPort();
	}
}
