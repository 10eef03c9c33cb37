/*
 * Removes the channel from every topic listed in an UNSUBSCRIBE. It returns an UNSUBACK with the
 * request's message id for the caller to write back.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * Unregisters each topic of the request for the channel and answers with an UNSUBACK.
 */
public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		// The manager routes only UNSUBSCRIBE here, and the decoder produces an
		// MqttUnsubscribeMessage for that type.
		MqttUnsubscribeMessage msg = (MqttUnsubscribeMessage) message;
		for (String topic : msg.payload().topics()) {
			MqttEntityManager.unregisterTopic(ctx.channel(), topic);
		}
		// The client matches its request to this answer by the message id.
		return NettyMqttUtil.createMqttMessageIdMessage(MqttMessageType.UNSUBACK, msg.variableHeader().messageId());
	}
}
