package com.ai.ipu.push.server.route;

/**
 * Where a client is connected in a cluster: the host of its push server and that server's HTTP port.
 */
public class RouteEntity {

	private final String clientId;
	private final String host;
	/**
	 * This is the HTTP port of that server, not its MQTT port.
	 */
	private final int httpPort;

	public RouteEntity(String clientId, String host, int httpPort) {
		this.clientId = clientId;
		this.host = host;
		this.httpPort = httpPort;
	}

	public String getHost() {
		return host;
	}
}
