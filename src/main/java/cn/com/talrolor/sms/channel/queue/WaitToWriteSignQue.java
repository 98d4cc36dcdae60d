/*
 * Publishes template signature filing JSON to the "mms_template_audit_sign" topic through
 * MQFactory, with "sign" as the third send argument. The constructor only stores the channel id;
 * no threads start and no Redis list is used.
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

public class WaitToWriteSignQue {
	private static Logger log = LoggerFactory.getLogger(WaitToWriteSignQue.class);
	public String channelId = "";
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	@SuppressWarnings("unused")
	private static int brpop_time_out = SystemMessage.getInteger("brpop_time_out", 300);
	/**
	 * This path and the writer's "fail_report" prefix use the same arguments as in
	 * WaitToWriteNotifyQue, so both classes point at one directory and file name pattern.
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
	 * Created at class load and shared by all instances, with threads named through a
	 * "WriteReport" factory, the same label the notify queue's pool uses.
	 */
	private static ExecutorService threadPool = new ThreadPoolExecutor(thread_size, thread_size, 0L,
			TimeUnit.MILLISECONDS, reportqueue, threadNameFactory);

	private long min = 0;

	public WaitToWriteSignQue(String channelId) {
		this.channelId = channelId;
	}

	// 签名报备
	public long putQ(String sendJson) {
		Long mq_size = 0l;
		try {
			boolean send_result = MQFactory.getInstance().send(sendJson, "mms_template_audit_sign", "sign");
			log.info("send_result:" + send_result + ",msg:" + sendJson);
		} catch (Exception e) {
			log.error(sendJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}

	/**
	 * Changes only the stored id, which putQ does not read.
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

}
