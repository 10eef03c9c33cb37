/*
 * Answers each PINGREQ heartbeat with the PINGRESP message obtained from NettyMqttUtil and logs
 * the receiving channel when debug logging is on. The calling handler writes that reply and closes
 * the channel only if the write fails.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

public class PingReqProcesser implements IMqttProcesser {

	protected final Logger logger = Logger.getLogger(PingReqProcesser.class);
	
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		

		Channel channel = ctx.channel();
		
		// The guard keeps the log string from being built when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug("Channel[" + channel + "]接收到心跳包~");
		}
		
		return NettyMqttUtil.getMqttPingRespMessage(message);
	}

}
