/*
 * Announces this server's host, MQTT port and HTTP port at a URL.
 */
package com.ai.ipu.push.server.registe;

public interface IRegisterServer {

	void register(String url, String host, int mqttPort, int httpPort) throws Exception;
}
