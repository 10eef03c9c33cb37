/*
 * A thread-safe count of received messages: each call raises it by one, and the getter reads it
 * without changing it.
 */
package com.ai.ipu.push.server.mqtt.entity;

import java.util.concurrent.atomic.AtomicLong;

public class MessageCounter {

	private final AtomicLong receiveCount = new AtomicLong();

	public long addAndGetReceiveCount() {
		return receiveCount.incrementAndGet();
	}

	public Long getReceiveCount() {
		return receiveCount.get();
	}
}
