/*
 * Publishes audit notification JSON strings to a message queue obtained from MQFactory, one method
 * per target topic, each passing "notify" as the third send argument. Each call logs the payload
 * and the boolean send result. An exception is logged and not rethrown, and the payload is not
 * retried or stored.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.FileIntervalWriter;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.ThreadNameFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitToWriteNotifyQue {
	private static Logger log = LoggerFactory.getLogger(WaitToWriteNotifyQue.class);
	public String channelId = "";
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	@SuppressWarnings("unused")
	private static int brpop_time_out = SystemMessage.getInteger("brpop_time_out", 300);
	/**
	 * Resolved once at class load from the fail_path setting with "/report" appended; the daily
	 * writer below is created at the same time.
	 */
	private static String fail_path = SystemMessage.getString("fail_path") + "/report";
	private static FileIntervalWriter fail_writer = new FileIntervalWriter(fail_path, "fail_report", "txt", "yyyyMMdd");
	public static int alarmquesize = SystemMessage.getInteger("alarmquesize", 3000);
	public static int report_size = SystemMessage.getInteger("report_size", 3);
	public static String local_path = SystemMessage.getString("ftp.path");//  路径配置
	public static String writerReportFlag = SystemMessage.getString("writerReportFlag");
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private FileIntervalWriter reportWriter = null;
	private FileIntervalWriter writer = null;
	public static int thread_size = SystemMessage.getInteger("thread_size", 50);
	// 线程池等待队列
	public static LinkedBlockingQueue<Runnable> reportqueue = new LinkedBlockingQueue<Runnable>();
	public static ThreadNameFactory threadNameFactory = new ThreadNameFactory("WriteReport");
	/**
	 * Threads come from a factory labelled "WriteReport"; like the other static fields, the pool
	 * is created once and shared by all instances.
	 */
	private static ExecutorService threadPool = new ThreadPoolExecutor(thread_size, thread_size, 0L,
			TimeUnit.MILLISECONDS, reportqueue, threadNameFactory);

	private long min = 0;

	/**
	 * Only records the channel id; no threads start.
	 */
	public WaitToWriteNotifyQue(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * MMS audit notifications go to the "mms_audit_notify" topic. mq_size is never reassigned, so
	 * the method returns 0 whether the send succeeds, returns false or throws.
	 */
	public long putQ(String sendJson) {
		Long mq_size = 0l;
		try {
			log.info(sendJson);
			boolean send_result = MQFactory.getInstance().send(sendJson, "mms_audit_notify", "notify");
			log.info("send_result:" + send_result + ",notify_topic:" + sendJson);
		} catch (Exception e) {
			log.error(sendJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}

	/**
	 * Same flow as putQ, published to "audit_notify".
	 */
	public long putQSms(String sendJson) {
		Long mq_size = 0l;
		try {
			log.info(sendJson);
			boolean send_result = MQFactory.getInstance().send(sendJson, "audit_notify", "notify");
			log.info("send_result:" + send_result + ",notify_topic:" + sendJson);
		} catch (Exception e) {
			log.error(sendJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}

	/**
	 * Same flow as putQ, published to "aim_audit_notify".
	 */
	public long putQAim(String sendJson) {
		Long mq_size = 0l;
		try {
			log.info(sendJson);
			boolean send_result = MQFactory.getInstance().send(sendJson, "aim_audit_notify", "notify");
			log.info("send_result:" + send_result + ",notify_topic:" + sendJson);
		} catch (Exception e) {
			log.error(sendJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

}
