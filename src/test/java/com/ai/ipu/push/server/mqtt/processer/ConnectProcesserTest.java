/*
 * Tests connection handling in two ways: end to end against the shared server with Paho clients,
 * and packet by packet through an EmbeddedChannel that wraps the handler. Each test switches
 * settings with system properties, which PushConfig reads on every lookup. The properties are
 * cleared after each test, so one test's host list, cluster flag or hook does not reach the next.
 * The tests cover accepted and refused users, the hostLimit bypass, keep-alive pings, a client id
 * reused by a second connection, UDP log lines, cluster routes, hook order and CONNECT validation.
 */
package com.ai.ipu.push.server.mqtt.processer;

import static com.ai.ipu.push.server.mqtt.MqttTestSupport.await;
import static com.ai.ipu.push.server.mqtt.MqttTestSupport.client;
import static com.ai.ipu.push.server.mqtt.MqttTestSupport.connect;
import static com.ai.ipu.push.server.mqtt.MqttTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Test;

public class ConnectProcesserTest {

	@After
	public void clearSettings() {
		// Only these keys are cleared. mqttPort and auth.tester stay set because the server runs
		// for the whole test run.
		for (String key : new String[] { "hostLimit", "cluster", "udpLogHost", "udpLogPort", "defineProcesser.PUBLISH" }) {
			System.clearProperty(key);
		}
	}

	@Test
	public void acceptsConfiguredUserAndReleasesOnDisconnect() throws Exception {
		MqttClient client = connect("c-accept");
		assertNotNull(MqttEntityManager.getChannelEntity("c-accept"));
		client.disconnect();
		// The server removes the entry only after the disconnect reaches it, so the test polls
		// instead of checking at once.
		await(() -> MqttEntityManager.getChannelEntity("c-accept") == null);
	}

	@Test
	public void refusesBadUserUnlessHostIsOnHostList() throws Exception {
		// A wrong password and no credentials at all must both fail with the authentication reason
		// code.
		assertRefused(user("tester", "wrong"));
		assertRefused(new MqttConnectOptions());
		// Once the loopback address is on the list, the same credential-less connect is accepted.
		// The other entry makes the test check that the value is split on the comma.
		System.setProperty("hostLimit", "example.invalid,127.0.0.1");
		MqttClient client = client("c-host");
		client.connect();
		client.disconnect();
	}

	private void assertRefused(MqttConnectOptions options) throws Exception {
		try {
			// Each attempt builds a new client. Paho reports the CONNACK refusal as an
			// MqttException carrying a reason code.
			client("c-refused").connect(options);
			fail("connected");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
		}
	}

	@Test
	public void answersPing() throws Exception {
		MqttConnectOptions options = user("tester", "secret");
		// With a one-second keep-alive, Paho pings during the 2.5-second sleep; the client stays
		// connected only if the pings are answered.
		options.setKeepAliveInterval(1);
		MqttClient client = client("c-ping");
		client.connect(options);
		Thread.sleep(2500);
		assertTrue(client.isConnected());
		client.disconnect();
	}

	@Test
	public void closingOlderConnectionLeavesNewerRegistered() throws Exception {
		MqttClient first = connect("c-same");
		Channel firstChannel = MqttEntityManager.getChannelEntity("c-same").getChannel();
		// A second connection now uses the same client id. When the older channel closes
		// afterwards, the newer one must stay registered.
		MqttClient second = connect("c-same");
		first.disconnect();
		// Waits until the server has finished closing the old channel before checking the manager.
		await(() -> !firstChannel.isRegistered());
		assertTrue(MqttEntityManager.getChannelEntity("c-same").getChannel().isActive());
		second.disconnect();
	}

	@Test
	public void sendsUdpLogOnConnectAndDisconnect() throws Exception {
		// Bound to loopback on a free port. The five-second timeout makes receive throw instead of
		// hanging when no log line arrives.
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(5000);
		System.setProperty("udpLogHost", "127.0.0.1");
		System.setProperty("udpLogPort", String.valueOf(udp.getLocalPort()));
		MqttClient client = connect("c-udp");
		// Log lines for other clients are skipped by matching on this client's id; the line must
		// begin with the connect event text.
		assertTrue(receive(udp, "clientId:c-udp").startsWith("event:建立连接"));
		client.disconnect();
		assertTrue(receive(udp, "clientId:c-udp").startsWith("event:断开连接"));
		udp.close();
	}

