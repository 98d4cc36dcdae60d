/*
 * Polls a channel over HTTP and turns what it returns into delivery reports, replies and
 * notifications that are queued as JSON for writing. A subclass supplies createRequestmap to build
 * the request and processResponse to turn the response body into a status. recv, recvJson and
 * recvXml run that pair as a form, JSON or XML post. setParam should run before polling, because
 * channelId and the queues start out with an empty channel id. The writer methods serialize items
 * with fastjson and hand them to the three queues, and writerReport also updates per-second
 * counters in Redis.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.DeliverNotify;
import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.queue.WaitToWriteNotifyQue;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReplyRespQue;
import cn.com.talrolor.sms.channel.queue.WaitToWriteReportQue;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBaseReceive implements BaseReceive {
	private static Logger log = LoggerFactory.getLogger(AbstractBaseReceive.class);
	/**
	 * Empty until setParam copies it from param. It is part of every Redis key and log line, so
	 * calls made before setParam build keys with an empty channel part.
	 */
	public String channelId = "";
	public static String DELIVRD = "DELIVRD";
	/**
	 * The queues are built while channelId is still empty. setParam later pushes the real id into
	 * the report and reply queues.
	 */
	private WaitToWriteReportQue waitToWriteReportQue = new WaitToWriteReportQue(channelId);
	private WaitToWriteNotifyQue waitToWriteNotifyQue = new WaitToWriteNotifyQue(channelId);
	private WaitToWriteReplyRespQue waitToWriteReplyRespQue = new WaitToWriteReplyRespQue(channelId, "10699000");
	/**
	 * FastDateFormat is thread-safe, so all receivers share this one instance. writerReply emits
	 * reply times in this 14-digit form.
	 */
	public static FastDateFormat dft = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Raw channel configuration stored by setParam and returned by getParam.
	 */
	protected JSONObject param;

	@Override
	public String recv(String url) {
		return recv(url, "utf-8");
	}

	@Override
	public String recvJson(String url) {
		return recvJson(url, "utf-8");
	}

	public String recvXml(String url) {
		return recvXml(url, "utf-8");
	}

	/**
	 * Returns the request fields. Returning null skips the HTTP call, and the recv methods then
	 * return "1".
	 */
	public abstract Map<String, String> createRequestmap();

	/**
	 * Maps the raw response body to the status string that the recv methods return.
	 */
	public abstract String processResponse(String response);

	@Override
	public String recv(String url, String charset) {
		// The default "1" is returned when there is no request map, or when building, posting or
		// processing throws. Only a completed processResponse replaces it.
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try {
			if (param_map != null) {
				String resp = HttpClientUtil.post(url, param_map, charset);

				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
						+ ",resp:" + resp + " (" + duration + "ms)");

				result = processResponse(resp);
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
					+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		return result;
	}

	@Override
	public String recvJson(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try {
			if (param_map != null) {

				// The map goes through fastjson serialization and parsing to become the JSONObject
				// body of the JSON post.
				String resp = HttpClientUtil.post(url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset,
						false);

				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
						+ ",resp:" + resp + " (" + duration + "ms)");

				result = processResponse(resp);
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
					+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		return result;
	}

	public String recvXml(String url, String charset) {
		String result = "1";
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap();
		try {
			if (param_map != null) {
				// Only the "xml" entry is posted, as the raw body; other entries appear only in
				// the log line. A map without that entry passes null.
				String xml = param_map.get("xml");
				String resp = HttpClientUtil.postXml(url, xml, charset);

				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
						+ ",resp:" + resp + " (" + duration + "ms)");

				result = processResponse(resp);
			}
		} catch (Exception e) {
			long duration = System.currentTimeMillis() - begin;
			log.error(channelId + "," + Thread.currentThread().getName() + ":url:" + url + ",param:" + param_map
					+ ",resp:" + e.getMessage() + " (" + duration + "ms)", e);
		}
		return result;
	}

	/**
	 * Turns one channel status into queued DeliverReport JSON. result feeds the per-second
	 * counter, and only "0" counts as success. desc is the status written into each report.
	 * Failures are logged and swallowed.
	 */
	public void writerReport(String result, String desc, String smsId, String mdn, String reportTime) {
		try {
			getSpeed(channelId, result);
			String callMdn = "";
			String msgId = smsId + "_" + mdn;
			// This cache entry belongs to segment _0 of the send, and the SendRequest stored there
			// gives the segment count.
			String arrive_key = "arv_" + channelId + "_" + msgId + "_0";
			SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
			// With no cached send, one report is queued, and its msgId ends in a bare "_" because
			// the segment index is unknown.
			if (sendRequest == null) {
				log.info("channelId:" + channelId + ",mdn:" + mdn + ",callMdn:" + callMdn + ",msgID:" + smsId
						+ ",stat:" + desc + ",sendRequest:" + sendRequest);
				msgId = smsId + "_" + mdn + "_";
				DeliverReport deliverReport = new DeliverReport(0L, mdn, callMdn, msgId, desc, reportTime);
				String reportJson = JSON.toJSONString(deliverReport);

				this.waitToWriteReportQue.putQ(reportJson);
			} else {
				int size = sendRequest.getSize();
				// A size of 3 queues msgIds smsId_mdn_0, _1 and _2, one per segment; a size of 0
				// queues nothing.
				for (int j = 0; j < size; j++) {
					msgId = smsId + "_" + mdn + "_" + j;
					DeliverReport deliverReport = new DeliverReport(0L, mdn, callMdn, msgId, desc, reportTime);
					String reportJson = JSON.toJSONString(deliverReport);
					this.waitToWriteReportQue.putQ(reportJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Queues an inbound reply as DeliverReply JSON. Exceptions other than the date parse failure
	 * are not caught here and reach the caller.
	 */
	public void writerReply(String mdn, String content, String callMdn, String reply_time, boolean readcache) {
		String replytime = reply_time;
		// Accepts "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss" and rewrites either to the 14-digit
		// form. An empty, null or unparseable time becomes the current time.
		if ((reply_time != null) && (!"".equals(reply_time))) {
			try {
				replytime = dft.format(DateUtils.parseDate(reply_time, new String[] { "yyyy-MM-dd HH:mm:ss",
						"yyyyMMddHHmmss" }));
			} catch (ParseException e) {
				e.printStackTrace();
				replytime = dft.format(new Date());
			}
		} else {
			replytime = dft.format(new Date());
		}

		// With readcache set, a non-empty cached call_<channelId>_<mdn> value replaces the callMdn
		// passed in.
		if (readcache) {
			String callmdn_key = "call_" + channelId + "_" + mdn;
			String newCallMdn = JedisUtil.get(callmdn_key);
			if ((newCallMdn != null) && (!"".equals(newCallMdn)))
				callMdn = newCallMdn;
		}
		String key = "ck_r_" + channelId + "_" + mdn;

		// A stored routing value for this number is used once: it is read, passed along with the
		// reply, then deleted. A missing or empty value, or the literal text "null", routes with
		// an empty string.
		String relChannel = JedisUtil.get(key);
		if ((StringUtil.isNullOrEmpty(relChannel)) || ("null".equals(relChannel))) {
			relChannel = "";
		} else {
			log.info("get topic key:" + key + ",value:" + relChannel);
			JedisUtil.del(key);
			log.info("del topic key:" + key + ",value:" + relChannel);
		}

		// Every reply carries the fixed msgId "0".
		String msgId = "0";
		DeliverReply deliverReply = new DeliverReply(mdn, content, callMdn, msgId, replytime);
		String replyJson = JSON.toJSONString(deliverReply);
		this.waitToWriteReplyRespQue.putQ(replyJson, relChannel);
	}

	/**
	 * Queues a DeliverNotify through putQ. The four-argument writerNotifySms differs only in
	 * calling putQSms.
	 */
	public void writerNotify(String result, String desc, String tid, String notifyTime) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, this.channelId);
			String notifyJson = JSON.toJSONString(deliverNotify);
			this.waitToWriteNotifyQue.putQ(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(tid + "_" + e.getMessage(), e);
		}
	}

	public void writerNotifySms(String result, String desc, String tid, String notifyTime) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(desc, tid, result, notifyTime, this.channelId);
			String notifyJson = JSON.toJSONString(deliverNotify);
			this.waitToWriteNotifyQue.putQSms(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(tid + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Adds local_template. This DeliverNotify constructor takes tid, result and desc in a
	 * different order from the one used above.
	 */
	public void writerNotifySms(String result, String desc, String tid, String notifyTime, String local_template) {
		try {
			DeliverNotify deliverNotify = new DeliverNotify(tid, result, desc, local_template, notifyTime,
					this.channelId);
			String notifyJson = JSON.toJSONString(deliverNotify);
			this.waitToWriteNotifyQue.putQSms(notifyJson);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(tid + "_" + e.getMessage(), e);
		}
	}

	public JSONObject getParam() {
		return this.param;
	}

	/**
	 * Copies channelId and prefix from the configuration into the report and reply queues.
	 * channel_key reaches the report queue only when it is present and non-empty.
	 */
	@Override
	public void setParam(JSONObject param) {
		this.param = param;
		this.channelId = param.getString("channelId");
		String prefix = param.getString("prefix");
		this.waitToWriteReportQue.setChannelId(this.channelId);
		log.info("channelId:" + this.channelId + ",set param:" + param);
		if ((param != null) && (param.containsKey("channel_key"))
				&& (param.getString("channel_key") != null)
				&& (!"".equals(param.getString("channel_key")))) {
			String channel_key = param.getString("channel_key");
			log.info("channelId:" + this.channelId + ",set channel_key:" + channel_key);
			this.waitToWriteReportQue.setChannel_key(channel_key);
		}

		this.waitToWriteReplyRespQue.setChannelId(this.channelId, prefix);
	}

	/**
	 * Counts reports per channel per second, under rs_<channelId>_<second> for result "0" and rf_
	 * otherwise. The first increment in a second returns 1, which sets a 180-second expiry and
	 * pushes the key once onto sms_channel_report_speed; later increments are only logged.
	 * Example: channel 7 at epoch second 1000 with result "2" increments rf_7_1000.
	 */
	private void getSpeed(String channelId, String result) {
		long currentsecond = System.currentTimeMillis() / 1000L;
		String key = "rs_" + channelId + "_" + currentsecond;
		if (!"0".equals(result))
			key = "rf_" + channelId + "_" + currentsecond;
		long value = JedisUtil.incr(key);
		if (value == 1L) {
			JedisUtil.expire(key, 180);
			JedisUtil.lpush("sms_channel_report_speed", key);
		} else {
			log.info(key + ":" + value);
		}
	}
}
