/*
 * Starts the server on the first client() call and hands out Paho clients that point at it.
 * Settings are set as system properties before main() runs, so PushConfig prefers them over the
 * file. await polls a condition every 50 ms, up to 100 times (about five seconds), and then
 * asserts it.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * One server for all tests, started as main() starts it on a free port, with the user tester/secret.
 */
public class MqttTestSupport {

	private static String uri;

	public static synchronized MqttClient client(String clientId) throws Exception {
		if (uri == null) {
			// Port 0 makes the system pick a free port. The socket is closed again so the server
			// can bind that port.
			ServerSocket socket = new ServerSocket(0);
			System.setProperty("mqttPort", String.valueOf(socket.getLocalPort()));
			socket.close();
			System.setProperty("auth.tester", "secret");
			// From here on the server stays up for the whole test run, and uri being set keeps it
			// from starting twice.
			MqttServer.main(new String[0]);
			uri = "tcp://127.0.0.1:" + MqttServer.getMqttPort();
		}
		MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
		// Blocking client calls give up after 5000 ms instead of waiting forever.
		client.setTimeToWait(5000);
		return client;
	}

	public static MqttConnectOptions user(String userName, String password) {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(userName);
		options.setPassword(password.toCharArray());
		return options;
	}

	public static MqttClient connect(String clientId) throws Exception {
		MqttClient client = client(clientId);
		client.connect(user("tester", "secret"));
		return client;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checks once more, so a condition that became true during the last sleep still passes.
		assertTrue(condition.getAsBoolean());
	}
}
