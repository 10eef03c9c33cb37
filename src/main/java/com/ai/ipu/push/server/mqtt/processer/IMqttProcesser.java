package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * MqttProcesserManager keeps one instance per message type, shared by all channels.
 */
public interface IMqttProcesser {

	/** Handles one message; returns the answer to write back, or null. */
	MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg);
}
