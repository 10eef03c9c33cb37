/*
 * Fans one published message out to the topic's subscribers. Each subscriber gets its own PUBLISH
 * that shares the payload bytes with the original.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pushes the message to every channel subscribed to the topic, at the lower of the publish's QoS and
 * the subscription's, and at most QoS 1; a QoS 1 push awaits its PUBACK in QosManager.
 */
public class DefaultTopicResponse implements ITopicResponse {

	/**
	 * Shared by all topics and clients, so message ids are handed out in turn across every push.
	 */
	private static final AtomicInteger messageIds = new AtomicInteger();

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
		try {
			TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
			if (topicEntity == null) {
				// Nobody has subscribed to the topic, so there is nothing to send; the finally
				// block still releases the message.
				return;
			}
			for (Channel subscriber : topicEntity.getChannels()) {
				String clientId = NettyAttrUtil.takeClientId(subscriber);
				// For example, a publish at QoS 2 to a QoS 1 subscription gives 1, and a publish
				// at QoS 1 to a QoS 0 subscription gives 0.
				int qos = Math.min(message.fixedHeader().qosLevel().value(), MqttEntityManager.getQos(clientId, topic).value());
				// QoS 2 is capped at 1, so this handler never starts a QoS 2 exchange.
				MqttQoS pushQos = MqttQoS.valueOf(Math.min(qos, 1));
				// floorMod plus one keeps ids in 1..65535, even after the counter wraps negative.
				// A counter of 65534 gives 65535, and 65535 gives 0 + 1 = 1. A QoS 0 push carries
				// no id, so it gets 0.
				int messageId = pushQos == MqttQoS.AT_LEAST_ONCE ? Math.floorMod(messageIds.incrementAndGet(), 65535) + 1 : 0;
				// retainedDuplicate shares the bytes but has its own indexes and one extra
				// reference, so each push can be released separately from the original.
				MqttPublishMessage push = new MqttPublishMessage(new MqttFixedHeader(MqttMessageType.PUBLISH, false, pushQos, false, 0),
						new MqttPublishVariableHeader(topic, messageId), message.payload().retainedDuplicate());
				if (pushQos == MqttQoS.AT_LEAST_ONCE) {
					// push.retain() adds a reference for the waiting map, because writing the push
					// releases one. DefaultQosReceiveResponse releases the map's reference when
					// the PUBACK comes.
					QosManager.getAwaitingAcks(clientId).put(messageId, push.retain());
				}
				subscriber.writeAndFlush(push);
			}
		} finally {
			// ITopicResponse makes this message the handler's own copy, so it is released here,
			// even on an early return or an exception.
			message.release();
		}
	}
}
