package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.queue.WaitToSendQueMms;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class RedisDownTest {

	@Test
	public void workersWaitAfterAFailedPassWithNoRedisAndNoPullService() throws Exception {
		System.setProperty("redis_port", "" + RocketTest.freePort());
		ListAppender<ILoggingEvent> errors = new ListAppender<ILoggingEvent>();
		errors.start();
		((Logger) LoggerFactory.getLogger(WaitToSendQue.class)).addAppender(errors);
		((Logger) LoggerFactory.getLogger(WaitToSendQueMms.class)).addAppender(errors);
		// a pull channel on the no-route template, which has no report or reply service
		JSONObject param = JSONObject.parseObject("{\"channelId\":\"down\",\"template_name\":\"defaultfail\",\"receiveType\":\"pull\"}");
		WaitToSendQue sms = new WaitToSendQue(param);
		WaitToSendQueMms mms = new WaitToSendQueMms(param);
		Thread.sleep(2000);
		sms.close();
		mms.close();
		// 3 send and 2 pull workers each: a few failed passes, not a loop that never pauses
		assertTrue("failed passes: " + errors.list.size(), errors.list.size() < 60);
	}
}
