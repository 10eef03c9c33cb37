/*
 * Handles a PUBACK from a client by handing it, with the client's channel, to the QoS
 * receive-response obtained from QosManager. The client id is looked up only for debug logging,
 * and any failure in the response handler is printed, not rethrown.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.qos.IQosReceiveResponse;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import org.apache.log4j.Logger;

public class PublishAckProcesser implements IMqttProcesser
{
	protected final Logger logger = Logger.getLogger(PublishAckProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg)
	{
		Channel channel = ctx.channel();
		logger.info("receive PubAck..........");
		String clientId = NettyAttrUtil.takeClientId(channel);
		if (logger.isDebugEnabled())
		{
			logger.debug("clientId[" + clientId + "]," + "Channel[" + channel + "]接收到publishAck~");
		}

		MqttPubAckMessage pubAckMessage = (MqttPubAckMessage) msg;
		logger.info("puback head:" + pubAckMessage.fixedHeader().toString() + "," + pubAckMessage.variableHeader().toString());
		IQosReceiveResponse qosResponse = QosManager.getQosReceiveResponse();
		try
		{
			// Exceptions from the QoS handler are printed and dropped, so a failing PUBACK never
			// reaches the caller.
			qosResponse.doResponse(channel, pubAckMessage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A null result means this processer sends no message back for a PUBACK.
		return null;
	}
}