	/**
	 * Reads datagrams until one contains part, keeping at most 1024 bytes of each. Only the socket
	 * timeout ends the loop when no match arrives.
	 */
	private String receive(DatagramSocket udp, String part) throws Exception {
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			udp.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			if (line.contains(part)) {
				return line;
			}
		}
	}

	@Test
	public void recordsRouteInCluster() throws Exception {
		// In cluster mode a connect records a route. The route outlives the disconnect, and its
		// host is the loopback address this connection used.
		System.setProperty("cluster", "true");
		connect("c-route").disconnect();
		assertEquals("127.0.0.1", ServerRouteManager.getRouteServer("c-route").getHost());
	}

	/**
	 * The manager instantiates this class by name, so it needs to be public with a no-argument
	 * constructor. calls is static because the test cannot reach the cached instance.
	 */
	public static class Hooks implements IMqttDefineProcesser {
		/**
		 * A copy-on-write list, because the hooks run on a server thread while the test thread
		 * reads.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
			calls.add("start " + msg.fixedHeader().messageType());
			return true;
		}

		public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			calls.add("processer");
			return true;
		}

		public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			calls.add("end");
		}
	}

	@Test
	public void runsDefineProcesserAroundItsType() throws Exception {
		// Hooks are looked up by message type, so only PUBLISH messages run them, not the CONNECT
		// before.
		System.setProperty("defineProcesser.PUBLISH", Hooks.class.getName());
		MqttClient client = connect("c-hooks");
		// A QoS 0 publish, so the three hook calls all come from this one message.
		client.publish("hooks", new byte[1], 0, false);
		await(() -> Hooks.calls.size() == 3);
		assertEquals(Arrays.asList("start PUBLISH", "processer", "end"), Hooks.calls);
		client.disconnect();
	}

	@Test
	public void checksProtocolLevelAndEmptyClientId() {
		// Protocol level 7 must get the unacceptable-version code.
		assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, connAck(connectEmbedded(7, true)));
		// An empty client id without clean session is refused with the identifier code, as MQTT
		// 3.1.1 requires.
		assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, connAck(connectEmbedded(4, false)));

		System.setProperty("hostLimit", "127.0.0.1");
		EmbeddedChannel channel = connectEmbedded(4, true);
		assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connAck(channel));
		// With clean session set, the empty id is replaced by a 32-character id that the server
		// generates and stores on the channel.
		assertEquals(32, NettyAttrUtil.takeClientId(channel).length());
		channel.close();
		// EmbeddedChannel runs the close on the calling thread, so the server-made id is already
		// unregistered when this line runs.
		assertFalse(MqttEntityManager.getChannelEntitys().containsKey(NettyAttrUtil.takeClientId(channel)));
	}

	private static MqttConnectReturnCode connAck(EmbeddedChannel channel) {
		// readOutbound returns the first message the handler wrote, here the CONNACK.
		return ((MqttConnAckMessage) channel.readOutbound()).variableHeader().connectReturnCode();
	}

	private static EmbeddedChannel connectEmbedded(int version, boolean cleanSession) {
		// These overrides give the channel InetSocketAddress addresses, the type that IpUtil casts
		// to; EmbeddedChannel's own addresses are of another type.
		EmbeddedChannel channel = new EmbeddedChannel(new NettyMqttServerHandler()) {
			@Override
			protected SocketAddress localAddress0() {
				return new InetSocketAddress("127.0.0.1", 1883);
			}

			@Override
			protected SocketAddress remoteAddress0() {
				return new InetSocketAddress("127.0.0.1", 50000);
			}
		};
		// A hand-built CONNECT with no user name, password or will, an empty client id and a
		// 60-second keep-alive. writeInbound runs the handler at once, on this thread.
		channel.writeInbound(new MqttConnectMessage(new MqttFixedHeader(MqttMessageType.CONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0),
				new MqttConnectVariableHeader("MQTT", version, false, false, false, 0, false, cleanSession, 60),
				new MqttConnectPayload("", null, (byte[]) null, null, (byte[]) null)));
		return channel;
	}
}
