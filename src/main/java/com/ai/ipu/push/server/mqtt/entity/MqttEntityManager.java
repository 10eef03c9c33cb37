/*
 * Keeps the in-memory registry of MQTT connections and subscriptions in two process-wide
 * concurrent maps: one from client id to its ChannelEntity and one from topic name to its
 * TopicEntity. Connect handling registers a client id against its channel. Subscribe and
 * unsubscribe handling first read the client id stored on the channel, then use it to reach the
 * topics. Removing a client walks the topics held by its ChannelEntity, detaches its channel from
 * each TopicEntity and drops any topic left without channels, which keeps both maps in step. The
 * two maps are handed to callers as the live objects.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttEntityManager {

	/**
	 * Sized for about one million clients, with load factor 0.9 and concurrency level 256; the
	 * topic map below uses the same settings.
	 */
	private static final ConcurrentMap<String, ChannelEntity> channelEntitysMap = new ConcurrentHashMap<String, ChannelEntity>(1000000, 0.9f, 256);
	private static final ConcurrentMap<String, TopicEntity> topicEntitysMap = new ConcurrentHashMap<String, TopicEntity>(1000000, 0.9f, 256);

	private static volatile MessageCounter messageCounter = new MessageCounter();

	/**
	 * 注册Channel
	 * @param clientId
	 * @param channel
	 */
	public static void registerClienId(String clientId, Channel channel) {
		if (channel == null || clientId == null) {
			return;
		}

		// 如果已注册，则先注销再加入
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			channelEntity = new ChannelEntity(clientId, channel);
		} else {
			// Re-registering an id first runs the full unregister, so the old channel is detached
			// from every topic it had and the new ChannelEntity starts with no topics.
			unregisterClientId(channelEntity.getClientId());
			channelEntity = new ChannelEntity(clientId, channel);
		}
		channelEntitysMap.put(clientId, channelEntity);
	}

	/**
	 * 注销Channel
	 * @param clientId
	 */
	public static void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}

		// ConcurrentHashMap.remove is atomic, so when two callers unregister the same id at once
		// only one gets the entity and does the topic cleanup.
		ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
		if (channelEntity == null) {
			return;
		}

		// 删除topic
		ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
		for (TopicEntity te : topicEntitys) {
			te.removeChannel(channelEntity.getChannel());
			// A topic whose last channel has gone is dropped from the topic map, so getTopicEntity
			// returns null for it afterwards.
			if (te.getChannels().isEmpty()) {
				topicEntitysMap.remove(te.getTopic());
			}
		}
	}

	/**
	 * 注销Channel，仅当已注册的Channel与给定Channel相同时才注销
	 * @param clientId
	 * @param channel
	 */
	public static void unregisterClientId(String clientId, Channel channel) {
		if (clientId == null) {
			return;
		}

		ChannelEntity oldChannelEntity = channelEntitysMap.get(clientId);
		if (oldChannelEntity == null) {
			return;
		}
		Channel oldChannel = oldChannelEntity.getChannel();
		// Channels are compared by their long id text. If a newer channel has since been
		// registered under the same client id, the ids differ and nothing is removed, so closing
		// the old connection leaves the new registration intact.
		if (oldChannel.id().asLongText().equals(channel.id().asLongText())) {
			ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
			if (channelEntity == null) {
				return;
			}

			// 删除topic
			ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
			for (TopicEntity te : topicEntitys) {
				te.removeChannel(channelEntity.getChannel());
				if (te.getChannels().isEmpty()) {
					topicEntitysMap.remove(te.getTopic());
				}
			}
		}
	}

	/**
	 * 注册主题
	 * @param channel
	 * @param topic
	 */
	public static void registerTopic(Channel channel, String topic, MqttQoS qos) {
		if (channel == null || topic == null) {
			return;
		}

		// The client id comes from the channel attribute saved at connect. A channel with no
		// registered entry gets the failure logged and no subscription.
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
			return;
		}

		TopicEntity topicEntity = topicEntitysMap.get(topic);
		if (topicEntity == null) {
			topicEntity = new TopicEntity(topic);
			// putIfAbsent keeps whichever TopicEntity was stored first when two subscribers race
			// to create the same new topic.
			topicEntitysMap.putIfAbsent(topic, topicEntity);
		}
		channelEntity.addTopic(topic, qos);
	}

	/**
	 * 取消订阅主题
	 * @param channel
	 * @param topic
	 */
	public static void unregisterTopic(Channel channel, String topic) {

		if (channel == null || topic == null) {
			return;
		}

		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端取消主题" + topic + "失败");
			return;
		}

		TopicEntity topicEntity = topicEntitysMap.get(topic);
		if (topicEntity == null) {
			return;
		}

		channelEntity.removeTopic(topic);
		// The topic entry is removed only once no channel remains on it.
		if (topicEntity.getChannels().isEmpty()) {
			topicEntitysMap.remove(topic);
		}
	}

	/**
	 * 获取Channel实体
	 * @param clientId
	 * @return
	 */
	public static ChannelEntity getChannelEntity(String clientId) {
		return channelEntitysMap.get(clientId);
	}

	/**
	 * 获取主题实体，可获取订阅了此主题的channel列表
	 * @param topic
	 * @return
	 */
	public static TopicEntity getTopicEntity(String topic) {
		return topicEntitysMap.get(topic);
	}

	/**
	 * 获取订阅了topic的qos
	 * @param clientId
	 * @param topic
	 * @return
	 */
	public static MqttQoS getQos(String clientId, String topic) {
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			// An unknown client id yields QoS 0 rather than null.
			return MqttQoS.AT_MOST_ONCE;
		}
		return channelEntity.getQos(topic);
	}

	/**
	 * 获取所有的ChannelEntity
	 * @return
	 */
	public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
		return channelEntitysMap;
	}

	/**
	 * 获取所有topic
	 * @return
	 */
	public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
		return topicEntitysMap;
	}

	public static MessageCounter getMessageCounter() {
		return messageCounter;
	}
}
