/*
 * Stores what a connection sent at CONNECT as attributes on its channel: client id, keep-alive,
 * clean-session flag and user name. Later code can read these back from the channel alone.
 * releaseClient uses the stored id to remove the client from MqttEntityManager.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * What a connection told at CONNECT, kept as channel attributes.
 */
public class NettyAttrUtil {

	/**
	 * AttributeKey.valueOf returns the same key for the same name across the process, so any code
	 * using "clientId" reaches this attribute.
	 */
	private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");
	private static final AttributeKey<Integer> KEEP_ALIVE = AttributeKey.valueOf("keepAlive");
	private static final AttributeKey<Boolean> CLEAN_SESSION = AttributeKey.valueOf("cleanSession");
	private static final AttributeKey<String> USER_NAME = AttributeKey.valueOf("userName");

	public static void saveClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		// Returns null if saveClientId was never called on this channel.
		return channel.attr(CLIENT_ID).get();
	}

	public static void saveKeepAlive(Channel channel, int keepAlive) {
		channel.attr(KEEP_ALIVE).set(keepAlive);
	}

	public static void saveCleanSession(Channel channel, boolean cleanSession) {
		channel.attr(CLEAN_SESSION).set(cleanSession);
	}

	public static void saveUserName(Channel channel, String userName) {
		channel.attr(USER_NAME).set(userName);
	}

	/** Unregisters the channel's client, unless a newer connection holds its client id. */
	public static void releaseClient(Channel channel) {
		// The channel goes along with the id, so the manager can tell this connection from a newer
		// one that holds the same id.
		MqttEntityManager.unregisterClientId(takeClientId(channel), channel);
	}
}
