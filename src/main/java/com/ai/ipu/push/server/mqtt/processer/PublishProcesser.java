/*
 * Handles an incoming PUBLISH according to its QoS level and returns the PUBACK or PUBREC to send,
 * if any. Every level follows the same path: count and maybe log the message, then route it to a
 * topic handler. The topic handler's class is looked up from the topic's prefix in
 * TopicActionConfig, and a default handler is used when no class is set. A reply is built only
 * afterwards, and only for QoS 1 and 2 on topics configured as flush. This means the handler
 * always runs before the acknowledgement is returned.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

/**
 * Dispatches an incoming PUBLISH by its QoS level and returns the PUBACK or PUBREC to send, if any.
 */
public class PublishProcesser implements IMqttProcesser
{

    private final transient ILogger log = IpuLoggerFactory
            .createLogger(PublishProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg)
    {
        Channel channel = ctx.channel();
        MqttQoS qos = msg.fixedHeader().qosLevel();
        switch (qos)
        {
            case AT_MOST_ONCE:
                this.receivedPublishQos0(channel, msg);
                // QoS 0 expects no reply, so after handling, control leaves the switch and returns
                // null.
                break;
            case AT_LEAST_ONCE:
                // QoS 1 and QoS 2 can yield a reply (PUBACK, PUBREC); QoS 0 falls through to null.
                return this.receivedPublishQos1(channel, msg);
            case EXACTLY_ONCE:
                return this.receivedPublishQos2(channel, msg);
        }
        return null;
    }

    private void receivedPublishQos0(Channel channel, MqttMessage msg)
    {
        // The cast assumes the decoder produced an MqttPublishMessage for every PUBLISH; the same
        // holds in the QoS 1 and 2 paths.
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        this.recordReceiveLog(channel, publishMessage);
        final String topic = publishMessage.variableHeader().topicName();
        this.dealDefineReceive(topic, channel, publishMessage);
    }

    private void recordReceiveLog(Channel channel, MqttPublishMessage publishMessage)
    {
        // The shared receive counter is incremented for every PUBLISH before the check, so the
        // count logged includes this message.
        MqttEntityManager.getMessageCounter().addAndGetReceiveCount();
        // Logs once per 1000 messages (the 1000th, 2000th, ...) unless PushConfig enables logging
        // for every message.
        if (MqttEntityManager.getMessageCounter().getReceiveCount().intValue() % 1000 == 0 || PushConfig.getEnableLog())
        {
            try
            {
                // The payload is copied before it is turned into a string, so logging reads its
                // own buffer and leaves the message's payload unread for the topic handler.
                log.info("###10###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
                        + MqttEntityManager.getMessageCounter().getReceiveCount() + "###"
                        + NettyMqttUtil.transByteBufToString(publishMessage.payload().copy()) + "###"
                        + System.currentTimeMillis());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void dealDefineReceive(String topic, Channel channel, MqttPublishMessage publishMessage)
    {
        try
        {

            String className;
            // Only the text before the first '-' selects the handler, for example "order-17" looks
            // up "order". A topic beginning with '-' has indexOf 0, so it is looked up whole.
            if (null != topic && topic.indexOf("-") > 0)
            {
                className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
            }
            else
            {
                className = TopicActionConfig.getClass(topic);
            }
            // A null or empty class name falls back to the default handler; if no default is set,
            // the message is dropped without a reply.
            if (className == null || "".equals(className))
            {
                ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();// 默认topic
                if (defaultTopicResponse != null)
                {
                    // Each handler receives a copy of the message rather than the instance being
                    // processed here.
                    defaultTopicResponse.doResponse(topic, channel, publishMessage.copy());
                }

            }
            else
            {

                // If no handler is created for the class name, the message is silently skipped.
                ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
                if (topicResponse != null)
                {
                    topicResponse.doResponse(topic, channel, publishMessage.copy());
                }
            }
        }
        catch (Exception e)
        {
            // Lookup and handler exceptions are logged and swallowed, so QoS 1 and 2 still go on
            // to decide whether to acknowledge.
            log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
        }
    }

    private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttMessage msg)
    {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        this.recordReceiveLog(channel, publishMessage);
        final String topic = publishMessage.variableHeader().topicName();
        this.dealDefineReceive(topic, channel, publishMessage);

        try
        {
            // A PUBACK is built only for flush topics; for other topics, null is returned and the
            // client gets no acknowledgement from this processer.
            if (TopicActionConfig.isFlush(topic))
            {
                MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);
                // If the channel has closed, the exception is caught below and null is returned
                // instead of the PUBACK.
                if (!channel.isOpen())
                {
                    String clientId = NettyAttrUtil.takeClientId(channel);
                    throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
                }

                log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());

                return pubAckMessage;
            }
        }
        catch (Exception e)
        {
            log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
        }

        return null;
    }

    private MqttMessage receivedPublishQos2(Channel channel, MqttMessage msg)
    {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        this.recordReceiveLog(channel, publishMessage);
        final String topic = publishMessage.variableHeader().topicName();
        this.dealDefineReceive(topic, channel, publishMessage);

        // As with QoS 1, a PUBREC is returned only for topics configured as flush; the client's
        // PUBREL is then answered by PubRelProcesser.
        if (TopicActionConfig.isFlush(topic))
        {
            // The PUBREC carries the PUBLISH's packet id so the client can match it.
            return NettyMqttUtil.createMqttMessageIdMessage(MqttMessageType.PUBREC, publishMessage.variableHeader().packetId());
        }
        return null;
    }
}
