/*
 * Exercises the util helpers against files in a temporary directory and against Redis through
 * TestSupport's redis(0). The @BeforeClass hook points the sync-file, vivo and honor path
 * properties at that directory before any test builds a helper, then calls flush(). Each test
 * writes its inputs with file() and checks what the helpers load, match or record. All tests share
 * the one directory and Redis, so list keys such as alarm_log and sms_channel_speed are read as
 * the helpers leave them.
 */
package cn.com.talrolor.sms.channel;

import static cn.com.talrolor.sms.channel.TestSupport.*;
import static org.junit.Assert.*;

import cn.com.talrolor.sms.channel.util.AlarmUtil;
import cn.com.talrolor.sms.channel.util.ChannelHuiluoConfigThread;
import cn.com.talrolor.sms.channel.util.HonorMobileFileThread;
import cn.com.talrolor.sms.channel.util.MMSChatbotTemplateThread;
import cn.com.talrolor.sms.channel.util.MdnRegexUtil;
import cn.com.talrolor.sms.channel.util.SHA256Util;
import cn.com.talrolor.sms.channel.util.SpeedControlUtil;
import cn.com.talrolor.sms.channel.util.TemplateReadThread;
import cn.com.talrolor.sms.channel.util.TemplateStringUtilV2;
import cn.com.talrolor.sms.channel.util.VivoMobileFileThread;
import cn.com.talrolor.sms.channel.util.XuniSendRuleConfigSyncHandler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The template helpers in util, run as written with the build's settings.
 */
