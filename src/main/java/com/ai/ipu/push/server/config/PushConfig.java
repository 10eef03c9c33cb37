/*
 * Loads push.properties from the class path once, as UTF-8, when the class is first used. Each
 * lookup then prefers a system property of the same name. Because the system property is read on
 * every call, a setting changed at run time takes effect on the next lookup.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The settings of push.properties; a system property of the same name wins over the file.
 */
public class PushConfig {

	private static final Properties properties = new Properties();

	static {
		InputStream in = PushConfig.class.getResourceAsStream("/push.properties");
		try {
			properties.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			// A failed read makes class initialization fail, so every later use of PushConfig
			// throws as well.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getValue(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public static boolean isCluster() {
		// Anything other than "true" (in any case), including a missing key, reads as false.
		return Boolean.parseBoolean(getValue("cluster"));
	}

	public static boolean getEnableLog() {
		return Boolean.parseBoolean(getValue("enableLog"));
	}
}
