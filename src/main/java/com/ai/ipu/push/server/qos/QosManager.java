/*
 * Holds the PUBACK handler and, for each client id, the QoS 1 pushes still waiting for
 * acknowledgement. DefaultTopicResponse adds entries to these maps, and DefaultQosReceiveResponse
 * removes them.
 */
package com.ai.ipu.push.server.qos;

import com.ai.ipu.push.server.qos.impl.DefaultQosReceiveResponse;

import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class QosManager {

	private static final IQosReceiveResponse qosReceiveResponse = new DefaultQosReceiveResponse();

	/** The QoS 1 messages sent to each client that await its PUBACK, by message id. */
	private static final ConcurrentMap<String, ConcurrentMap<Integer, MqttPublishMessage>> awaitingAcks = new ConcurrentHashMap<String, ConcurrentMap<Integer, MqttPublishMessage>>();

	public static IQosReceiveResponse getQosReceiveResponse() {
		return qosReceiveResponse;
	}

	public static ConcurrentMap<Integer, MqttPublishMessage> getAwaitingAcks(String clientId) {
		// computeIfAbsent creates a client's map at most once, even under concurrent calls. A null
		// client id throws NullPointerException, because ConcurrentHashMap refuses null keys.
		return awaitingAcks.computeIfAbsent(clientId, id -> new ConcurrentHashMap<Integer, MqttPublishMessage>());
	}
}
