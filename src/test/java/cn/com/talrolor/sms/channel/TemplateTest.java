/*
 * Runs Main against a gateway inside the test: SMS, MMS and aim channel files on the common
 * template are written before start, sends are pushed onto db 3 lists, reports, replies and
 * notifications are pushed onto db 0 channel lists or queued on the gateway for pull channels, and
 * the records Main writes are read back from db 0. Keys kept per message and per number are
 * checked in db 6 and db 0. p2, and u1 until the file is updated, point at a port with nothing
 * listening.
 */
package cn.com.talrolor.sms.channel;

import static cn.com.talrolor.sms.channel.TestSupport.*;
import static org.junit.Assert.*;

import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnectionAim;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The common template and its parsers, from channel files and events as Main joins them, against a
 * gateway inside the test (mq_type=redis).
 */
public class TemplateTest {
	/**
	 * Package prefix for the parser classes named in the channel JSON.
	 */
	static final String PARSER = "cn.com.talrolor.sms.channel.http.template.common.";
	/**
	 * Shared by every test; its sent queue collects the forms posted to /send.
	 */
	static Gateway gateway;

	/**
	 * The account equals the channel id, so the gateway's per-account report and reply queues are
	 * per channel.
	 */
	static String channel(String id, String receiveType, String url, String extra) {
		return "{\"channelId\":\"" + id + "\",\"template_name\":\"common\",\"receiveType\":\"" + receiveType
				+ "\",\"prefix\":\"1069\",\"account\":\"" + id + "\",\"password\":\"pw\",\"send_url\":\"" + url
				+ "\",\"report_url\":\"" + gateway.url("/report") + "\",\"reply_url\":\"" + gateway.url("/reply")
				+ "\",\"loop_rpt_time\":\"200\",\"report_class\":\"" + PARSER + "ReportLogParser\",\"reply_class\":\""
				+ PARSER + "ReplyLogParser\"" + extra + "}";
	}

	static String aim(String id, String extra) {
		return "{\"channelId\":\"" + id + "\",\"receiveType\":\"push\",\"report_class\":\"" + PARSER
				+ "AimReportLogParser\"" + extra + "}";
	}

	/**
	 * Aim channel a1 with both report and notify parsers, present in every version of the aim
	 * file.
	 */
	static final String AIM = "{\"channelId\":\"a1\",\"receiveType\":\"push\",\"report_class\":\"" + PARSER
			+ "AimReportLogParser\",\"notify_class\":\"" + PARSER + "AimNotifyLogParser\"}";

	/**
	 * p1 alone has an SMS notify parser; k1 files its keys under p1 through channel_key; u1's send
	 * URL is the argument so a later test can point it at the gateway.
	 */
	static String smsChannels(String u1Url) {
		return "[" + channel("p1", "push", gateway.url("/send"), ",\"notify_class\":\"" + PARSER + "SmsNotifyLogParser\"")
				+ "," + channel("p2", "push", "http://127.0.0.1:1/send", "") + ","
				+ channel("q1", "pull", gateway.url("/send"), "") + ","
				+ channel("k1", "push", gateway.url("/send"), ",\"channel_key\":\"p1\"") + ","
				+ channel("u1", "push", u1Url, "") + "]";
	}

	/**
	 * callMdn 106905 is what tests expect back as the reply's call number and, with prefix 1069
	 * off, as the extend field.
	 */
	static String message(String taskId, String mdn, int size) {
		return "{\"spId\":\"10\",\"mdn\":\"" + mdn + "\",\"content\":\"hello\",\"taskId\":\"" + taskId
				+ "\",\"callMdn\":\"106905\",\"size\":\"" + size + "\"}";
	}

	/**
	 * Takes one record holding marker off the list and parses it as JSON.
	 */
	static JSONObject json(String list, String marker) throws Exception {
		return JSONObject.parseObject(records(list, marker, 1).get(0));
	}

	@BeforeClass
	public static void start() throws Exception {
		gateway = new Gateway();
		write("http_channel_template/http_channel_info", smsChannels("http://127.0.0.1:1/send"));
		write("mms_http_channel_template/http_channel_info", "[" + channel("m1", "push", gateway.url("/send"),
				",\"notify_class\":\"" + PARSER + "MmsNotifyLogParser\",\"sign_class\":\"" + PARSER + "SignLogParser\"") + "]");
		// agone has a notify parser and a3 has none; the aim file tests below rely on both.
		write("aim_http_channel_template/http_channel_info", "[" + AIM + "," + aim("agone", ",\"notify_class\":\"" + PARSER
				+ "AimNotifyLogParser\"") + "," + aim("a3", "") + "]");
		startMain();
	}

