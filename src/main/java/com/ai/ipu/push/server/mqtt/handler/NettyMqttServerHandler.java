/*
 * Netty inbound handler that routes each decoded MQTT message to processors looked up by message
 * type and writes back the reply they return. For each read, an optional custom processor gets a
 * doStart hook that can stop the message. The standard processor then builds an acknowledgement,
 * doProcesser can suppress sending it, and doEnd runs last. A DISCONNECT reply closes the
 * connection after it is flushed, while other replies close it only if the write fails. A read
 * timeout gets a PINGRESP attempt before the channel is closed, and every disconnect is logged and
 * may be reported over UDP.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Marked sharable, so one instance may sit in many pipelines at once and any instance field is
 * shared by all their connections.
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {
	final static transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());

	private boolean isDebug = false;

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		log.debug("连上可用连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// logDisconnect catches its own exceptions, so the client release below still runs when
		// the UDP report fails.
		logDisconnect(ctx.channel());
		NettyAttrUtil.releaseClient(ctx.channel());
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
		// A null message passes the cast and is handled by the check below; any other non-MQTT
		// object makes the cast throw.
		MqttMessage msg = (MqttMessage) message;
		if (msg == null || msg.fixedHeader() == null) {
			log.debug("receive " + (msg == null ? "msg is null" : "msg.fixedHeader is null"));
			return;
		}

		IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
		boolean isContinue = true;
		if (defineProcesser != null) {
			// A false result from doStart stops the message before the standard processor runs.
			isContinue = defineProcesser.doStart(ctx, msg);
			if (!isContinue) {
				log.debug("return by" + msg.fixedHeader().messageType() + "::doStart");
				return;
			}
		}

		IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
		if (processer == null) {
			log.debug("return by " + msg.fixedHeader().messageType() + "::unknown messageType");
			return;
		}

		// The processor may return null, as the connect processor does after writing its own
		// CONNACK; then nothing is sent below, but doEnd still runs.
		MqttMessage ackMessage = processer.process(ctx, msg);
		log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
		if (defineProcesser != null) {
			log.debug("enter doProcesser");
			// doProcesser sees the built acknowledgement and may veto sending it; returning false
			// also skips doEnd.
			isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
			if (!isContinue) {
				log.debug("return by " + msg.fixedHeader().messageType() + "::defineProcesser return");
				return;
			}
		}

		// Nothing is written to a channel that a processor has already closed.
		if (ackMessage != null && ctx.channel().isOpen()) {
			// 如果是Disconnect，则启用CLOSE关闭链路
			if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
				log.debug("disconnect by :" + ackMessage);
				ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
			} else {
				log.debug("send ackMessage by :" + ackMessage);
				ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		}

		if (defineProcesser != null) {
			log.debug("enter doEnd by " + msg.fixedHeader().messageType());
			defineProcesser.doEnd(ctx, msg, ackMessage);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			// 对长时间无数据交互进行处理，发送PINGRESP消息包
			if (cause instanceof ReadTimeoutException) {
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
				ctx.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The stack trace is printed and the channel closed for every exception, including a read
		// timeout whose PINGRESP was just queued.
		cause.printStackTrace();
		ctx.close();
	}

	private void logDisconnect(Channel channel) {
		try {
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");

			StringBuilder udpLog = new StringBuilder();

			udpLog.append("event:").append("断开连接").append("##");
			udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append("##");
			udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append("##");
			udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
			udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
			udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
			udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");

			// The record is sent when either the host or the port is configured. A missing or
			// non-numeric port makes parseInt throw; the catch below prints that, and the debug
			// log line is then skipped.
			if (udpHost == null && udpPort == null) {

			} else {
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}

			log.debug(udpLog.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
