/*
 * Turns each queued send message, given as JSON text, into a SendRequest and sends it through the
 * channel's BaseConnection unless a filter rejects it. parseMsg runs these steps in order.
 * processObject builds the request, and the callMdn prefix is stripped into the extend field.
 * limitWord blocks on content. limit applies the send window and per-number counters when the
 * sender allows it. Only then is sendSms called. Both filters return "1" to reject and "0" to
 * pass, and on rejection they write a failure record with code 95, 97 or 98 before parseMsg
 * returns.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.template.defaultfail.SmsConnection;
import cn.com.talrolor.sms.channel.main.ChannelMdnLimitHandler;
import cn.com.talrolor.sms.channel.main.ChannelWordLimitHandler;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSendLogParser extends LogParser {
	private static Logger logger = LoggerFactory.getLogger(SmsSendLogParser.class);
	/**
	 * Selects the channel's limit and word lists, and keys its counters unless limitname overrides
	 * that.
	 */
	private String channelId;
	private ChannelMdnLimitHandler limitHandler = ChannelMdnLimitHandler.getInstance();
	private ChannelWordLimitHandler wordHandler = ChannelWordLimitHandler.getInstance();
	/**
	 * sdf (yyyyMMdd) names the daily climit_ hashes. sdf2 (MMdd) names the e_ counters and ends
	 * the look-back loops. sdf1 (HHmmss) gives the clock value for the send window.
	 */
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat sdf2 = FastDateFormat.getInstance("MMdd");

	public static FastDateFormat sdf1 = FastDateFormat.getInstance("HHmmss");

	public SmsSendLogParser(String channelId, BaseConnection baseConnection) {
		this.channelId = channelId;
		this.baseConnection = baseConnection;
	}

	@Override
	public void parseMsg(String msg) {
		try {
			JSONObject json = JSONObject.parseObject(msg);
			SendRequest sendRequest = processObject(json);
			logger.info("msg:" + msg);
			if (sendRequest != null) {
				String srcId = "";
				// Example: prefix "1069" with callMdn "10691234" gives extend "1234". Only as many
				// characters as prefix has are cut, without checking that they match, and a
				// callMdn no longer than prefix gives "".
				String prefix = this.baseConnection.getParam().getString("prefix");
				String callMdn = sendRequest.getCallMdn();
				if ((prefix == null) || ("".equals(prefix))) {
					srcId = callMdn;
				} else if ((callMdn != null) && (callMdn.length() > prefix.length())) {
					srcId = callMdn.substring(prefix.length());
				}
				sendRequest.setExtend(srcId);

				String result = limitWord(json, sendRequest);
				if ("1".equals(result)) {
					return;
				}

				String spId = sendRequest.getSpId();
				// Limits are on by default. Only a non-empty is_open_channel_limit other than "1"
				// for this spId turns limit off.
				String is_open_channel_limit = "1";
				Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
				if ((spInfo != null) && (spInfo.get("is_open_channel_limit") != null)
						&& (!"".equals(spInfo.get("is_open_channel_limit")))) {
					is_open_channel_limit = spInfo.get("is_open_channel_limit");
				}

				if ("1".equals(is_open_channel_limit)) {
					result = limit(json, sendRequest);
					if ("1".equals(result)) {
						return;
					}
				}
				this.baseConnection.sendSms(sendRequest);
			} else {
				logger.warn("sendRequest is null");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
	}

	/**
	 * A missing or non-numeric size makes parseInt throw. The stack trace is then printed and null
	 * is returned, which parseMsg logs as a warning.
	 */
	public SendRequest processObject(JSONObject obj) {
		try {
			String spid = obj.getString("spId");

			String mdn = obj.getString("mdn");

			String content = obj.getString("content");

			String taskid = obj.getString("taskId");

			String callMdn = obj.getString("callMdn");

			String csize = obj.getString("size");
			String source = obj.getString("source");
			String sn = obj.getString("sn");
			String msgFmt = obj.getString("msgFmt");
			String again_send = obj.getString("again_send");
			String uid = obj.getString("uId");
			String channelTemplateId = obj.getString("remoteId");
			String price = obj.getString("price");
			String vars = obj.getString("vars");
			String fcid = obj.getString("fcid");
			String gid = obj.getString("gid");
			String selectType = obj.getString("selectType");
			String cmppCall = obj.getString("cmppCall");
			String apiType = obj.getString("apiType");

			int size = Integer.parseInt(csize);
			SendRequest sendRequest = new SendRequest(spid, mdn, content, taskid, callMdn, this.channelId, source, size, 0, sn, msgFmt,
					again_send, uid,channelTemplateId, price, vars, fcid, gid, selectType, cmppCall, apiType);

			logger.info("cid:" + this.channelId + ",spid:" + spid + ",taskid:" + taskid + ",mdn:" + mdn + ", callMdn:"
					+ callMdn + ", content:" + content + ", price:" + price + ", cTId:" + channelTemplateId + ",fcid:"
					+ fcid + ",gid:" + gid + ",selectType:" + selectType);

			return sendRequest;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "1" when the message must not be sent. Daily counters live under
	 * e_<cacheKey>_<MMdd><mdn>, and older counts also come from climit_<cacheKey>_<yyyyMMdd>
	 * hashes keyed by mdn. An exception returns whatever result held at that point.
	 */
	public String limit(JSONObject json, SendRequest sendRequest) {
		String result = "0";
		try {
			String mdn = json.getString("mdn");
			// A channel with no limit entry has no limit at all.
			Map<String, String> map = this.limitHandler.getChannelLimitMap().get(this.channelId);
			if ((map == null) || (map.size() <= 0))
				return result;
			logger.info(this.channelId + "," + map);
			String oneday = map.get("oneday");
			String threeday = map.get("threeday");
			String nday = map.get("nday");
			String ntimes = map.get("ntimes");
			String begin = map.get("begin");
			String end = map.get("end");
			String limitname = map.get("limitname");
			// Channels that share a limitname share counters.
			String cacheKey = this.channelId;
			if ((limitname != null) && (!"".equals(limitname)))
				cacheKey = limitname;
			// HHmmss is compared as a number with begin and end stripped of colons. For example,
			// "08:00:00" becomes 80000, so at 07:59:59 (75959) the message is rejected, before any
			// counter is touched.
			if ((((begin != null) && (!"".equals(begin))) || ((end != null) && (!"".equals(end))))) {
				String hour = sdf1.format(new Date());
				int hours = Integer.parseInt(hour);
				if ((begin != null) && (!"".equals(begin))) {
					begin = begin.replace(":", "");
					int begin1 = Integer.parseInt(begin);
					if (hours < begin1) {
						result = "1";
					}
				}

				if ((end != null) && (!"".equals(end))) {
					end = end.replace(":", "");
					int end1 = Integer.parseInt(end);
					if (hours > end1) {
						result = "1";
					}
				}
				if ("1".equals(result)) {
					SmsConnection.writerFailRecord(sendRequest, result, "97");
					return result;
				}
			}
			// Counting is skipped unless oneday, threeday, or both nday and ntimes are set.
			if ((((oneday == null) || ("".equals(oneday)))) && ((threeday == null) || ("".equals(threeday)))
					&& (((nday == null) || ("".equals(nday)) || ((ntimes == null) || ("".equals(ntimes)))))) {
				return result;
			}

			String day = sdf2.format(new Date());
			String key = "e_" + cacheKey + "_" + day + mdn;
			// The increment counts this message before the checks. A rejected message is taken
			// back by the decrement at the end.
			long val = JedisUtil.incr(key);

			// catchDay is how many days the counter must survive: 1, or 3 with threeday, or nday
			// when that is larger.
			int catchDay = 1;
			if ((threeday != null) && (!"".equals(threeday)))
				catchDay = 3;
			if ((nday != null) && (!"".equals(nday)) && (ntimes != null) && (!"".equals(ntimes))) {
				int ndayv = Integer.parseInt(nday);
				if (ndayv > catchDay) {
					catchDay = ndayv;
				}
			}
			if (val == 1L) {
				LocalDateTime localDateTime = LocalDateTime.now();
				int hour = localDateTime.getHour();
				// Expiry lasts until roughly the end of the window. With catchDay 3 and a first
				// send at hour 15, it is (72 - 15) * 3600 = 205200 seconds.
				int max_cache_time = (24 * catchDay - hour) * 60 * 60;
				JedisUtil.expire(key, max_cache_time);
			}

			if ((oneday != null) && (!"".equals(oneday))) {
				int limit = Integer.parseInt(oneday);
				if (val > limit) {
					result = "1";
				}
			}

			// Walks from two days ago up to, but not including, today, adding each day's climit_
			// hash value and e_ counter for this mdn to today's count. Example: limit 5, earlier
			// days 2 and 1, today 3 gives 6, which is over 5 and rejects.
			if ((!"1".equals(result)) && (threeday != null) && (!"".equals(threeday))) {
				int limit = Integer.parseInt(threeday);
				Calendar threeDayAgo = Calendar.getInstance();
				threeDayAgo.add(Calendar.DATE, -2);
				String time = sdf.format(threeDayAgo);
				String time1 = sdf2.format(threeDayAgo);
				int value = 0;
				while (!day.equals(time1)) {
					String key1 = "climit_" + cacheKey + "_" + time;
					String key3 = "e_" + cacheKey + "_" + time1 + mdn;
					String value1 = JedisUtil.hget(key1, mdn);
					String value3 = JedisUtil.get(key3);
					threeDayAgo.add(Calendar.DATE, 1);
					time = sdf.format(threeDayAgo.getTime());
					time1 = sdf2.format(threeDayAgo.getTime());

					if (value1 == null) {
						value1 = "0";
					}
					value1 = String
							.valueOf(Integer.parseInt(value1) + (value3 != null ? Integer.parseInt(value3) : 0));
					value += Integer.parseInt(value1);
				}

				val += value;
				if (val > limit) {
					result = "1";
				}
			}

			// Repeats the walk starting nday - 1 days back, so nday 5 sums four earlier days plus
			// val against ntimes.
			if ((!"1".equals(result)) && (nday != null) && (!"".equals(nday)) && (ntimes != null) && (!"".equals(ntimes))) {
				int limit = Integer.parseInt(ntimes);
				Calendar nDayAgo = Calendar.getInstance();
				nDayAgo.add(Calendar.DATE, 1 - Integer.parseInt(nday));
				String time = sdf.format(nDayAgo);
				String time1 = sdf2.format(nDayAgo);
				int value = 0;
				while (!day.equals(time1)) {
					String key1 = "climit_" + cacheKey + "_" + time;
					String key3 = "e_" + cacheKey + "_" + time1 + mdn;
					String value1 = JedisUtil.hget(key1, mdn);
					String value3 = JedisUtil.get(key3);
					nDayAgo.add(Calendar.DATE, 1);
					time = sdf.format(nDayAgo.getTime());
					time1 = sdf2.format(nDayAgo.getTime());

					if (value1 == null) {
						value1 = "0";
					}
					value1 = String
							.valueOf(Integer.parseInt(value1) + (value3 != null ? Integer.parseInt(value3) : 0));
					value += Integer.parseInt(value1);
				}

				val += value;
				if (val > limit) {
					result = "1";
				}
			}

			if (!"1".equals(result))
				return result;
			// A counter rejected the message: record the failure with code 98 and undo this
			// message's increment so it is not counted.
			SmsConnection.writerFailRecord(sendRequest, result, "98");
			JedisUtil.incrBy(key, -1L);
		} catch (Exception e) {
			logger.error(json + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns "1" and writes a failure with code 95 when a word in the channel's list matches the
	 * content. Matching runs on the content serialized as a JSON string literal, so it is quoted
	 * and has special characters escaped; a word with a quote or backslash is compared against
	 * that escaped form.
	 */
	public String limitWord(JSONObject json, SendRequest sendRequest) {
		String result = "0";
		try {
			String content = json.getString("content");

			String jsonString = JSON.toJSONString(content);

			List<String> list = this.wordHandler.getChannelWordMap().get(this.channelId);
			if ((list != null) && (list.size() > 0)) {
				for (int m = 0; m < list.size(); m++) {
					String w = list.get(m);
					if ((w != null) && (!"".equals(w))) {
						if (!w.contains("%;%")) {
							if (jsonString.contains(w)) {
								result = "1";
								break;
							}
						} else {
							// words joined by "%;%" only match when every part is present
							String[] sub_ws = w.split("%;%");
							if (sub_ws != null) {
								boolean allmatch = false;
								// Part order does not matter, so "a%;%b" also matches content that
								// holds b before a.
								for (int i = 0; i < sub_ws.length; i++) {
									String sub_w = sub_ws[i];
									if (jsonString.contains(sub_w)) {
										allmatch = true;
									} else {
										allmatch = false;
										break;
									}
								}
								if (allmatch) {
									result = "1";
									break;
								}
							}
						}
					}
				}
			}

			if (!"1".equals(result))
				return result;
			SmsConnection.writerFailRecord(sendRequest, result, "95");
		} catch (Exception e) {
			logger.error(json + "_" + e.getMessage(), e);
		}
		return result;
	}
}