	@Test
	public void pushChannelSubmitsEachMdnAndPartAndMatchesItsReports() throws Exception {
		// Forms left by other tests' sends are dropped first.
		gateway.sent.clear();
		push(3, "pm_p1", message("t1", "13800000001,13800000002", 2));
		// Both mdns go in one form, awaited for up to 15 seconds.
		Map<String, String> form = gateway.sent.poll(15, TimeUnit.SECONDS);
		assertEquals("p1", form.get("account"));
		assertEquals("pw", form.get("password"));
		assertEquals("13800000001,13800000002", form.get("mdn"));
		// extend is callMdn 106905 with the channel prefix 1069 taken off.
		assertEquals("05", form.get("extend"));
		// Two mdns of two parts give four submit records.
		List<String> submits = records("sms_submit", "TASKID=t1\t", 4);
		// MESSAGEID reads smsId_mdn_part, so smsId is the text before its first underscore.
		String smsId = submits.get(0).replaceAll(".*MESSAGEID=([^_]*)_.*", "$1");
		for (String mdn : new String[] { "13800000001", "13800000002" }) {
			for (int i = 0; i < 2; i++) {
				String msgId = "MESSAGEID=" + smsId + "_" + mdn + "_" + i + "\t";
				assertTrue(submits.stream().anyMatch(s -> s.contains(msgId) && s.contains("RESULT=0\t")));
			}
		}
		try (Jedis jedis = redis(6)) {
			// One arv key per mdn and part is kept in db 6 until a report matches it.
			assertEquals(4, jedis.keys("arv_p1_" + smsId + "_*").size());
		}
		push(0, "channel_report_p1", "{\"smsId\":\"" + smsId + "\",\"mdn\":\"13800000001\",\"stat\":\"DELIVRD\"}");
		// One report for the first mdn matches both of its parts, so two report records come out
		// and two keys remain.
		for (String report : records("sms_report", "TASKID=t1\t", 2)) {
			assertTrue(report, report.contains("MDN=13800000001\t") && report.contains("RESULT=0\tDESC=DELIVRD\t"));
		}
		try (Jedis jedis = redis(6)) {
			assertEquals(2, jedis.keys("arv_p1_" + smsId + "_*").size());
		}
	}

	@Test
	public void unmatchedReportIsRetriedThenPublishedOnce() throws Exception {
		// No send has this smsId, and the mdn has a leading 86 the record is expected to drop.
		String report = "{\"smsId\":\"none\",\"mdn\":\"8613900000000\",\"stat\":\"UNDELIV\"}";
		push(0, "channel_report_p1", report);
		push(0, "channel_report_p1", report);
		// The same report pushed twice is expected to give one record only.
		String record = records("sms_report", "MESSAGEID=none_8613900000000_\t", 1).get(0);
		assertTrue(record, record.contains("CHANNELID=p1\tCALLMDN=\tMDN=13900000000\tRESULT=1\tDESC=UNDELIV\t"));
		Thread.sleep(2000);
		try (Jedis jedis = redis(0)) {
			// Two seconds later there is no second record and nothing left on the retry list
			// re_sms_report_p1.
			assertTrue(jedis.lrange("sms_report", 0, -1).stream().noneMatch(r -> r.contains("MESSAGEID=none_")));
			assertEquals(0, (long) jedis.llen("re_sms_report_p1"));
		}
	}

	@Test
	public void reportThatArrivesBeforeItsSendRecordWaitsForIt() throws Exception {
		push(3, "pm_p1", message("t8", "13800000010", 1));
		String smsId = records("sms_submit", "TASKID=t8\t", 1).get(0).replaceAll(".*MESSAGEID=([^_]*)_.*", "$1");
		// Moving the arv key aside makes the report unmatched until it is put back.
		String key = "arv_p1_" + smsId + "_13800000010_0";
		try (Jedis jedis = redis(6)) {
			jedis.rename(key, "held");
			push(0, "process_sms_report_p1", "{\"destMdn\":\"13800000010\",\"messageId\":\"" + smsId
					+ "_13800000010_0\",\"stat\":\"DELIVRD\"}");
			// tried once and queued again: the record comes back before the next try
			await(() -> {
				try (Jedis db0 = redis(0)) {
					// A reNum of 1 to 3 on the retry list shows the report was tried, failed to
					// match and was queued again.
					return db0.lrange("re_sms_report_p1", 0, -1).stream().anyMatch(r -> r.matches(".*\"reNum\":[1-3].*"));
				}
			}, 5000);
			jedis.rename("held", key);
		}
		// Once the key is restored, a later retry matches and the report succeeds.
		assertTrue(records("sms_report", "TASKID=t8\t", 1).get(0).contains("RESULT=0\tDESC=DELIVRD\t"));
	}

