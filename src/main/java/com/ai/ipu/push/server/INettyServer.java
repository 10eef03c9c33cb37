/*
 * Something that can be stopped: MqttServer closes its listening channel and event loops.
 */
package com.ai.ipu.push.server;

public interface INettyServer {

	void shutdown();
}
