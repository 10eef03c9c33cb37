/*
 * Builds the server's MQTT replies. Every fixed header built here has no duplicate flag, QoS 0, no
 * retain flag and a remaining length of 0. Netty's MqttEncoder works out the real length when it
 * writes the message.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;

import java.io.UnsupportedEncodingException;

public class NettyMqttUtil {

	public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		return new MqttConnAckMessage(fixedHeader(MqttMessageType.CONNACK), new MqttConnAckVariableHeader(returnCode, sessionPresent));
	}

	public static MqttMessage getMqttPingRespMessage(MqttMessage msg) {
		return new MqttMessage(fixedHeader(MqttMessageType.PINGRESP));
	}

	public static MqttMessage createMqttDisconnectMessage(MqttMessage msg) {
		return new MqttMessage(fixedHeader(MqttMessageType.DISCONNECT));
	}

	public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage publish) {
		// The factory builds an MqttPubAckMessage for PUBACK, so the cast holds. The id is copied
		// from the client's publish so the client can match the two.
		return (MqttPubAckMessage) createMqttMessageIdMessage(MqttMessageType.PUBACK, publish.variableHeader().packetId());
	}

	public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage subscribe, MqttSubAckPayload payload) {
		// The SUBACK repeats the SUBSCRIBE's message id; the payload carries the granted QoS for
		// each requested topic.
		return new MqttSubAckMessage(fixedHeader(MqttMessageType.SUBACK), MqttMessageIdVariableHeader.from(subscribe.variableHeader().messageId()), payload);
	}

	/** An answer that carries only a message id: PUBACK, PUBREC, PUBCOMP, UNSUBACK. */
	public static MqttMessage createMqttMessageIdMessage(MqttMessageType type, int messageId) {
		// MqttMessageFactory picks the message subclass from the type. The payload is null because
		// these types carry none.
		return MqttMessageFactory.newMessage(fixedHeader(type), MqttMessageIdVariableHeader.from(messageId), null);
	}

	/**
	 * Reads every readable byte and so advances the buffer's reader index: a second call on the
	 * same buffer returns an empty string. The buffer is not released here.
	 */
	public static String transByteBufToString(ByteBuf buf) throws UnsupportedEncodingException {
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		return new String(bytes, "UTF-8");
	}

	private static MqttFixedHeader fixedHeader(MqttMessageType type) {
		return new MqttFixedHeader(type, false, MqttQoS.AT_MOST_ONCE, false, 0);
	}
}
