/*
 * Writes channel, keyword, limit and sp files, starts Main, and wakes the file handlers so their
 * maps are loaded before any test runs. Each test then pushes send requests onto db 3 lists named
 * for a channel and reads the submit and report records back from db 0. Every channel uses the
 * defaultfail template, so a send that passes the filters still fails with NOROUTE, while a filter
 * or limit refusal shows its own code in DESC.
 */
package cn.com.talrolor.sms.channel;

import static cn.com.talrolor.sms.channel.TestSupport.*;
import static org.junit.Assert.*;

import cn.com.talrolor.sms.channel.http.SpInfoHandler;
import cn.com.talrolor.sms.channel.main.ChannelMdnLimitHandler;
import cn.com.talrolor.sms.channel.main.ChannelWordLimitHandler;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnectionMms;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Channels from files and events, sent through the no-route template, with the keyword filter and
 * the limits, as Main joins them (mq_type=redis).
 */
public class ChannelTest {
	/**
	 * Report parser class given to the MMS push channels here.
	 */
	static final String REPORT = "cn.com.talrolor.sms.channel.http.template.common.ReportLogParser";

	static String channel(String id) {
		return "{\"channelId\":\"" + id + "\",\"template_name\":\"defaultfail\",\"prefix\":\"1069\"}";
	}

	/**
	 * Inserts receiveType and any extra fields before the closing brace; channel() yields exactly
	 * one brace to replace.
	 */
	static String pushChannel(String id, String extra) {
		return channel(id).replace("}", ",\"receiveType\":\"push\"" + extra + "}");
	}

	static String pullChannel(String id) {
		return channel(id).replace("}", ",\"receiveType\":\"pull\"}");
	}

	/**
	 * size is the part count; with a comma list of mdns the tests expect one record per mdn per
	 * part.
	 */
	static String message(String taskId, String spId, String mdn, String content, int size) {
		return "{\"spId\":\"" + spId + "\",\"mdn\":\"" + mdn + "\",\"content\":\"" + content + "\",\"taskId\":\""
				+ taskId + "\",\"callMdn\":\"106901\",\"size\":\"" + size + "\"}";
	}

