/*
 * Answers a DISCONNECT with the message built by NettyMqttUtil; the calling handler closes the
 * channel after flushing a reply of type DISCONNECT.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		return NettyMqttUtil.createMqttDisconnectMessage(message);
	}

}
