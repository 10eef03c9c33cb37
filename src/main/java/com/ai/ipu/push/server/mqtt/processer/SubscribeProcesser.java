/*
 * Handles a SUBSCRIBE by registering every requested topic filter against the client's channel,
 * along with its QoS, in MqttEntityManager. It then answers with a SUBACK whose granted levels
 * mirror the requested ones. When the shared topic map's size is a multiple of 1000, it also
 * writes a count line to the log.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class SubscribeProcesser implements IMqttProcesser
{

    private final static transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message)
    {
        Channel channel = ctx.channel();
        MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
        List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();
        // The list is sized to the number of filters because it receives exactly one granted level
        // per filter.
        List<Integer> grantedQoSLevels = new ArrayList<Integer>(topicFilters.size());
        if (topicFilters != null)
        {
            for (MqttTopicSubscription topicSubscription : topicFilters)
            {
                // The requested QoS is granted as is, and the levels keep the request's order,
                // which is how the SUBACK matches them to filters.
                grantedQoSLevels.add(topicSubscription.qualityOfService().value());
                // 注册
                final String topic = topicSubscription.topicName();
                // Registration is keyed by channel and topic name, so the subscription stays tied
                // to this connection.
                MqttEntityManager.registerTopic(channel, topic, topicSubscription.qualityOfService());
            }
        }
        MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
        ConcurrentMap<String, TopicEntity> topicMap = MqttEntityManager.getTopicEntitys();
        // Because the check uses size modulo 1000, it also fires when the map is empty (size 0).
        if (null != topicMap && topicMap.size() % 1000 == 0)
        {
            log.info("###12###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###" + topicMap.size() + "###" + System.currentTimeMillis());
        }
        // The SUBACK is built from the SUBSCRIBE so that it can carry the request's message id.
        MqttSubAckMessage subAckMessage = NettyMqttUtil.createMqttSubAckMessage(msg, payload);
        return subAckMessage;
    }
}
