/*
 * Finishes a QoS 1 push when the client's PUBACK for it arrives.
 */
package com.ai.ipu.push.server.qos.impl;

import com.ai.ipu.push.server.qos.IQosReceiveResponse;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Takes the message that a client's PUBACK names out of those awaiting it.
 */
public class DefaultQosReceiveResponse implements IQosReceiveResponse {

	@Override
	public void doResponse(Channel channel, MqttPubAckMessage message) {
		// Looks the push up by the channel's client id and the PUBACK's message id. An unknown or
		// repeated id removes nothing.
		MqttPublishMessage acked = QosManager.getAwaitingAcks(NettyAttrUtil.takeClientId(channel)).remove(message.variableHeader().messageId());
		if (acked != null) {
			// Drops the reference that was kept while the push waited, so its payload buffer can
			// be freed.
			acked.release();
		}
	}
}
