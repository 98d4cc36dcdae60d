/*
 * Wraps one shared RocketMQ producer, started once through getInstance. All shorter send overloads
 * funnel into the four-argument send: the one-argument form uses the configured topic and an empty
 * tag. The message body is the string's UTF-8 bytes. A non-null key routes through the shared
 * selector, so messages with equal keys land on the same queue.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends to RocketMQ at name_server. Without a topic the "topic" setting is used; a sharding key
 * picks the queue by its hash. true once the broker took the message, false where sending threw.
 */
public class SendToRocketMQHandler implements SendToMQInterface {

	private static Logger logger = LoggerFactory.getLogger(SendToRocketMQHandler.class);

	/**
	 * Created lazily by getInstance and then reused by every caller.
	 */
	private static SendToRocketMQHandler instance = null;

	private DefaultMQProducer producer;

	/**
	 * Stateless, so a single static selector serves all keyed sends.
	 */
	private static MessageQueueSelector selector = new MessageQueueSelector() {
		@Override
		public MessageQueue select(List<MessageQueue> mqs, Message msg, Object key) {
			// Masking with Integer.MAX_VALUE clears the sign bit so a negative hashCode still
			// gives a valid index: hash -7 masks to 2147483641, and with 4 queues 2147483641 % 4 =
			// 1.
			return mqs.get((key.hashCode() & Integer.MAX_VALUE) % mqs.size());
		}
	};

	/**
	 * Synchronized so concurrent first calls build one producer; if the constructor throws,
	 * instance stays null and a later call tries again.
	 */
	public static synchronized SendToRocketMQHandler getInstance() throws Exception {
		if (instance == null) {
			instance = new SendToRocketMQHandler();
		}
		return instance;
	}

	/**
	 * Group, name server and instance name are set before start(), so the started producer
	 * connects with them.
	 */
	private SendToRocketMQHandler() throws Exception {
		producer = new DefaultMQProducer("HttpChannelProducerGroupName");
		producer.setNamesrvAddr(SystemMessage.getString("name_server"));
		producer.setInstanceName("producer_Instance_HttpChannel");
		producer.start();
		logger.info("SenderToRocketMQ start succ");
	}

	@Override
	public boolean send(String msg) {
		return send(msg, SystemMessage.getString("topic"), "", null);
	}

	@Override
	public boolean send(String msg, String tag) {
		return send(msg, SystemMessage.getString("topic"), tag, null);
	}

	@Override
	public boolean send(String msg, String topic, String tag) {
		return send(msg, topic, tag, null);
	}

	@Override
	public boolean send(String msg, String topic, String tag, String key) {
		try {
			Message message = new Message(topic, tag, msg.getBytes(StandardCharsets.UTF_8));
			// Without a key the producer chooses the queue itself.
			SendResult result = key == null ? producer.send(message) : producer.send(message, selector, key);
			logger.info("topic:" + topic + ",result:" + result + "," + msg);
			// The SendResult is only logged and its status is not checked, so any send that
			// returns without throwing counts as true.
			return true;
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
		return false;
	}
}
