/*
 * Reacts to a client's PUBACK for a message the server pushed at QoS 1.
 */
package com.ai.ipu.push.server.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

public interface IQosReceiveResponse {

	void doResponse(Channel channel, MqttPubAckMessage message);
}