	/**
	 * Takes n records of the task from each of sms_submit and sms_report and requires every one to
	 * have failed with RESULT=1 and the given DESC.
	 */
	static void assertRecords(String taskId, int n, String desc) throws Exception {
		for (String list : new String[] { "sms_submit", "sms_report" }) {
			for (String record : records(list, "TASKID=" + taskId + "\t", n)) {
				assertTrue(record, record.contains("RESULT=1\t") && record.contains("DESC=" + desc + "\t"));
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		write("http_channel_template/http_channel_info", "[" + channel("c1") + "," + channel("gone") + ","
				+ channel("cw") + "," + channel("cl") + "," + channel("ct") + "]");
		write("mms_http_channel_template/http_channel_info", "[" + channel("m1") + "," + channel("mgone") + ","
				+ pushChannel("mp", ",\"report_class\":\"" + REPORT + "\"") + "]");
		write("channel_word/word", "cw,bad\ncw,foo%;%bar\n");
		// cl allows one send per number; ct carries a time window that the tests below expect to
		// refuse a send at whatever time they run.
		write("channel_mdn_limit/limit", "cl,1\nct,,,,,23:59:59,00:00:00\n");
		// a blank line first: the lines after it still count
		write("sp/sp_file", "\nspId=20\tis_open_channel_limit=0\n");
		startMain();
		wake(ChannelWordLimitHandler.class);
		wake(ChannelMdnLimitHandler.class);
		wake(SpInfoHandler.class);
		// One word channel (cw), two limit channels and one sp, the blank line of the sp file not
		// counted.
		await(() -> ChannelWordLimitHandler.getInstance().getChannelWordMap().size() == 1
				&& ChannelMdnLimitHandler.getInstance().getChannelLimitMap().size() == 2
				&& SpInfoHandler.getInstance().getSpIdMap().size() == 1, 5000);
	}

	@Test
	public void fileChannelSendsEveryMdnAndPartThroughTheNoRouteTemplate() throws Exception {
		// Two mdns of two parts each give four records on each list.
		push(3, "pm_c1", message("t1", "10", "13800000001,13800000002", "hello", 2));
		assertRecords("t1", 4, "NOROUTE");
		push(3, "mmspm_m1", message("t2", "10", "13800000003", "mms", 1));
		assertRecords("t2", 1, "NOROUTE");
	}

	@Test
	public void channelLeftOutOfTheFileIsRemovedOnTheNextPass() throws Exception {
		// a file that can't be read keeps every channel
		write("http_channel_template/http_channel_info", "[" + channel("c1") + ",");
		wake(InitAndUpdateConnection.class);
		Thread.sleep(1500);
		// The unreadable file left gone in place, so its send still reaches the template.
		push(3, "pm_gone", message("t15", "10", "13800000004", "x", 1));
		assertRecords("t15", 1, "NOROUTE");
		// c1 turned push has no report consumer to update, cw turned pull no report worker, and the
		// pass still goes on
		write("http_channel_template/http_channel_info", "[" + pushChannel("c1", "") + "," + pullChannel("cw") + ","
				+ channel("cl") + "," + channel("ct") + "]");
		wake(InitAndUpdateConnection.class);
		Thread.sleep(1500);
		// gone is no longer in the file, so nothing takes this request off its list after the
		// pass.
		push(3, "pm_gone", message("t3", "10", "13800000004", "x", 1));
		Thread.sleep(2000);
		assertEquals(1, llen(3, "pm_gone"));
		push(3, "pm_c1", message("t4", "10", "13800000004", "x", 1));
		assertRecords("t4", 1, "NOROUTE");
	}

	@Test
	public void mmsPushChannelWithoutReplyClassIsAddedUpdatedAndTheFileStillRules() throws Exception {
		// An unreadable MMS file is expected to leave mgone working too.
		write("mms_http_channel_template/http_channel_info", "[" + channel("m1") + ",");
		wake(InitAndUpdateConnectionMms.class);
		Thread.sleep(1500);
		push(3, "mmspm_mgone", message("t16", "10", "13800000009", "x", 1));
		assertRecords("t16", 1, "NOROUTE");
		String noReply = ",\"report_class\":\"" + REPORT + "\"";
		write("mms_http_channel_template/http_channel_info", "[" + pushChannel("mp", noReply) + "," + pushChannel("mq", noReply)
				+ "," + pullChannel("m1") + "]");
		wake(InitAndUpdateConnectionMms.class);
		Thread.sleep(1500);
		push(3, "mmspm_mq", message("t17", "10", "13800000009", "x", 1));
		assertRecords("t17", 1, "NOROUTE");
		// The report list drains only if a report consumer was started for mq.
		push(0, "mms_channel_report_mq", "{\"smsId\":\"none\",\"mdn\":\"13800000009\",\"stat\":\"DELIVRD\"}");
		await(() -> llen(0, "mms_channel_report_mq") == 0, 5000);
		push(3, "mmspm_mgone", message("t18", "10", "13800000009", "x", 1));
		Thread.sleep(2000);
		// mgone was left out of the file, so its request stays unread.
		assertEquals(1, llen(3, "mmspm_mgone"));
	}

	@Test
	public void addUpdateAndDelEventsChangeTheChannelsAtOnce() throws Exception {
		// substring(1) drops the opening brace so the type field leads the channel JSON; an update
		// event for the unknown e2 is expected to add it.
		push(0, "add_http_channel", "{\"type\":\"add\"," + channel("e1").substring(1));
		push(0, "add_mms_http_channel", "{\"type\":\"update\"," + channel("e2").substring(1));
		push(3, "pm_e1", message("t5", "10", "13800000005", "x", 1));
		push(3, "mmspm_e2", message("t6", "10", "13800000005", "x", 1));
		assertRecords("t5", 1, "NOROUTE");
		assertRecords("t6", 1, "NOROUTE");
		push(0, "add_http_channel", "{\"type\":\"del\",\"channelId\":\"e1\"}");
		push(0, "add_mms_http_channel", "{\"type\":\"del\",\"channelId\":\"e2\"}");
		// Both del events have to be consumed, plus a pause, before the requests below are pushed.
		await(() -> llen(0, "add_http_channel") + llen(0, "add_mms_http_channel") == 0, 5000);
		Thread.sleep(1500);
		push(3, "pm_e1", message("t7", "10", "13800000005", "x", 1));
		push(3, "mmspm_e2", message("t7", "10", "13800000005", "x", 1));
		Thread.sleep(2000);
		assertEquals(1, llen(3, "pm_e1"));
		assertEquals(1, llen(3, "mmspm_e2"));
	}

	@Test
	public void keywordFilterRefusesWithNinetyFiveOnlyWhenEveryPartMatches() throws Exception {
		push(3, "pm_cw", message("t8", "10", "13800000006", "a bad word", 1));
		assertRecords("t8", 1, "95");
		// Only one part of foo%;%bar is present, so the send goes through.
		push(3, "pm_cw", message("t9", "10", "13800000006", "foo alone", 1));
		assertRecords("t9", 1, "NOROUTE");
		// Both parts present, in the other order, refuses it.
		push(3, "pm_cw", message("t10", "10", "13800000006", "bar and foo", 1));
		assertRecords("t10", 1, "95");
	}

	@Test
	public void perNumberLimitRefusesWithNinetyEightAndTakesTheCountBack() throws Exception {
		push(3, "pm_cl", message("t11", "10", "13800000007", "x", 1));
		assertRecords("t11", 1, "NOROUTE");
		// The second send to the same number is over the limit of one.
		push(3, "pm_cl", message("t12", "10", "13800000007", "x", 1));
		assertRecords("t12", 1, "98");
		// Daily counter key from MMdd and the mdn; a value of 1 shows the refused send was taken
		// back off it.
		String key = "e_cl_" + new SimpleDateFormat("MMdd").format(new Date()) + "13800000007";
		try (Jedis jedis = redis(0)) {
			assertEquals("1", jedis.get(key));
		}
	}

	@Test
	public void timeWindowRefusesWithNinetySevenUnlessTheSpTurnsLimitsOff() throws Exception {
		push(3, "pm_ct", message("t13", "10", "13800000008", "x", 1));
		assertRecords("t13", 1, "97");
		// sp 20 turns limits off in the sp file, so the same window lets the send through.
		push(3, "pm_ct", message("t14", "20", "13800000008", "x", 1));
		assertRecords("t14", 1, "NOROUTE");
	}
}
