/*
 * Checks that register posts the host and both ports to a local ManageServer that accepts only the
 * key given in serverRegisterKey.
 */
package com.ai.ipu.push.server.registe.impl;

import static com.ai.ipu.push.server.mqtt.MqttTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.ailk.common.data.IData;

import org.junit.Test;

import stub.ManageServer;

public class RegisterServerTest {

	@Test
	public void registersWithManagementService() throws Exception {
		// Port 0 lets the OS choose a free port, and getPort supplies it for the URL.
		final ManageServer manage = new ManageServer(0, "key-1");
		System.setProperty("serverRegisterKey", "key-1");
		try {
			new RegisterServer(null).register("http://127.0.0.1:" + manage.getPort() + "/", "127.0.0.1", 1883, 8080);
			await(() -> !manage.registered.isEmpty());
			IData data = manage.registered.get(0);
			assertEquals("127.0.0.1", data.get("host"));
			assertEquals(1883, data.getInt("mqttPort"));
			assertEquals(8080, data.getInt("httpPort"));
		} finally {
			manage.stop();
			System.clearProperty("serverRegisterKey");
		}
	}
}