	@Test
	public void gatewayDownFailsTheSubmitWithNinetyNineAndReportsIt() throws Exception {
		// p2's URL has nothing listening, so the submit is expected to fail with 99 and TIMEOUT
		// and the report to carry submitFail:99.
		push(3, "pm_p2", message("t2", "13800000003", 1));
		String submit = records("sms_submit", "TASKID=t2\t", 1).get(0);
		assertTrue(submit, submit.contains("RESULT=99\tDESC=TIMEOUT\t"));
		String report = records("sms_report", "TASKID=t2\t", 1).get(0);
		assertTrue(report, report.contains("RESULT=1\tDESC=submitFail:99\t"));
	}

	@Test
	public void pullChannelFetchesItsReportsAndReplies() throws Exception {
		push(3, "pm_q1", message("t3", "13800000004", 1));
		String submit = records("sms_submit", "TASKID=t3\t", 1).get(0);
		assertTrue(submit, submit.contains("RESULT=0\t"));
		String smsId = submit.replaceAll(".*MESSAGEID=([^_]*)_.*", "$1");
		// Queued for account q1 and handed out when the pull channel polls report_url.
		gateway.report("q1", "{\"smsId\":\"" + smsId + "\",\"mdn\":\"13800000004\",\"stat\":\"DELIVRD\"}");
		assertTrue(records("sms_report", "TASKID=t3\t", 1).get(0).contains("RESULT=0\tDESC=DELIVRD\t"));
		// The reply gives no callMdn; the record is expected to take 106905 from the earlier
		// submit.
		gateway.reply("q1", "{\"mdn\":\"13800000004\",\"content\":\"TD\",\"replyTime\":\"20261217100000\"}");
		JSONObject reply = json("sms_reply", "\"message\":\"TD\"");
		assertEquals("q1", reply.getString("channelId"));
		assertEquals("106905", reply.getString("callMdn"));
	}

	@Test
	public void pushedReplyTakesTheCallNumberCachedAtSubmit() throws Exception {
		// The submit has to come first so the call number for this mdn is cached.
		push(3, "pm_p1", message("t4", "13800000005", 1));
		records("sms_submit", "TASKID=t4\t", 1);
		// The reply's own callMdn and dashed replyTime are expected to be replaced by the cached
		// 106905 and a digits-only time.
		push(0, "channel_reply_p1", "{\"mdn\":\"13800000005\",\"content\":\"hi\",\"callMdn\":\"1069\",\"replyTime\":\"2026-12-17 10:00:00\"}");
		JSONObject reply = json("sms_reply", "\"message\":\"hi\"");
		assertEquals("106905", reply.getString("callMdn"));
		assertEquals("20261217100000", reply.getString("replyTime"));
		assertEquals("p1", reply.getString("channelId"));
	}

	@Test
	public void channelKeyNamesTheKeysAndRoutesOneReplyBack() throws Exception {
		push(3, "pm_k1", message("t5", "13800000006", 1));
		String submit = records("sms_submit", "TASKID=t5\t", 1).get(0);
		assertTrue(submit, submit.contains("CHANNELID=k1\t"));
		// Here the whole MESSAGEID, up to its tab, names the arv key.
		String msgId = submit.replaceAll(".*MESSAGEID=([^\t]*)\t.*", "$1");
		try (Jedis jedis = redis(6)) {
			assertTrue(jedis.exists("arv_p1_" + msgId));
		}
		try (Jedis jedis = redis(0)) {
			// k1's sends keep their per-number keys under p1, its channel_key.
			assertEquals("k1", jedis.get("ck_r_p1_13800000006"));
			assertEquals("106905", jedis.get("call_p1_13800000006"));
		}
		// A reply on p1's list goes to k1 once, through ck_r_p1_; the next reply for the number
		// falls back to p1.
		push(0, "channel_reply_p1", "{\"mdn\":\"13800000006\",\"content\":\"first\"}");
		assertEquals("k1", json("sms_reply", "\"message\":\"first\"").getString("channelId"));
		push(0, "channel_reply_p1", "{\"mdn\":\"13800000006\",\"content\":\"second\"}");
		assertEquals("p1", json("sms_reply", "\"message\":\"second\"").getString("channelId"));
	}

