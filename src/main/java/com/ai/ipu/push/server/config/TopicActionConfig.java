package com.ai.ipu.push.server.config;

/**
 * The settings of each topic: topic.&lt;name&gt;.class and topic.&lt;name&gt;.flush.
 */
public class TopicActionConfig {

	/** The class that handles the topic, or null for the default one. */
	public static String getClass(String name) {
		return PushConfig.getValue("topic." + name + ".class");
	}

	/** Whether a QoS 1 or 2 publish on the topic is acknowledged. */
	public static boolean isFlush(String topic) {
		// A missing setting, or any value other than a case-insensitive "true", reads as false.
		return Boolean.parseBoolean(PushConfig.getValue("topic." + topic + ".flush"));
	}
}
