/*
 * Pushes a del event for an unknown channel onto each of Main's three channel event lists in db 0
 * and passes once consumers have drained all three within five seconds.
 */
package cn.com.talrolor.sms.channel;

import static cn.com.talrolor.sms.channel.TestSupport.*;

import org.junit.Test;

public class MainTest {

	@Test
	public void mainStartsItsChannelEventConsumers() throws Exception {
		startMain();
		for (String list : new String[] { "add_http_channel", "add_mms_http_channel", "add_aim_http_channel" }) {
			push(0, list, "{\"type\":\"del\",\"channelId\":\"none\"}");
		}
		await(() -> llen(0, "add_http_channel") + llen(0, "add_mms_http_channel") + llen(0, "add_aim_http_channel") == 0,
				5000);
	}
}
