/*
 * Carries a channel's inbound replies through the Redis list "process_sms_reply_" plus the channel
 * id, at index 0, and on to the "sms_reply" message topic. putQ pushes raw reply JSON onto the
 * head of a list, which may belong to another channel. The single ReplyRespWorker started by the
 * constructor pops from the tail, so replies leave in arrival order. Each popped message is parsed
 * into a DeliverReply, its reply time normalised to yyyyMMddHHmmss, and it is wrapped with the
 * channel id and this instance's access number in a ReplyObj and published. A publish that throws
 * is appended to the daily fail_reply file under fail_path/reply.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.bo.ReplyObj;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.ConstantUtil;
import cn.com.talrolor.sms.channel.util.FileIntervalWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.QueSizeInfo;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.exceptions.JedisDataException;

public class WaitToWriteReplyRespQue {
	private static Logger log = LoggerFactory.getLogger(WaitToWriteReplyRespQue.class);
	/**
	 * Volatile because the worker rereads it on each Redis call, so setChannelId switches which
	 * list is drained from the next call on.
	 */
	public volatile String channelId = "";
	private static int brpop_time_out = SystemMessage.getInteger("brpop_time_out", 300);
	private static String fail_path = SystemMessage.getString("fail_path") + "/reply";
	private static FileIntervalWriter fail_writer = new FileIntervalWriter(fail_path, "fail_reply", "txt", "yyyyMMdd");
	public static FastDateFormat dft = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private ReplyRespWorker[] threads;
	private String accessNum = "";
	public static int alarmquesize = SystemMessage.getInteger("alarmquesize", 3000);

	public WaitToWriteReplyRespQue(String channelId, String accessNum) {
		// Fixed at one worker thread per instance.
		int num = 1;
		this.channelId = channelId;
		this.accessNum = accessNum;
		threads = new ReplyRespWorker[num];
		for (int i = 0; i < num; i++) {
			threads[i] = new ReplyRespWorker();
			threads[i].start();
		}
	}

	/**
	 * A non-empty relChannel sends the reply to that channel's list, so the instance serving that
	 * channel processes it. Returns the list length after the push, or 0 if the push throws; a
	 * length above alarmquesize (default 3000) is also written through QueSizeInfo.
	 */
	public long putQ(String replyJson, String relChannel) {
		Long mq_size = 0l;
		try {
			log.info(replyJson);
			String key = "process_sms_reply_" + this.channelId;
			if (!StringUtil.isNullOrEmpty(relChannel)) {
				key = "process_sms_reply_" + relChannel;
			}
			mq_size = JedisUtil.lpush(0, key, replyJson);
			if (mq_size > alarmquesize) {
				QueSizeInfo.writeInfo("reply que.size:" + mq_size);
				log.info("Aftet reply size : " + mq_size);
			}
		} catch (Exception e) {
			log.error(replyJson + "_" + e.getMessage(), e);
		}
		return mq_size;
	}

	public class ReplyRespWorker extends Thread {
		private volatile boolean stop = false;

		public void run() {
			MDC.put("channelId", channelId);
			while (!stop) {
				try {
					Long len = JedisUtil.llen(0, "process_sms_reply_" + channelId);
					// Drains until the list is seen empty, then sleeps one second; each message is
					// parsed and published before the next pop.
					while (len > 0) {
						String msg = JedisUtil.rpop(0, "process_sms_reply_" + channelId);
						if (msg != null && !"".equals(msg)) {
							parserReply(msg, channelId);
						}
						len = JedisUtil.llen(0, "process_sms_reply_" + channelId);
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
					log.error(channelId + "|" + ConstantUtil.LOG_TYPE_PA + "|" + e.getMessage());
					if (e.getMessage() != null
							&& e.getMessage().contains("NOREAD You can't read against a non-read redis")) {
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else if (e.getMessage() != null
							&& e.getMessage().contains("ERR handle response, backend conn reset")) {
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else if (e.getMessage() != null && e instanceof JedisDataException) {
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						// Other errors, such as an unreachable Redis, wait the 1 s sleep.
						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// Skips the debug line and restarts the loop once the error's back-off has
					// been served.
					continue;
				}
				log.debug("que send finish!");
			}
			log.info("WaitToWriteReplyRespQue" + " Thread closed!");
		}

		public void close() {
			this.stop = true;
		}
	}

	/**
	 * Returns without effect on an empty message or one that fails to parse. Only the parse
	 * failure is logged, and the message, already popped, is not put back.
	 */
	public void parserReply(String msg, String channelId) throws Exception {
		if (msg == null || "".equals(msg)) {
			return;
		}
		DeliverReply deliver = null;
		try {
			deliver = JSONObject.parseObject(msg, DeliverReply.class);
		} catch (Exception e) {
			log.error(msg + "_parse msg to DeliverReply fail_" + e.getMessage(), e);
		}
		if (deliver != null) {
			String callMdn = deliver.getCallMdn();
			String content = deliver.getContent();
			String msgID = deliver.getMsgId();
			String srcMdn = deliver.getMdn();
			String replyTime = deliver.getReplyTime();
			log.info("msgId: " + msgID + ", content: " + content + ", callMdn: " + callMdn + ", srcMdn: " + srcMdn
					+ ", accessNum: " + accessNum + ", replyTime: " + replyTime);
			// A time in any of the three patterns is rewritten in the compact form, so a
			// slash-separated value becomes the same instant as 14 digits; an empty or unparseable
			// time becomes the current time.
			if (replyTime != null && !"".equals(replyTime)) {
				try {
					Date d = DateUtils.parseDate(replyTime, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss",
							"yyyy/MM/dd HH:mm:ss"});
					replyTime = dft.format(d);
				} catch (ParseException e) {
					replyTime = dft.format(new Date());
				}
			} else {
				replyTime = dft.format(new Date());
			}
			// The channel id is the one passed in, and accessNum comes from this instance, not
			// from the message.
			ReplyObj reply = new ReplyObj(callMdn, srcMdn, content, replyTime, channelId, accessNum);
			writeReply(reply);
		}
	}

	/**
	 * Only a thrown exception sends the record to the fail file; a send that returns false is just
	 * logged.
	 */
	public static void writeReply(ReplyObj reply) {
		String mgs = JSON.toJSONString(reply);
		try {
			boolean send_result = MQFactory.getInstance().send(mgs, "sms_reply", "reply");
			log.info("send_result:" + send_result + ",reply_topic:" + mgs);
		} catch (Exception e) {
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}

	/**
	 * Sets the stop flag only; the worker ends after its current pass and sleep.
	 */
	public void close() {
		if (threads != null && threads.length > 0) {
			for (int i = 0; i < threads.length; i++) {
				ReplyRespWorker work = threads[i];
				work.close();
			}
		}
	}

	public void setChannelId(String channelId, String accessNum) {
		this.channelId = channelId;
		this.accessNum = accessNum;
	}
}
