package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A client's channel and the topics that it subscribes to, each with its QoS.
 */
public class ChannelEntity {

	private final String clientId;
	private final Channel channel;
	/**
	 * addTopic and removeTopic keep topics and qosMap in step.
	 */
	private final ConcurrentSet<TopicEntity> topics = new ConcurrentSet<TopicEntity>();
	private final ConcurrentMap<String, MqttQoS> qosMap = new ConcurrentHashMap<String, MqttQoS>();

	public ChannelEntity(String clientId, Channel channel) {
		this.clientId = clientId;
		this.channel = channel;
	}

	public String getClientId() {
		return clientId;
	}

	public Channel getChannel() {
		return channel;
	}

	public ConcurrentSet<TopicEntity> getTopics() {
		return topics;
	}

	/** Puts the channel into the registered topic's channels. */
	public void addTopic(String topic, MqttQoS qos) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		topicEntity.addChannel(channel);
		topics.add(topicEntity);
		// Subscribing again to a topic replaces its stored QoS.
		qosMap.put(topic, qos);
	}

	/** Takes the channel out of the topic's channels. */
	public void removeTopic(String topic) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		if (topicEntity != null) {
			topicEntity.removeChannel(channel);
			topics.remove(topicEntity);
		}
		// This is cleared even when no topic entity exists, so getQos falls back to AT_MOST_ONCE.
		qosMap.remove(topic);
	}

	/** The QoS of the subscription, AT_MOST_ONCE where there is none. */
	public MqttQoS getQos(String topic) {
		MqttQoS qos = qosMap.get(topic);
		return qos == null ? MqttQoS.AT_MOST_ONCE : qos;
	}
}