	@Test
	public void notificationsSignaturesAndAimReportsReachTheirLists() throws Exception {
		// Each notify, sign and aim report list is consumed by the parser named for its channel
		// and written to a list of its own.
		push(0, "channel_notify_p1", "{\"result\":\"0\",\"desc\":\"ok\",\"tid\":\"T1\",\"notifyTime\":\"20261217100000\"}");
		push(0, "mms_channel_notify_m1", "{\"result\":\"1\",\"desc\":\"no\",\"tid\":\"T2\",\"local_template\":\"L2\"}");
		push(0, "aim_channel_notify_a1", "{\"result\":\"0\",\"desc\":\"ok\",\"tid\":\"T3\"}");
		push(0, "mms_channel_sign_m1", "{\"type\":\"signCrate\",\"result\":\"0\",\"tid\":\"T4\",\"local_signid\":\"S4\"}");
		push(0, "aim_channel_report_a1", "{\"taskId\":\"T5\",\"mdn\":\"13800000007\",\"result\":0}");
		// These notify records spell channelid in lower case, unlike the aim report's channelId.
		assertEquals("p1", json("audit_notify", "\"tid\":\"T1\"").getString("channelid"));
		assertEquals("L2", json("mms_audit_notify", "\"tid\":\"T2\"").getString("local_template"));
		assertEquals("a1", json("aim_audit_notify", "\"tid\":\"T3\"").getString("channelid"));
		JSONObject sign = json("mms_template_audit_sign", "\"tid\":\"T4\"");
		assertEquals("signCrate", sign.getString("type"));
		assertEquals("S4", sign.getString("local_signid"));
		assertEquals("a1", json("yuexin_report", "\"taskId\":\"T5\"").getString("channelId"));
	}

	@Test
	public void mmsChannelSendsThroughTheTemplate() throws Exception {
		// m1 is an MMS push channel posting to the same gateway /send.
		push(3, "mmspm_m1", message("t6", "13800000008", 1));
		String submit = records("sms_submit", "TASKID=t6\t", 1).get(0);
		assertTrue(submit, submit.contains("RESULT=0\t") && submit.contains("CHANNELID=m1\t"));
	}

	@Test
	public void fileUpdateGivesAKnownChannelItsNewSettings() throws Exception {
		// Same channels, but u1 now points at the gateway; waking InitAndUpdateConnection runs its
		// pass at once.
		write("http_channel_template/http_channel_info", smsChannels(gateway.url("/send")));
		wake(InitAndUpdateConnection.class);
		Thread.sleep(1000);
		push(3, "pm_u1", message("t7", "13800000009", 1));
		assertTrue(records("sms_submit", "TASKID=t7\t", 1).get(0).contains("RESULT=0\t"));
	}

	@Test
	public void aimChannelFirstAddedByAnUpdateEventGetsItsNotifications() throws Exception {
		// a2 is in no file; an update event for it is expected to add it and start its notify
		// consumer.
		push(0, "add_aim_http_channel", "{\"type\":\"update\",\"channelId\":\"a2\",\"notify_class\":\"" + PARSER
				+ "AimNotifyLogParser\"}");
		await(() -> llen(0, "add_aim_http_channel") == 0, 5000);
		// A drained event list still needs a moment for the new consumer to start.
		Thread.sleep(500);
		push(0, "aim_channel_notify_a2", "{\"result\":\"0\",\"desc\":\"ok\",\"tid\":\"T6\"}");
		assertEquals("a2", json("aim_audit_notify", "\"tid\":\"T6\"").getString("channelid"));
	}

	@Test
	public void aimFileThatCannotBeReadKeepsTheChannelsAndAPushChannelWithoutNotifyIsUpdated() throws Exception {
		// Cut-off JSON cannot be read, so agone and its notify consumer stay.
		write("aim_http_channel_template/http_channel_info", "[" + AIM + ",");
		wake(InitAndUpdateConnectionAim.class);
		Thread.sleep(1500);
		push(0, "aim_channel_notify_agone", "{\"result\":\"0\",\"desc\":\"ok\",\"tid\":\"T7\"}");
		assertEquals("agone", json("aim_audit_notify", "\"tid\":\"T7\"").getString("channelid"));
		// agone is left out and a3, a push channel without a notify parser, is kept; agone's list
		// should no longer be read.
		write("aim_http_channel_template/http_channel_info", "[" + aim("a3", "") + "," + AIM + "]");
		wake(InitAndUpdateConnectionAim.class);
		Thread.sleep(1500);
		push(0, "aim_channel_notify_agone", "{\"result\":\"0\",\"desc\":\"ok\",\"tid\":\"T8\"}");
		Thread.sleep(2000);
		assertEquals(1, llen(0, "aim_channel_notify_agone"));
	}
}
