package cn.com.talrolor.sms.channel.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * 队列积压告警记录, one line a call in a daily file under fail_path/quesize.
 */
public class QueSizeInfo {
	private static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static FileIntervalWriter writer = new FileIntervalWriter(SystemMessage.getString("fail_path") + "/quesize", "quesize_", "txt", "yyyyMMdd");

	public static void writeInfo(String info) {
		writer.writeRecord(FORMAT.format(new Date()) + "\t" + info);
	}
}
