/*
 * Ends a client's QoS 2 publish by answering its PUBREL with a PUBCOMP that carries the same
 * message id.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * Answers the PUBREL of a QoS 2 publish with a PUBCOMP.
 */
public class PubRelProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		// The cast holds because the decoder gives a PUBREL a message-id variable header.
		int messageId = ((MqttMessageIdVariableHeader) msg.variableHeader()).messageId();
		return NettyMqttUtil.createMqttMessageIdMessage(MqttMessageType.PUBCOMP, messageId);
	}
}