public class UtilTest {
	/**
	 * Set once in start() and shared by every test, so each file path written below lands under
	 * it.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("util").toFile();
		// These properties are set before any test builds a helper. The vivo and honor values end
		// in "/" because the bloom test writes its files as the bare names "vivo" and "honor"
		// inside dir.
		System.setProperty("sync_file_path", dir.getPath());
		System.setProperty("vivoMoblieFilePath", dir + "/");
		System.setProperty("honorMobileFilePath", dir + "/");
		flush();
	}

	/**
	 * Writes text as UTF-8 at a path relative to dir, creating parent folders and overwriting any
	 * earlier content. The File is returned so a test can shift its modification time.
	 */
	static File file(String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void templateFileMatchesContentAndYieldsItsVariables() throws Exception {
		// Each line has the form id%,%pattern. "bad line" has no separator, and the test expects
		// the other two lines to load anyway.
		file("channel_template/ch1/template", "t1%,%验证码.{1,999}，请勿泄露\nt2%,%固定内容\nbad line\n");
		TemplateStringUtilV2 util = new TemplateStringUtilV2(new TemplateReadThread("ch1"));
		// The trailing space in the content is still expected to match t1.
		assertEquals("t1", util.matcheTemplate("验证码1234，请勿泄露 ")[0]);
		assertEquals("t2", util.matcheTemplate("固定内容")[0]);
		assertEquals("t1", util.matcheTemplatePattern("验证码1234，请勿泄露")[0]);
		// The fixed-text template t2 matches through matcheTemplate but is expected to give null
		// from matcheTemplatePattern.
		assertNull(util.matcheTemplatePattern("固定内容"));
		assertNull(util.matcheTemplate("其他"));
		assertEquals(Arrays.asList("12", "34"), util.getVarAndVal("A12B34", "A{x}B{y}"));
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("v1", "12");
		expected.put("v2", "34");
		// Values are keyed v1, v2 by position, not by the {x} and {y} names in the pattern.
		assertEquals(expected, util.getVarAndValMap("A12B34C", "A{x}B{y}C"));
		expected.clear();
		expected.put("name", "张三");
		expected.put("code", "9");
		assertEquals(expected, util.getVarAndKey("您好张三，码9", "您好${name}，码${code}"));
		// the file's own templates, and a leading literal that comes again inside a value
		assertEquals(Arrays.asList("1234"), util.getVarAndVal("验证码1234，请勿泄露", "验证码.{1,999}，请勿泄露"));
		// The leading literal "A" is stripped only once, so the first value runs up to "B" and
		// keeps the inner "A": "1A2".
		assertEquals(Arrays.asList("1A2", "3"), util.getVarAndVal("A1A2B3", "A{x}B{y}"));
	}

	@Test
	public void syncFilesSkipBlankLinesAndAFailedReadKeepsWhatWasLoaded() throws Exception {
		// An empty rule file is expected to give null for any key, here "k".
		file("xuni_send_rule/xuni_send_rule", "");
		assertNull(XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("k"));
		file("mms_chatbot_template/template", "T1%,%a\n\nT2%,%b\n");
		// The blank line between T1 and T2 is skipped rather than stopping the load.
		assertEquals("b", new MMSChatbotTemplateThread().template.get("T2"));
		file("channel_huiluo_config/ch5/config", "{\"templateId\":\"h1\"}\n\n{\"templateId\":\"h2\"}\n");
		ChannelHuiluoConfigThread huiluo = new ChannelHuiluoConfigThread("ch5");
		assertEquals(2, huiluo.template.size());
		// "{h4" is not valid JSON. With the newer .done marker, process() rereads the file, and
		// the count stays at 2 because a failed read keeps the earlier entries.
		file("channel_huiluo_config/ch5/config", "{\"templateId\":\"h3\"}\n{h4\n");
		file("channel_huiluo_config/ch5/config.done", "");
		huiluo.process();
		assertEquals(2, huiluo.template.size());
	}

	@Test
	public void templateReloadsOnlyWhenItsDoneMarkerIsNewer() throws Exception {
		file("channel_template/ch2/template", "old%,%a\n");
		File done = file("channel_template/ch2/template.done", "");
		TemplateReadThread thread = new TemplateReadThread("ch2");
		// The marker is not newer than the last load, so the rewritten file is ignored and "old"
		// stays.
		thread.process();
		file("channel_template/ch2/template", "new%,%b\n");
		thread.process();
		assertEquals("old", thread.getTemplate().get(0)[0]);
		// Moving the marker 2000 ms ahead makes it newer, so the next process() picks up "new".
		done.setLastModified(done.lastModified() + 2000);
		thread.process();
		assertEquals("new", thread.getTemplate().get(0)[0]);
	}

	@Test
	public void bloomFilterFilesAnswerForEveryFormOfANumber() throws Exception {
		// The filter holds only the SHA-256 of the +86 form, with 1000 expected entries and a
		// 0.0001 false-positive rate. The test expects the bare, 86 and +86 forms to all hit.
		BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 1000, 0.0001);
		filter.put(SHA256Util.getSHA256("+8613800000001"));
		for (String name : new String[] { "vivo", "honor" }) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				filter.writeTo(out);
			}
		}
		VivoMobileFileThread.readVivoFileInit();
		HonorMobileFileThread.readHonorFileInit();
		for (String mdn : new String[] { "13800000001", "8613800000001", "+8613800000001" }) {
			assertTrue(mdn, VivoMobileFileThread.isIpMobile(mdn) && HonorMobileFileThread.isIpMobile(mdn));
		}
		assertFalse(VivoMobileFileThread.isIpMobile("13800000002") || HonorMobileFileThread.isIpMobile("13800000002"));
	}

	@Test
	public void alarmSendsPastTheThresholdOnlyOnceAnIntervalAndRecoverResetsTheCount() throws Exception {
		try (Jedis jedis = redis(0)) {
			// The settings are two consecutive failures and an interval of 1.
			jedis.hset("channel_network_alarm_config", "ch3", "{\"continuous_num\":\"2\",\"network_interval_time\":\"1\"}");
			AlarmUtil alarm = new AlarmUtil();
			alarm.alarm("ch3");
			// Two failures only reach the threshold, so no log is written yet.
			alarm.alarm("ch3");
			assertEquals(0, (long) jedis.llen("alarm_log"));
			alarm.alarm("ch3");
			// The third call pushes two entries, and index 1 carries the failure text.
			assertEquals(2, (long) jedis.llen("alarm_log"));
			assertTrue(jedis.lindex("alarm_log", 1).contains("通道ch3网络连续失败2次"));
			// A further failure within the interval adds nothing.
			alarm.alarm("ch3");
			assertEquals(2, (long) jedis.llen("alarm_log"));
			alarm.recover("ch3");
			// recover pushes to the head, so index 0 holds the recovery with status "0".
			assertEquals("0", JSONObject.parseObject(jedis.lindex("alarm_log", 0)).getString("status"));
			jedis.del("alarm_log");
			// After recover the count starts again, so two failures stay under the threshold.
			alarm.alarm("ch3");
			alarm.alarm("ch3");
			assertEquals(0, (long) jedis.llen("alarm_log"));
		}
	}

	@Test
	public void speedIsRecordedOncePerFinishedSecondAndHeldPastTheLimit() throws Exception {
		JSONObject param = new JSONObject();
		param.put("channelId", "ch4");
		SpeedControlUtil speed = new SpeedControlUtil();
		// Sleeps to the start of the next second so all three calls share one second. At 12345.300
		// s it sleeps 700 ms to 12346.000.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		long second = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 3; i++) {
			speed.getSpeed(param);
		}
		Thread.sleep(1000);
		// The first call in a later second records the finished one as cs_ch4_<second>_3.
		speed.getSpeed(param);
		try (Jedis jedis = redis(0)) {
			assertEquals(Arrays.asList("cs_ch4_" + second + "_3"), jedis.lrange("sms_channel_speed", 0, -1));
		}
		SpeedControlUtil control = new SpeedControlUtil();
		control.controlSpeed(2, param);
		long first = System.currentTimeMillis() / 1000;
		// With a limit of 2, this second call is expected to return only in a later second than
		// first.
		control.controlSpeed(2, param);
		assertTrue(System.currentTimeMillis() / 1000 > first);
	}

	@Test
	public void carrierPatternsComeFromRedisWhereSetElseFromTheSettings() throws Exception {
		MdnRegexUtil util = MdnRegexUtil.getInstance();
		assertTrue(util.getYd().matcher("13800000000").matches());
		assertTrue(util.getLt().matcher("13000000000").matches());
		assertTrue(util.getDx().matcher("13300000000").matches());
		try (Jedis jedis = redis(0)) {
			// Once set in Redis, this key replaces the configured pattern.
			jedis.set("mobile_segment_number", "^199\\d{8}$");
		}
		assertEquals("^199\\d{8}$", util.getMobileRegex());
	}
}
