/*
 * Maps each MQTT message type to its processer, and fills this table once when the class loads.
 * Types missing from the table, such as PUBREC or PUBCOMP, get null from getProcesser. It also
 * creates the hook objects named in the settings. Each hook class is instantiated on its first
 * request and cached by class name, so one instance serves every connection and every type that
 * names that class.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttProcesserManager {

	/**
	 * Written only in the static block below; after class loading it is only read.
	 */
	private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(MqttMessageType.class);
	private static final ConcurrentMap<String, IMqttDefineProcesser> defineProcessers = new ConcurrentHashMap<String, IMqttDefineProcesser>();

	static {
		processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
		processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
		processers.put(MqttMessageType.PINGREQ, new PingReqProcesser());
		processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
		processers.put(MqttMessageType.PUBACK, new PublishAckProcesser());
		processers.put(MqttMessageType.PUBREL, new PubRelProcesser());
		processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	/** One instance of the class named by the setting defineProcesser.&lt;TYPE&gt;, or null. */
	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) throws Exception {
		// The key uses the enum constant's name, for example defineProcesser.PUBLISH. The setting
		// is read on every call, so a changed property takes effect on the next message.
		String className = PushConfig.getValue("defineProcesser." + type);
		if (className == null) {
			return null;
		}
		IMqttDefineProcesser defineProcesser = defineProcessers.get(className);
		if (defineProcesser == null) {
			// Two threads may both create an instance. putIfAbsent keeps whichever is stored
			// first, and the re-read returns that one to both callers. The class needs a public
			// no-argument constructor. A lookup or construction failure propagates to the caller.
			defineProcessers.putIfAbsent(className, (IMqttDefineProcesser) Class.forName(className).newInstance());
			defineProcesser = defineProcessers.get(className);
		}
		return defineProcesser;
	}
}
