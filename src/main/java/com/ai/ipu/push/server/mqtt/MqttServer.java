/*
 * Starts the MQTT listener. One boss thread accepts connections, and the worker group runs each
 * connection's pipeline: the MQTT decoder, the encoder and one NettyMqttServerHandler shared by
 * all connections. The mqttPort and httpPort settings give the ports. main starts the server and
 * shuts it down again if start fails. When serverRegisterUrl is set, main then announces this
 * host's address and both ports through RegisterServer. shutdown closes the bound channel first
 * and then lets both event loop groups stop.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.registe.impl.RegisterServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

import java.net.InetAddress;

public class MqttServer implements INettyServer {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private final EventLoopGroup workerGroup = new NioEventLoopGroup();
	private Channel channel;

	/**
	 * Integer.parseInt throws NumberFormatException when the setting is missing or is not a
	 * number.
	 */
	public static int getMqttPort() {
		return Integer.parseInt(PushConfig.getValue("mqttPort"));
	}

	public static int getHttpPort() {
		return Integer.parseInt(PushConfig.getValue("httpPort"));
	}

	public void start() throws InterruptedException {
		// The same handler instance is added to every connection's pipeline created below.
		final NettyMqttServerHandler handler = new NettyMqttServerHandler();
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, handler);
			}
		});
		// sync() blocks until the bind finishes and throws if the port cannot be bound; main then
		// calls shutdown and rethrows.
		channel = bootstrap.bind(getMqttPort()).sync().channel();
		log.info("MQTT server started on port " + getMqttPort());
	}

	@Override
	public void shutdown() {
		if (channel != null) {
			channel.close().syncUninterruptibly();
		}
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}

	public static void main(String[] args) throws Exception {
		MqttServer server = new MqttServer();
		try {
			server.start();
		} catch (Exception e) {
			server.shutdown();
			throw e;
		}
		String url = PushConfig.getValue("serverRegisterUrl");
		if (url != null) {
			new RegisterServer(server).register(url, InetAddress.getLocalHost().getHostAddress(), getMqttPort(), getHttpPort());
		}
	}
}
