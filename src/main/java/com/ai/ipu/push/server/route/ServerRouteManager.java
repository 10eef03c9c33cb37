/*
 * Records, in this process, which server each client id is connected to. A later registration for
 * the same id replaces the earlier one.
 */
package com.ai.ipu.push.server.route;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The cluster routes, in memory, by client id.
 */
public class ServerRouteManager {

	private static final ConcurrentMap<String, RouteEntity> routes = new ConcurrentHashMap<String, RouteEntity>();

	public static boolean registerRouteServer(String clientId, RouteEntity route) {
		routes.put(clientId, route);
		// The result is always true.
		return true;
	}

	public static RouteEntity getRouteServer(String clientId) {
		return routes.get(clientId);
	}
}
