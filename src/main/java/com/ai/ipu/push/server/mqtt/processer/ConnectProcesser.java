/*
 * Handles an MQTT CONNECT in fixed steps: it checks the protocol level and client id,
 * authenticates, records the client on the channel and in the entity registry, and registers a
 * route in cluster mode. It then logs the connection and writes the CONNACK itself. Each refusal
 * path writes a CONNACK with a refusal code, closes the channel after the write and returns null.
 * The success path also returns null, so the calling handler never sends a second reply. The
 * client id is stored on the channel and registered before the cluster step, so later subscribe
 * handling can find the ChannelEntity from the channel attribute.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

public class ConnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	/**
	 * Lazily filled cache for the accepted CONNACK, shared by all instances through the static
	 * field; once set, it is returned whatever sessionPresent later callers pass.
	 */
	private static MqttConnAckMessage ACCEPTED = null;

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		log.debug("enter connectProcess");
		Channel channel = ctx.channel();

		// 验证协议版本
		MqttConnectMessage msg = (MqttConnectMessage) message;
		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();
		// Only the protocol levels of MQTT 3.1 and 3.1.1 pass; any other level is refused and the
		// channel is closed after the reply is written.
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel() && msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			MqttConnAckMessage badProto = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);
			ctx.writeAndFlush(badProto).addListener(ChannelFutureListener.CLOSE);
			log.debug("bad protocol version:" + msg.variableHeader().version());
			return null;
		}

		// 验证ClientID
		if (clientId == null || clientId.length() == 0) {
			if (msg.variableHeader().isCleanSession()) {
				clientId = UUID.randomUUID().toString().replace("-", "");
			} else {
				MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED);
				ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
				log.debug("bad clientId:" + clientId);
				return null;
			}
		}

		String host = IpUtil.getRemoteHost(channel);
		try {
			// 认证用户，受IP限制的主机跳过认证
			if (!NettyHttpUtil.isHostLimit(host) && !authenticate(ctx, msg, clientId)) {
				log.debug("valid false.clientId:" + clientId);
				return null;
			}
		} catch (Exception e1) {
			// An exception from the host check or from authentication refuses the client as server
			// unavailable.
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e1);
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		// Saving the id, including a generated one, lets later handlers read it back through
		// NettyAttrUtil.takeClientId.
		NettyAttrUtil.saveClientId(channel, clientId);

		// 更新客户端缓存
		MqttEntityManager.registerClienId(clientId, channel);

		String localHost = IpUtil.getLocalHost(channel);
		// 是否集群模式
		try {
			boolean isCluster = PushConfig.isCluster();
			if (isCluster) {
				// In cluster mode, a failed route registration refuses the connection with
				// SERVER_UNAVAILABLE.
				if (ServerRouteManager.registerRouteServer(clientId, new RouteEntity(clientId, localHost, MqttServer.getHttpPort())) == false) {
					ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)).addListener(ChannelFutureListener.CLOSE);
					log.debug("cache client info error.clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			log.error("判断是否集群模式异常", e);
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		log.debug("save client info into jvm");
		// 保存此链接信息
		int keepAlive = msg.variableHeader().keepAliveTimeSeconds();
		NettyAttrUtil.saveKeepAlive(channel, keepAlive);
		// 保存cleanSession
		NettyAttrUtil.saveCleanSession(channel, msg.variableHeader().isCleanSession());
		// 保存客户端ID
		NettyAttrUtil.saveClientId(channel, clientId);

		ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
		if (null != channelEntityMap) {
			// Logs the connection count only at multiples of 1000, for example at 3000 registered
			// clients but not at 3001, unless logging is enabled in the configuration.
			if (channelEntityMap.size() % 1000 == 0 || PushConfig.getEnableLog()) {
				log.info("###11###" + localHost + ":" + IpUtil.getLocalPort(channel) + "###" + channelEntityMap.size() + "###" + System.currentTimeMillis());
			}
		}

		try {
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");
			// Sent when either the UDP host or the port is configured. Any failure here, such as a
			// missing port making parseInt throw, is printed and does not stop the connect.
			if (udpHost != null || udpPort != null) {
				StringBuilder udpLog = new StringBuilder();
				udpLog.append("event:").append("建立连接").append("##");
				udpLog.append("clientId:").append(clientId).append("##");
				udpLog.append("localHost:").append(localHost).append("##");
				udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
				udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
				udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
				udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
				log.debug(udpLog.toString());
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 创建成功确认
		log.debug("begin build connAck Message");
		MqttConnAckMessage connAckMessage = createConnAck(clientId, msg);
		if (connAckMessage.variableHeader().connectReturnCode() != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
			ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			log.debug("connAck Message return error");
			return null;
		} else {
			log.debug("build connAck Message success");
		}

		// These checks only log the channel state before the write; none of them affects whether
		// the CONNACK is sent.
		if (ctx.channel().isOpen()) {
			log.debug("channel is open");
		}
		if (ctx.channel().isWritable()) {
			log.debug("channel is writable");
		}
		if (ctx.channel().isActive()) {
			log.debug("channel is active");
		}
		if (ctx.channel().isRegistered()) {
			log.debug("channel is registered");
		}
		// Written through the channel rather than the context, so the message passes the whole
		// outbound pipeline. No listener is attached, so a failed write does not close the channel
		// here.
		ctx.channel().writeAndFlush(connAckMessage);

		// null tells the calling handler that the reply has already been written.
		return null;
	}

	/**
	 * 连接结果反馈
	 * 
	 * @param returnCode
	 * @param sessionPresent
	 * @return
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		// Only the accepted code is cached; refusal messages are built fresh on each call.
		if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
			if (ACCEPTED == null) {
				ACCEPTED = NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
			}
			return ACCEPTED;
		}
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}

	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode) {
		return connAck(returnCode, false);
	}

	/**
	 * 认证信息
	 * 
	 * @param ctx
	 * @param msg
	 * @param clientId
	 */
	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		Channel channel = ctx.channel();
		// 一般的认证步骤
		if (msg.variableHeader().hasUserName()) {
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			String password = null;
			// The password string is passed only when the password flag is set, while the raw
			// password bytes from the payload are always passed.
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}

			if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password, msg.payload().passwordInBytes())) {
				// 用户名或者密码错误
				ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD)).addListener(ChannelFutureListener.CLOSE);
				log.debug("valid false.clientId:" + clientId + ",userName:" + msg.payload().userName());
				return false;
			}
			// The username is recorded on the channel only after the check succeeds.
			NettyAttrUtil.saveUserName(channel, msg.payload().userName());
			return true;
		} else {
			ctx.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD)).addListener(ChannelFutureListener.CLOSE);
			log.debug("valid false.clientId:" + clientId + ",userName is null,variableHeader:" + msg.variableHeader().toString());
			return false;
		}
	}

	/**
	 * 创建ConnAckMessage
	 * 
	 * @param clientId
	 * @param msg
	 * @return
	 */
	private MqttConnAckMessage createConnAck(String clientId, MqttConnectMessage msg) {
		boolean cleanSession = msg.variableHeader().isCleanSession();
		// sessionPresent is the inverse of cleanSession: a client connecting with cleanSession
		// false receives sessionPresent true.
		MqttMessage connAck = MqttMessageFactory.newMessage(new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
				new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_ACCEPTED, !cleanSession), null);
		return (MqttConnAckMessage) connAck;
	}
}
