package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertFalse;

import cn.com.talrolor.sms.channel.mq.MQFactory;

import org.junit.Test;

public class RocketDownTest {

	@Test
	public void sendWithNoReachableNameServerReturnsFalse() throws Exception {
		System.setProperty("mq_type", "rocket");
		System.setProperty("name_server", "127.0.0.1:" + RocketTest.freePort());
		assertFalse(MQFactory.getInstance().send("TASKID=down", "sms_submit", "submit"));
	}
}
