package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Handles what is published on a topic; the message is the handler's own copy, to release.
 */
public interface ITopicResponse {

	/**
	 * channel is the publisher's. The handler must release message exactly once.
	 */
	void doResponse(String topic, Channel channel, MqttPublishMessage message);
}
