package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Hooks that a deployment plugs in around one message type with the setting defineProcesser.&lt;TYPE&gt;.
 */
public interface IMqttDefineProcesser {

	/** Before the processer; false stops the message. */
	boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

	/** After the processer, before its answer is written; false stops the message. */
	boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

	/** After the answer is written. */
	void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);
}
