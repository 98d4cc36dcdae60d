/*
 * Turns channel callbacks into status reports, replies, template and sign notifications, and
 * queues them as JSON for writing. Subclasses implement parseMsg for their own message format. The
 * parseMsgs/parseMsgList methods hand raw messages to a thread pool shared by all parsers, and
 * each task calls back into parseMsg. The writer methods look up the original send in JedisUtil
 * under keys built from channelId or the channel_key parameter. From that lookup they fan out one
 * report per message part. The channelId and param setters are expected to run before any parsing,
 * because the queues and cache keys read their values.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.DeliverAimReport;
import cn.com.talrolor.sms.channel.bo.DeliverNotify;
import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.DeliverSign;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.queue.WaitToWriteNotifyQue;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReplyRespQue;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReportQue;
import cn.com.talrolor.sms.channel.queue.WaitToWriteSignQue;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志解析类
 */
public abstract class LogParser {
	private static Logger logger = LoggerFactory.getLogger(LogParser.class);

	protected String channelId = "";
	/**
	 * Field initializers run in order after channelId, so the queues are built with the empty id;
	 * setChannelId and setParam update some of them later.
	 */
	private WaitToWriteReportQue waitToWriteReportQue = new WaitToWriteReportQue(channelId);
	private WaitToWriteNotifyQue waitToWriteNotifyQue = new WaitToWriteNotifyQue(channelId);
	private WaitToWriteSignQue waitToWriteSignQue = new WaitToWriteSignQue(channelId);
	/**
	 * Assigned in the instance initializer below, which also runs before any setter, so it too
	 * starts with the empty channelId.
	 */
	private WaitToWriteReplyRespQue waitToWriteReplyRespQue = null;
	/**
	 * Read once when the class loads. Size of the pool below, which is static and so shared by
	 * every parser instance in the process.
	 */
	private static int thread_size = SystemMessage.getInteger("thread_size", 30);
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	protected BaseConnection baseConnection;

	public static FastDateFormat dft = FastDateFormat.getInstance("yyyyMMddHHmmss");

	{
		// The fixed prefix passed here is replaced by whatever prefix setChannelId supplies.
		waitToWriteReplyRespQue = new WaitToWriteReplyRespQue(channelId, "10699000");
	}

	/**
	 * Expiry passed to JedisUtil.expire for the duplicate-report flags written by writerReport,
	 * default 86400.
	 */
	private Integer cache_time = SystemMessage.getInteger("cache_time", 86400);
	/**
	 * Channel configuration; a non-empty "channel_key" entry replaces channelId when arrival and
	 * caller-number keys are built.
	 */
	protected JSONObject param;

	// 消息格式,每个子类要实现
	public abstract void parseMsg(String msg);

