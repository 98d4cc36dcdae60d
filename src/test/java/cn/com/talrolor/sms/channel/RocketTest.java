/*
 * Starts a RocketMQ name server and broker inside the test JVM, points the program at them through
 * the mq_type and name_server system properties, and starts Main. Tests produce to channel topics
 * or push to Redis, and a pull consumer scans topics from offset zero for the records Main
 * published. Since startMain runs once per JVM, these properties only reach Main if this class
 * starts it first.
 */
package cn.com.talrolor.sms.channel;

import static cn.com.talrolor.sms.channel.TestSupport.*;
import static org.junit.Assert.*;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * mq_type=rocket from Main against a RocketMQ 3.2.6 name server and broker started in this JVM.
 */
public class RocketTest {
	static final String PARSER = "cn.com.talrolor.sms.channel.http.template.common.";
	/**
	 * Used only to scan topics; every scan reads from offset 0.
	 */
	static DefaultMQPullConsumer reader;
	static DefaultMQProducer producer;

	/**
	 * Binds port 0 so the OS picks a free port, then closes it at once; the port could be taken
	 * again before it is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A name server and a broker on loopback, the topics made up front; returns the name server. */
	static String startRocketMQ(String... topics) throws Exception {
		// the broker tells the name server its version, as its own start-up would set it
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		// A fresh temporary store each run, so no messages survive from earlier runs.
		File store = Files.createTempDirectory("rocketmq").toFile();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(freePort());
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();
		String nameServer = "127.0.0.1:" + namesrvNetty.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setNamesrvAddr(nameServer);
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerName("test-broker");
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(freePort());
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(store.getPath());
		storeConfig.setStorePathCommitLog(store + "/commitlog");
		// Small commit log, consume queue and index sizes keep the store light for a test broker.
		storeConfig.setMapedFileSizeCommitLog(4 * 1024 * 1024);
		storeConfig.setMapedFileSizeConsumeQueue(20 * 10000);
		storeConfig.setMaxHashSlotNum(1000);
		storeConfig.setMaxIndexNum(4000);
		// The HA listener needs a port as well; a free one keeps it off any default that may be
		// taken.
		storeConfig.setHaListenPort(freePort());
		BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
		assertTrue(broker.initialize());
		for (String topic : topics) {
			// Each topic gets four read and four write queues before start, so sends and the
			// reader find it from the first scan.
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
		}
		broker.start();
		return nameServer;
	}

	/** Whether a record holding marker stands on the topic. */
	static boolean onTopic(String topic, String marker) {
		try {
			for (MessageQueue mq : reader.fetchSubscribeMessageQueues(topic)) {
				// Reads at most 64 messages from offset 0 per queue; a marker beyond the first 64
				// on a queue is not found.
				PullResult result = reader.pull(mq, "*", 0, 64);
				if (result.getPullStatus() == PullStatus.FOUND) {
					for (MessageExt msg : result.getMsgFoundList()) {
						if (new String(msg.getBody()).contains(marker)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors, such as a route not yet known right after start, count as not found so await
			// keeps polling.
			return false;
		}
		return false;
	}

	static void produce(String topic, String body) throws Exception {
		producer.send(new Message(topic, "test", body.getBytes()));
	}

	/**
	 * Push channel on the common template with report and reply parsers, so Main is expected to
	 * consume its channel_report_ and channel_reply_ topics.
	 */
	static String channel(String id) {
		return "{\"channelId\":\"" + id + "\",\"template_name\":\"common\",\"receiveType\":\"push\",\"prefix\":\"1069\""
				+ ",\"report_class\":\"" + PARSER + "ReportLogParser\",\"reply_class\":\"" + PARSER + "ReplyLogParser\"}";
	}

	@BeforeClass
	public static void start() throws Exception {
		// The channel topics are named for r1 and r2, the two push channels below.
		String nameServer = startRocketMQ("sms_submit", "sms_report", "sms_reply", "channel_report_r1",
				"channel_reply_r1", "channel_report_r2", "channel_reply_r2");
		// Set before startMain, so Main reads them when it starts.
		System.setProperty("mq_type", "rocket");
		System.setProperty("name_server", nameServer);
		reader = new DefaultMQPullConsumer("test_reader");
		reader.setNamesrvAddr(nameServer);
		reader.start();
		producer = new DefaultMQProducer("test_producer");
		producer.setNamesrvAddr(nameServer);
		producer.start();
		// d1 uses the defaultfail template, so its sends produce submit and report records without
		// any gateway.
		write("http_channel_template/http_channel_info", "[" + channel("r1") + "," + channel("r2")
				+ ",{\"channelId\":\"d1\",\"template_name\":\"defaultfail\"}]");
		startMain();
	}

	@Test
	public void sendRecordsArriveOnRocketTopics() throws Exception {
		// The request still goes onto db 3 in Redis; its records have to appear on both topics
		// within 20 seconds.
		push(3, "pm_d1", "{\"spId\":\"10\",\"mdn\":\"13800000001\",\"content\":\"x\",\"taskId\":\"rt1\",\"size\":\"1\"}");
		await(() -> onTopic("sms_submit", "TASKID=rt1\t") && onTopic("sms_report", "TASKID=rt1\t"), 20000);
	}

	@Test
	public void reportAndReplyProducedForAPushChannelAreConsumedByItsParsers() throws Exception {
		produce("channel_reply_r1", "{\"mdn\":\"13800000002\",\"content\":\"rocket reply\"}");
		produce("channel_report_r1", "{\"smsId\":\"rs1\",\"mdn\":\"13800000002\",\"stat\":\"DELIVRD\"}");
		// The reply parser is expected to put the content in a message field, and the report's
		// MESSAGEID to begin with the smsId and an underscore.
		await(() -> onTopic("sms_reply", "\"message\":\"rocket reply\"") && onTopic("sms_report", "MESSAGEID=rs1_"), 30000);
	}

	@Test
	public void delEventShutsTheChannelsConsumersDown() throws Exception {
		produce("channel_reply_r2", "{\"mdn\":\"13800000003\",\"content\":\"before del\"}");
		// The first reply shows r2's reply consumer is running before the del.
		await(() -> onTopic("sms_reply", "\"message\":\"before del\""), 30000);
		push(0, "add_http_channel", "{\"type\":\"del\",\"channelId\":\"r2\"}");
		await(() -> llen(0, "add_http_channel") == 0, 5000);
		Thread.sleep(1000);
		produce("channel_reply_r2", "{\"mdn\":\"13800000003\",\"content\":\"after del\"}");
		// After the del nothing should consume the topic, so five seconds later the reply is still
		// absent.
		Thread.sleep(5000);
		assertFalse(onTopic("sms_reply", "\"message\":\"after del\""));
	}
}
