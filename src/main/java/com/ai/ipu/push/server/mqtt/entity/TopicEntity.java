/*
 * Holds a topic name and the set of channels subscribed to it. The set is concurrent, so a publish
 * can iterate it while subscribes and unsubscribes add and remove channels. Adding the same
 * channel twice keeps one entry.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * A topic and the channels that subscribe to it.
 */
public class TopicEntity {

	private final String topic;
	private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

	public TopicEntity(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public ConcurrentSet<Channel> getChannels() {
		return channels;
	}

	public void addChannel(Channel channel) {
		channels.add(channel);
	}

	public void removeChannel(Channel channel) {
		channels.remove(channel);
	}
}