	/**
	 * Submits the whole string as one task. The task counts the latch down once in its finally
	 * block, so the caller's latch needs one count per call.
	 */
	public void parseMsgs(String msgs, CountDownLatch cdl) {
		try {
			SendSmsThread st = new SendSmsThread(msgs, cdl);
			threadPool.execute(st);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}

	/**
	 * 单个消息处理
	 * 
	 * @param msgs
	 */
	public void parseMsgList(List<String> msgs, CountDownLatch cdl) {
		// Submits one task per list element, so the latch needs msgs.size() counts. A null list
		// throws inside the try and is only logged.
		try {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				SendSmsThread st = new SendSmsThread(msg, cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}

	/**
	 * 批量消息处理
	 * 
	 * @param msgs
	 */
	public void parseMsgs(List<List<String>> msgs, CountDownLatch cdl) {
		try {
			for (int i = 0; i < msgs.size(); i++) {
				List<String> msg = msgs.get(i);
				SendSmsThread st = new SendSmsThread(msg, cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}

	/**
	 * Runs synchronously on the calling thread and skips a null list. Batch tasks use it, and an
	 * exception from parseMsg stops the rest of that batch.
	 */
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * Reports one status for every part of a send. Example: smsId "A1", mdn "138", channel_key
	 * "ck", channelId "c" gives arrive_key "arv_ck_A1_138_0" and re_flag "A1_138_c". A cached
	 * request with size 3 queues msgIds A1_138_0, A1_138_1 and A1_138_2.
	 */
	public void writerReport(String result, String desc, String smsId, String mdn, String reportTime) {

		String channel_key = channelId;
		try {
			// Counts the report under the raw channelId, even when channel_key overrides the
			// lookup key below.
			getSpeed(channelId, result);
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			String callMdn = "";
			String msgId = smsId + "_" + mdn;
			String arrive_key = "arv_" + channel_key + "_" + msgId + "_0";
			// Duplicate flag keyed by channelId, not channel_key, so two parsers sharing a
			// channel_key keep separate flags.
			String re_flag = smsId + "_" + mdn + "_" + channelId;
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			// No cached request: the first report is queued once with msgId "A1_138_" (no part
			// index). Any repeat within cache_time finds the flag and is only logged.
			if (sendRequest == null) {
				String flag = JedisUtil.get(6, re_flag);
				if (StringUtils.isNotBlank(flag)) {
					logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
							+ channel_key + " is repeat");
				} else {
					// The flag is set before queuing, so a concurrent repeat that reads it after
					// this point is treated as a repeat.
					JedisUtil.set(6, re_flag, "1");
					JedisUtil.expire(6, re_flag, cache_time);
					logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
							+ channel_key + ",sendRequest:null");
					msgId = smsId + "_" + mdn + "_";
					DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

					String reportJson = JSON.toJSONString(deliverReport);
					waitToWriteReportQue.putQ(reportJson);
				}
			} else {
				// Duplicate suppression applies only to the branch without a cached request. Here
				// the flag is just refreshed, so a later miss for the same pair counts as a
				// repeat.
				int size = sendRequest.getSize();
				JedisUtil.set(6, re_flag, "1");
				JedisUtil.expire(6, re_flag, cache_time);
				for (int j = 0; j < size; j++) {
					msgId = smsId + "_" + mdn + "_" + j;
					DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

					String reportJson = JSON.toJSONString(deliverReport);
					waitToWriteReportQue.putQ(reportJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入回执队列
	 * 
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param mdn
	 * @param reportTime
	 */
	public void writerReport(String result, String desc, String smsId, String mdn, String reportTime, String index,
			String channelCallmdn) {
		String channel_key = channelId;
		try {
			getSpeed (channelId,result);
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			String callMdn = "";
			String msgId = smsId + "_" + mdn + "_" + index;
			String arrive_key = "arv_" + channel_key + "_" + msgId + "_0";
			String re_flag = smsId + "_" + mdn + "_" + channelId + "_" + index;
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			if (sendRequest == null) {
				String flag = JedisUtil.get(6, re_flag);
				if (StringUtils.isNotBlank(flag)) {
					logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
							+ channel_key + " is repeat");
				} else {
					JedisUtil.set(6, re_flag, "1");
					JedisUtil.expire(6, re_flag, cache_time);
					logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
							+ channel_key + ",sendRequest:null");
					// When no request is cached, the index is dropped and msgId becomes "A1_138_",
					// the same form the un-indexed overload uses.
					msgId = smsId + "_" + mdn + "_";
					DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

					String reportJson = JSON.toJSONString(deliverReport);
					waitToWriteReportQue.putQ(reportJson);
				}
			} else {
				JedisUtil.set(6, re_flag, "1");
				JedisUtil.expire(6, re_flag, cache_time);
				DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

				String reportJson = JSON.toJSONString(deliverReport);
				waitToWriteReportQue.putQ(reportJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入回执队列
	 * 
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param mdn
	 * @param reportTime
	 */
	public void writerReport(String result, String desc, String smsId, String mdn, String reportTime, boolean mdnMD5) {
		String channel_key = channelId;
		try {
			getSpeed(channelId, result);
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			String callMdn = "";
			String msgId = "";
			if (mdnMD5) {
				msgId = MD5Util.getMD5(smsId + "_" + mdn);
			} else {
				msgId = smsId + "_" + mdn;
			}

			String arrive_key = "arv_" + channel_key + "_" + msgId + "_0";
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			if (sendRequest == null) {
				logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",smsId:" + smsId + ",msgID:" + msgId + ",stat:" + desc
						+ ",channel_key:" + channel_key + ",sendRequest:null");
				// Without a cached request, this overload appends "_0", unlike the trailing "_" in
				// the others. The number is blanked when it is hashed, because the plain value is
				// unknown.
				msgId = msgId + "_0";
				DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);
				if (mdnMD5) {
					deliverReport = new DeliverReport(0l, "", callMdn, msgId, desc, reportTime);
				}
				String reportJson = JSON.toJSONString(deliverReport);
				waitToWriteReportQue.putQ(reportJson);
			} else {
				int size = sendRequest.getSize();
				// Kept so each part's msgId is built from the unsuffixed id rather than the
				// previous iteration's.
				String baseMsgId = msgId;

				for (int j = 0; j < size; j++) {
					if (mdnMD5) {
						// Recovers the plain number by hashing each comma-separated number of the
						// cached request and comparing it with the received hash. After the first
						// match mdn holds the plain value, so later iterations find no new match
						// and keep it.
						String[] mdns = sendRequest.getMdn().split(",");
						for (String m : mdns) {
							if (MD5Util.getMD5(m).equals(mdn)) {
								logger.info("mdnMD5:" + mdn + ",callMdn:" + callMdn + ",smsId:" + smsId + ",msgID:" + msgId
										+ ",stat:" + desc + ",mdn:" + m);
								mdn = m;
							}
						}
					}
					msgId = baseMsgId + "_" + j;
					DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);
					String reportJson = JSON.toJSONString(deliverReport);
					waitToWriteReportQue.putQ(reportJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 山信批量拆包回执写入回执队列
	 * 
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param mdn
	 * @param reportTime
	 */
	public void writerReportShanXin(String result, String desc, String smsId, String mdn, String reportTime, String code) {
		String channel_key = channelId;
		try {
			getSpeed(channelId, result);
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			String callMdn = "";
			String msgId = smsId + "_" + mdn;
			String arrive_key = "arv_" + channel_key + "_" + msgId + "_0";
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			if (sendRequest == null) {
				logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
						+ channel_key + ",sendRequest:null");
				msgId = smsId + "_" + mdn + "_";
				DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

				String reportJson = JSON.toJSONString(deliverReport);
				waitToWriteReportQue.putQ(reportJson);
			} else {
				int size = sendRequest.getSize();
				// Per-part codes are used only for multi-part sends with a non-empty code.
				// Single-part sends and an empty code fall through to the last loop, which uses
				// desc for every part.
				if (size > 1 && code != null && !"".equals(code)) {// 批量且返回了逐条状态码
					String[] codes = code.split(",");
					// When the count differs, for example "0,1" against size 3, every part gets
					// the callback's desc instead.
					if (size == codes.length) {
						for (int j = 0; j < size; j++) {
							msgId = smsId + "_" + mdn + "_" + j;
							if (codes[j].equals("0")) {
								desc = "DELIVRD";
							} else {
								desc = codes[j];
							}
							DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

							String reportJson = JSON.toJSONString(deliverReport);
							waitToWriteReportQue.putQ(reportJson);
						}
					} else {
						for (int j = 0; j < size; j++) {
							msgId = smsId + "_" + mdn + "_" + j;
							DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

							String reportJson = JSON.toJSONString(deliverReport);
							waitToWriteReportQue.putQ(reportJson);
						}
					}
				} else {
					for (int j = 0; j < size; j++) {
						msgId = smsId + "_" + mdn + "_" + j;
						DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime);

						String reportJson = JSON.toJSONString(deliverReport);
						waitToWriteReportQue.putQ(reportJson);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入回执队列
	 * 
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param mdn
	 * @param reportTime
	 * @param sn
	 */
	public void writerReport(String result, String desc, String smsId, String mdn, String reportTime, JSONObject sn) {

		String channel_key = channelId;
		try {
			getSpeed(channelId, result);
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			String callMdn = "";
			String msgId = smsId + "_" + mdn;
			String arrive_key = "arv_" + channel_key + "_" + msgId + "_0";
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			if (sendRequest == null) {
				logger.info("mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId + ",stat:" + desc + ",channel_key:"
						+ channel_key + ",sendRequest:null");
				msgId = smsId + "_" + mdn + "_";
				// The payload is the caller's sn object as passed in, since there is no cached
				// request to enrich it.
				DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime,sn.toJSONString());

				String reportJson = JSON.toJSONString(deliverReport);
				waitToWriteReportQue.putQ(reportJson);
			} else {
				int size = sendRequest.getSize();
				String sns = sendRequest.getSn();
				if (StringUtils.isNotBlank(sns)) {
					// Adds the cached request's sn to the caller's object, so the caller sees the
					// change after this call returns.
					sn.put("sn", sns);
				}
				// Writes the cached request back under the same arrival key.
				JedisUtil.setObject(6, arrive_key, sendRequest);
				for (int j = 0; j < size; j++) {
					msgId = smsId + "_" + mdn + "_" + j;
					DeliverReport deliverReport = new DeliverReport(0l, mdn, callMdn, msgId, desc, reportTime,sn.toJSONString());

					String reportJson = JSON.toJSONString(deliverReport);
					waitToWriteReportQue.putQ(reportJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入上行队列
	 * 
	 * @param mdn
	 * @param content
	 * @param callMdn
	 * @param reply_time
	 * @param readcache
	 */
	public void writerReply(String mdn, String content, String callMdn, String reply_time, boolean readcache) {
		String channel_key = channelId;
		String replytime = reply_time;
		if (param != null && param.containsKey("channel_key")
				&& param.getString("channel_key") != null
				&& !"".equals(param.getString("channel_key"))) {
			channel_key = param.getString("channel_key");
		}
		// Route set for this channel and number, read once and then deleted. A second reply for
		// the same number gets an empty route unless the key is written again.
		String key = "ck_r_" + channelId + "_" + mdn;
		String relChannel = JedisUtil.get(key);
		// The literal string "null" is treated as absent, like an empty or missing value.
		if (StringUtil.isNullOrEmpty(relChannel) || "null".equals(relChannel)) {
			relChannel = "";
		} else {
			logger.info("get topic key:" + key + ",value:" + relChannel);
			JedisUtil.del(key);
			logger.info("del topic key:" + key + ",value:" + relChannel);
		}

		// Accepts the dashed-and-colon form or the compact form and normalises both to
		// yyyyMMddHHmmss. An unparsable or empty value falls back to the current time.
		if (reply_time != null && !"".equals(reply_time)) {
			try {
				replytime = dft
						.format(DateUtils.parseDate(reply_time, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" }));
			} catch (ParseException e) {
				e.printStackTrace();
				replytime = dft.format(new Date());
			}
		} else {
			replytime = dft.format(new Date());
		}
		// With readcache, a cached caller number stored under "call_<channel_key>_<mdn>" replaces
		// the one passed in, when non-empty.
		if (readcache) {
			String callmdn_key = "call_" + channel_key + "_" + mdn;
			String newCallMdn = JedisUtil.get(callmdn_key);
			if (newCallMdn != null && !"".equals(newCallMdn)) {
				callMdn = newCallMdn;
			}
		}
		// Replies carry the fixed id "0"; they are not tied to a sent message.
		String msgId = "0";
		DeliverReply deliverReply = new DeliverReply(mdn, content, callMdn, msgId, replytime);

		String replyJson = JSON.toJSONString(deliverReply);
		waitToWriteReplyRespQue.putQ(replyJson, relChannel);
	}

	/**
	 * 写入通知队列
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotify(String result, String desc, String tid, String notifyTime) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, channelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQ(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 推送NotifyAim
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotifyAim(String result, String desc, String tid, String notifyTime) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, channelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQAim(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Skips the write queues and sends straight through the shared MQFactory instance. A false
	 * result is only logged, not retried.
	 */
	public void writerReportAim(DeliverAimReport deliverAimReport) {
		try {
			String reportJson = JSON.toJSONString(deliverAimReport);

			boolean send_result = MQFactory.getInstance().send(reportJson, "yuexin_report", "report");
			logger.info("send_result:" + send_result + ",data:" + reportJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(channelId + "," + deliverAimReport + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入通知队列
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotifySms(String result, String desc, String tid, String notifyTime) {
		try {
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key")) && "material".equals(desc)
					&& "0".equals(result)) {
				String channelKey = param.getString("channel_key");
				String key = "smsTemplate_" + channelKey + "_" + tid;
				JedisUtil.set(key, channelId);
				// The stored mapping expires after 604800.
				JedisUtil.expire(key, 604800);
				logger.info("set channel_key template buffer, topic:" + key + ",data:" + channelId);
			}
			String realChannelId = channelId;
			// Looked up by channelId, not channel_key, so it matches mappings that other parsers
			// stored under their channel_key.
			String key = "smsTemplate_" + channelId + "_" + tid;
			String bufferChannelId = JedisUtil.get(key);
			if (!StringUtil.isNullOrEmpty(bufferChannelId) && !"null".equals(bufferChannelId)) {
				realChannelId = bufferChannelId;
				logger.info("get channel_key template buffer, topic:" + key + ",data:" + bufferChannelId);
			}

			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, realChannelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQSms(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Same logic as writerNotifySms, but it logs only the write, not the lookup.
	 */
	public void writerNotifySmsChannelKey(String result, String desc, String tid, String notifyTime) {
		try {
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key")) && "material".equals(desc)
					&& "0".equals(result)) {
				String channelKey = param.getString("channel_key");
				String key = "smsTemplate_" + channelKey + "_" + tid;
				JedisUtil.set(key, channelId);
				JedisUtil.expire(key, 604800);
				logger.info("topic:" + key + ",data:" + channelId);
			}
			String realChannelId = channelId;
			String key = "smsTemplate_" + channelId + "_" + tid;
			String bufferChannelId = JedisUtil.get(key);
			if (!StringUtil.isNullOrEmpty(bufferChannelId) && !"null".equals(bufferChannelId)) {
				realChannelId = bufferChannelId;
			}

			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, realChannelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQSms(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入签名审核通知队列
	 * 
	 * @param result
	 * @param reason
	 * @param tid
	 * @param notifyTime
	 */
	public void writerCheckSign(String result, String reason, String tid, String notifyTime) {
		try {
			DeliverSign deliverNotify = new DeliverSign("signCheck", tid, result, notifyTime, channelId);
			deliverNotify.setReason(reason);
			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteSignQue.putQ(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入通知队列
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotify(String result, String desc, String tid, String notifyTime, String local_template) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(tid, result, desc, local_template, notifyTime, channelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQ(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入通知队列
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotifyAim(String result, String desc, String tid, String notifyTime, String local_template) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(tid, result, desc, local_template, notifyTime, channelId);

			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteNotifyQue.putQAim(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入通知队列
	 * 
	 * @param result
	 * @param desc
	 * @param tid
	 * @param notifyTime
	 */
	public void writerNotifySms(String result, String desc, String tid, String notifyTime, String local_template) {
		try {
			if (param != null && param.containsKey("channel_key")
					&& param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key")) && "material".equals(desc)
					&& "0".equals(result)) {
				String channelKey = param.getString("channel_key");
				String key = "smsTemplate_" + channelKey + "_" + tid;
				JedisUtil.set(key, channelId);
				JedisUtil.expire(key, 604800);
				logger.info("set channel_key template buffer, topic:" + key + ",data:" + channelId);
			}
			String realChannelId = channelId;
			String key = "smsTemplate_" + channelId + "_" + tid;
			String bufferChannelId = JedisUtil.get(key);
			if (!StringUtil.isNullOrEmpty(bufferChannelId) && !"null".equals(bufferChannelId)) {
				realChannelId = bufferChannelId;
				logger.info("get channel_key template buffer, topic:" + key + ",data:" + bufferChannelId);
			}

			DeliverNotify deliverNotify = new DeliverNotify(tid, result, desc, local_template, notifyTime, realChannelId);

			String notifyJson = JSON.toJSONString(deliverNotify);

			waitToWriteNotifyQue.putQSms(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入签名创建通知队列
	 * 
	 * @param result
	 * @param tid
	 * @param notifyTime
	 * @param local_signid
	 */
	public void writerCrateSign(String result,String tid, String notifyTime,String local_signid) {
		try {
			DeliverSign deliverNotify = new DeliverSign("signCrate", tid, result,local_signid, notifyTime, channelId);
			String notifyJson = JSON.toJSONString(deliverNotify);
			waitToWriteSignQue.putQ(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Inner, not static, so run() calls parseMsg on the parser that submitted it.
	 */
	class SendSmsThread implements Runnable {

		private String msg;

		private CountDownLatch cdl;

		/**
		 * Chooses which constructor's data run() uses: the single msg or msgList.
		 */
		private boolean isBatch = false;

		private List<String> msgList;

		public SendSmsThread(String msg, CountDownLatch cdl) {
			this.msg = msg;
			this.cdl = cdl;
		}

		public SendSmsThread(List<String> msgList, CountDownLatch cdl) {
			this.isBatch = true;
			this.msgList = msgList;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				if (isBatch) {
					parseMsgs(msgList);
				} else {
					parseMsg(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}

		}

	}

	public BaseConnection getBaseConnection() {
		return baseConnection;
	}

	public void setBaseConnection(BaseConnection baseConnection) {
		this.baseConnection = baseConnection;
	}

	public String getChannelId() {
		return channelId;
	}

	/**
	 * Only the report and reply queues receive the new id and prefix here.
	 */
	public void setChannelId(String channelId, String prefix) {
		this.channelId = channelId;
		waitToWriteReportQue.setChannelId(channelId);
		waitToWriteReplyRespQue.setChannelId(channelId, prefix);
	}

	public JSONObject getParam() {
		return param;
	}

	/**
	 * Also passes a non-empty channel_key to the report queue. An absent or empty one leaves the
	 * queue's existing value unchanged.
	 */
	public void setParam(JSONObject param) {
		this.param = param;
		if (param != null && param.containsKey("channel_key")
				&& param.getString("channel_key") != null
				&& !"".equals(param.getString("channel_key"))) {
			String channel_key = param.getString("channel_key");
			logger.info("channelId:" + channelId + ",set channel_key:" + channel_key);
			waitToWriteReportQue.setChannel_key(channel_key);
		}
	}
	
	/**
	 * Counts reports per second in keys "rs_<channelId>_<second>" for result "0" and "rf_…" for
	 * anything else, including null. Example: channelId "c", result "2" gives "rf_c_<second>".
	 */
	private void getSpeed(String channelId,String result) {
		long currentsecond = System.currentTimeMillis() / 1000;
		String key = "rs_" + channelId + "_" + currentsecond;
		if (!"0".equals(result)) {
			key = "rf_" + channelId + "_" + currentsecond;
		}
		long value = JedisUtil.incr(key);
		// Only the first increment in a second sets the 180 expiry and pushes the key onto
		// "sms_channel_report_speed", so each second's key is listed once per outcome.
		if (value == 1) {
			JedisUtil.expire(key, 3 * 60);
			JedisUtil.lpush("sms_channel_report_speed", key);
		} else {
			logger.info(key + ":" + value);
		}
	}
}
