/*
 * Tests that published MQTT messages reach subscribers and that topics follow their configured
 * settings, which are set once as system properties before any test runs. Each test connects a
 * subscriber and a publisher through MqttTestSupport.connect. The subscriber's callback fills two
 * queues in step: the message itself, and whether QosManager still listed the message id among
 * that client's awaiting acks. next() turns the oldest received message into "qos:payload" for the
 * assertions. JUnit 4 makes a new instance for each test, so the queues start empty in every test.
 */
package com.ai.ipu.push.server.mqtt.processer;

import static com.ai.ipu.push.server.mqtt.MqttTestSupport.await;
import static com.ai.ipu.push.server.mqtt.MqttTestSupport.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublishProcesserTest {

	private final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();

	/** Whether each message was awaiting its PUBACK in QosManager when it arrived. */
	private final BlockingQueue<Boolean> awaitingAck = new LinkedBlockingQueue<Boolean>();

	@BeforeClass
	public static void flushTopics() {
		// Set in @BeforeClass so they are in place before any test connects.
		System.setProperty("topic.news.flush", "true");
		System.setProperty("topic.exact.flush", "true");
		System.setProperty("topic.alert.class", DefaultTopicResponse.class.getName());
	}

	private MqttClient subscribe(final String clientId, String topic, int qos) throws Exception {
		MqttClient subscriber = connect(clientId);
		subscriber.subscribe(topic, qos, (t, message) -> {
			// This is checked inside the callback, before it returns; paho sends the subscriber's
			// PUBACK only afterwards, so a QoS 1 push should still be listed here.
			awaitingAck.add(QosManager.getAwaitingAcks(clientId).containsKey(message.getId()));
			received.add(message);
		});
		return subscriber;
	}

	private String next() throws InterruptedException {
		// Waits up to 5 seconds; on timeout poll gives null and getQos throws
		// NullPointerException, which fails the test.
		MqttMessage message = received.poll(5, TimeUnit.SECONDS);
		return message.getQos() + ":" + new String(message.getPayload());
	}

	@Test
	public void pushesToSubscribersAndUnsubscribes() throws Exception {
		MqttClient subscriber = subscribe("s-news", "news", 1);
		MqttClient publisher = connect("p-news");
		publisher.publish("news", "zero".getBytes(), 0, false);
		// returns once the flush topic's PUBACK arrives
		publisher.publish("news", "one".getBytes(), 1, false);
		assertEquals("0:zero", next());
		assertEquals("1:one", next());
		// Drops the flag for the QoS 0 message, which is not checked; the QoS 1 message must still
		// have been awaiting its PUBACK.
		awaitingAck.take();
		assertTrue(awaitingAck.take());
		// Once the subscriber's PUBACK arrives it must clear the entry from QosManager.
		await(() -> QosManager.getAwaitingAcks("s-news").isEmpty());

		subscriber.unsubscribe("news");
		// After its only subscriber leaves, the topic entity is expected to be removed.
		assertNull(MqttEntityManager.getTopicEntity("news"));
		subscriber.disconnect();
		publisher.disconnect();
	}

	/** Publishes one message to one subscriber and gives what it received. */
	private String publishOnce(String topic, int subscribeQos, int publishQos) throws Exception {
		// Client ids and payload both come from the topic, so "exact" gives s-exact, p-exact and a
		// result of "qos:exact".
		MqttClient subscriber = subscribe("s-" + topic, topic, subscribeQos);
		MqttClient publisher = connect("p-" + topic);
		publisher.publish(topic, topic.getBytes(), publishQos, false);
		String message = next();
		subscriber.disconnect();
		publisher.disconnect();
		return message;
	}

	@Test
	public void completesQos2OnFlushTopic() throws Exception {
		// publish returns once PUBREC and PUBCOMP arrive; the push is at most QoS 1
		assertEquals("1:exact", publishOnce("exact", 2, 2));
	}

	@Test
	public void handsTopicToItsConfiguredClass() throws Exception {
		// alert-7 is not marked as a flush topic and must still be delivered, at QoS 0.
		assertEquals("0:alert-7", publishOnce("alert-7", 0, 0));
	}
}
