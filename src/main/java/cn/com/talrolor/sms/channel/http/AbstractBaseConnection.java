/*
 * Base class for HTTP SMS channels: a subclass builds the request parameters from a SendRequest
 * and interprets the gateway's reply, and this class does the sending and the bookkeeping in
 * between. Each sendSms-style method calls createRequestmap, posts the map as a form, JSON or XML,
 * then hands the raw reply (or a timeout placeholder) to processResponse. Subclasses then call a
 * writerSubmit variant. It splits the request into one record per phone number and per message
 * part, caches lookup keys through JedisUtil, and queues each record as JSON on
 * waitToWriteSubmitRespQue. setParam must run before any of this so that channelId and the queue's
 * channel id are set.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.queue.WaitToWriteSubmitRespQue;
import cn.com.talrolor.sms.channel.util.HttpClient3Util;
import cn.com.talrolor.sms.channel.util.HttpClientUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.MD5Util;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only parameter building and response parsing; by the contract of
 * processResponse, a result of "0" means success and anything else failure, and the writerSubmit
 * methods rely on that "0".
 */
public abstract class  AbstractBaseConnection implements BaseConnection{
	private static Logger log = LoggerFactory.getLogger(AbstractBaseConnection.class);
	/**
	 * Starts empty and is replaced by the "channelId" entry when setParam runs; it prefixes every
	 * log line and is the value stored under the ck_r_ keys.
	 */
	public String channelId = "";
	/**
	 * Built during field initialisation, while channelId is still "", so the queue only learns the
	 * real channel id through the setChannelId call in setParam.
	 */
	public WaitToWriteSubmitRespQue waitToWriteSubmitRespQue=new WaitToWriteSubmitRespQue(channelId);
	/**
	 * Read once when the class loads and shared by all channels; it is parsed with Integer.valueOf
	 * on each use as the expiry for cached keys, so a non-numeric value throws inside writerSubmit
	 * and is caught there.
	 */
	public static String  expired = SystemMessage.getString("expired");
	/**
	 * Channel configuration given to setParam; an optional non-empty "channel_key" entry replaces
	 * channelId in every Redis key the writerSubmit methods build.
	 */
	protected JSONObject param;

	/**
	 * 生成参数
	 * 
	 * @param sendRequest
	 * @return
	 */
	public abstract Map<String, String> createRequestmap(SendRequest sendRequest);

	/**
	 * 处理返回的结果集 res:表示各通道的状态报告 返回0表示成功，其他表示失败
	 * 
	 * @param res
	 * @return
	 */
	public abstract String processResponse(SendRequest sendRequest, String res);

	@Override
	public String sendSms(String send_url, SendRequest sendRequest) {
		// Plain form post in UTF-8; see the five-argument overload for the actual flow.
		String charset = "utf-8";
		return sendSms(send_url, sendRequest, charset);
	}
	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset) {
		// Defaults to a form-encoded post without Base64, so the isJson branch of the full
		// overload is not taken.
		return sendSms(send_url, sendRequest, charset, false, false);
	}

	@Override
	public String sendSms(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64) {
		// Returned unchanged when the number is empty or null, when createRequestmap returns null,
		// or when processResponse throws.
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		// createRequestmap runs before the number check, so the subclass builds parameters even
		// for a request that is then dropped.
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			// Placeholder passed to processResponse when the post throws, so every subclass's
			// parser must accept this JSON shape besides the gateway's own replies.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				if (isJson) {
					// The map is serialised to a JSON string and parsed back to get a JSONObject
					// with the same keys and values for the JSON post.
					JSONObject paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
					resp = HttpClientUtil.post(send_url, paramJson, charset, isBase64);
				} else {
					resp = HttpClientUtil.post(send_url, param_map, charset);
				}
				log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + Thread.currentThread().getName() + 
						",sendurl:" + send_url + 
						":param_map:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}

			// Kept in its own try so the reply, or the timeout placeholder, is still processed
			// after a failed post, and a parsing error cannot escape to the caller.
			try {
				// 处理提交返回结果
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId +","+ Thread.currentThread().getName() + 
						",sendurl:" + send_url + 
						":param_map:" + param_map + ",processResponse:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			// Measured from before createRequestmap, so the logged time covers building, posting
			// and processing.
			long duration = System.currentTimeMillis() - begin;
			log.info(
					channelId + "," + send_url + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
	}

	/**
	 * Same flow as the five-argument sendSms, but contentType is passed to the JSON post; the form
	 * branch ignores it. Logs carry the URL rather than the thread name.
	 */
	public String sendSms(String send_url, SendRequest sendRequest, String charset, boolean isJson, boolean isBase64,
			String contentType) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			log.info(
					channelId + "," + send_url + ":param_map:" + JSONObject.parseObject(JSON.toJSONString(param_map)));
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				if (isJson) {
					JSONObject paramJson = JSONObject.parseObject(JSON.toJSONString(param_map));
					resp = HttpClientUtil.post(send_url, paramJson, charset, isBase64, contentType);
				} else {
					resp = HttpClientUtil.post(send_url, param_map, charset);
				}
				log.info(channelId + "," + send_url + ":resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + 
						":param_map:" + param_map + ",resp:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}

			try {
				// 处理提交返回结果
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + 
						":param_map:" + param_map + ",processResponse:"
						+ e.getMessage() + " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(
					channelId + "," + send_url + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
	}

	/**
	 * Same flow as sendSms, but always posts the map as a form through HttpClient3Util; there is
	 * no JSON or Base64 option.
	 */
	public String sendSms3(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			log.info(channelId + "," + Thread.currentThread().getName() + ":param_map:" + param_map);
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				resp = HttpClient3Util.post(send_url, param_map, charset);
				log.info(channelId + "," + Thread.currentThread().getName() + ":resp:" + resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + ":param_map:" + param_map + ",resp:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}
			try {
				// 处理提交返回结果
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + ":param_map:" + param_map + ",processResponse:" + e.getMessage()
						+ " (" + duration + "ms)", e);
			}
			long duration = System.currentTimeMillis() - begin;
			log.info(
					channelId + "," + send_url + ":param_map:" + param_map + ",resp:" + resp + " (" + duration + "ms)");
		}
		return result;
	}

	/**
	 * Always posts the parameters as JSON without Base64. The success log is written right after
	 * the post, and there is no closing summary log.
	 */
	public String sendSmsJson(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				// The map is converted to a JSONObject again here and once more for the log line
				// below.
				resp = HttpClientUtil.post(send_url, JSONObject.parseObject(JSON.toJSONString(param_map)), charset,
						false);
				long duration = System.currentTimeMillis() - begin;
				log.info(channelId + "," + send_url + ":param:" + JSONObject.parseObject(JSON.toJSONString(param_map))
						+ ",resp:" + resp + " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + ":param:" + param_map + ",resp:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}

			try {
				// 处理提交返回结果
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + "," + send_url + ":param:" + param_map + ",processResponse:" + e.getMessage() + " ("
						+ duration + "ms)", e);
			}
		}
		return result;
	}

	/**
	 * Posts an XML body that the subclass's createRequestmap must place under the "xml" key; other
	 * map entries are only logged, not sent.
	 */
	public String sendSmsXml(String send_url, SendRequest sendRequest, String charset) {
		String result = "1";
		String mdn = sendRequest.getMdn();
		long begin = System.currentTimeMillis();
		Map<String, String> param_map = createRequestmap(sendRequest);
		if (!"".equals(mdn) && mdn != null && param_map != null) {
			// Even for an XML channel the placeholder on failure is the JSON timeout string, so
			// processResponse sees JSON in that case.
			String resp = "{\"result\":\"99\",\"desc\":\"TIMEOUT\"}";
			try {
				String xml = param_map.get("xml");
				resp = HttpClientUtil.postXml(send_url, xml, charset);
				long duration = System.currentTimeMillis() - begin;
				log.info("sendurl:" + send_url + ",channelId:" + channelId + ",param:" + param_map + ",resp:" + resp
						+ " (" + duration + "ms)");
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error("sendurl:" + send_url + "," + channelId + ":param:" + param_map + ",resp:" + e.getMessage()
						+ " (" + duration + "ms)", e);
			}
			try {
				// 处理提交返回结果
				result = processResponse(sendRequest, resp);
			} catch (Exception e) {
				long duration = System.currentTimeMillis() - begin;
				log.error(channelId + ":param:" + param_map + ",processResponse:" + e.getMessage() + " (" + duration
						+ "ms)", e);
			}
		}
		return result;
	}

	/**
	 * 写入提交成功的返回信息 包含有多手机号进行拆分
	 * 
	 * @param sendRequest
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param cacheCallmdn
	 *            false 不缓存主叫号码 true缓存主叫号码
	 */
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn) {
		// Redis keys are built from channel_key, which is channelId unless param carries a
		// non-empty "channel_key".
		String channel_key = channelId;
		try {
			// A failed submit reported with smsId "0" gets a random UUID with its dashes removed
			// (32 hex characters), so its records get distinct msgIds instead of all starting with
			// "0".
			if (!"0".equals(result) && "0".equals(smsId)) {
				smsId = UUID.randomUUID().toString().trim().replaceAll("-", "");
			}
			if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}

			// Number of message parts; each phone number yields this many queued records, numbered
			// 0 to size-1, and none when size is 0.
			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			JSONArray vars = new JSONArray();
			// Per-number variables arrive as a JSON array string; blank input or the literal text
			// "null" leaves vars empty, so no content is changed.
			if (StringUtils.isNotBlank(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
                vars = JSONArray.parseArray(sendRequest.getVars());
            }
			if (mdn_str == null) {
				return;
			}
			// Comma-separated numbers are handled one by one, e.g. "13800000001,13800000002" gives
			// two numbers and, with size 2, four records.
			String[] mdns = mdn_str.split(",");
			// split drops trailing empty strings, so a value made only of commas yields an empty
			// array and nothing is written.
			if (mdns == null || mdns.length <= 0) {
				return;
			}
			for (int j = 0; j < mdns.length; j++) {
				String mdn = mdns[j];
				// The caller number is cached per recipient only on success and only when the
				// caller asks for it, expiring after expired seconds.
				if ("0".equals(result) && cacheCallmdn) {
					String callmdn_key = "call_" + channel_key + "_" + mdn;
					JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), Integer.valueOf(expired));
				}
				// With a channel_key configured, ck_r_<channel_key>_<mdn> records which channelId
				// sent to that number; the 259200-second (three-day) expiry is set only when the
				// set call returns true.
				if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
					String key = "ck_r_" + channel_key + "_" + mdn;
					boolean flag = JedisUtil.set(key, channelId);
					if (flag) {
						log.info("set topic key:" + key + ",value:" + channelId);
						JedisUtil.expire(key, 259200);
					}
				}
				for (int i = 0; i < size; i++) {
					// For example smsId "a1", mdn "13800000001" and part 1 give msgId
					// "a1_13800000001_1", and the arrive key "arv_<channel_key>_a1_13800000001_1".
					String msgId = smsId + "_" + mdn + "_" + i;
					String arrive_key = "arv_" + channel_key + "_" + msgId;
					// Each record is a fresh copy carrying this single number, the part index, the
					// msgId and the result, so the caller's request is left unchanged.
					SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
					if (!"0".equals(result)) {
						// The failure description is attached only when the result is not "0".
						sendRequest_new.setResult_resc(desc);
					}
					if (vars.size() > j) {
						// Vars are matched to mdns by position: var j is appended after "#" to
						// every part of mdn j. An mdn past the end of vars gets no var.
						sendRequest_new.setContent(sendRequest_new.getContent() + "#" + vars.getString(j));
					}
					String sendJson = JSON.toJSONString(sendRequest_new);
					// Only successful parts are stored under arrive_key, with expired as the
					// expiry; failed parts are only queued.
					if ("0".equals(result)) {
						JedisUtil.setObject(6, arrive_key, sendRequest_new, Integer.valueOf(expired));
					}
					// Every part is queued whatever the result, so success and failure records
					// both reach the submit-response queue.
					waitToWriteSubmitRespQue.putQ(sendJson);
				}
			}
		} catch (Exception e) {
			// An exception stops the loops part-way; records queued and keys set before it stay in
			// place, and the error is only logged.
			e.printStackTrace();
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * Same as the five-argument writerSubmit except that the msgId leaves out the phone number,
	 * while each record still carries its own number.
	 */
	public void writerSubmitWithoutMdn(SendRequest sendRequest, String result, String desc, String smsId,
			boolean cacheCallmdn) {
		String channel_key = channelId;
		try {
			if (!"0".equals(result) && "0".equals(smsId)) {
				smsId = UUID.randomUUID().toString().trim().replaceAll("-", "");
			}
			if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null
					&& !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}

			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			JSONArray vars = new JSONArray();
			if (StringUtils.isNotBlank(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
                vars = JSONArray.parseArray(sendRequest.getVars());
            }
			if (mdn_str == null) {
				return;
			}
			String[] mdns = mdn_str.split(",");
			if (mdns == null || mdns.length <= 0) {
				return;
			}
			for (int j = 0; j < mdns.length; j++) {
				String mdn = mdns[j];
				if ("0".equals(result) && cacheCallmdn) {
					String callmdn_key = "call_" + channel_key + "_" + mdn;
					JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), Integer.valueOf(expired));
				}
				if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null
						&& !"".equals(param.getString("channel_key"))) {
					String key = "ck_r_" + channel_key + "_" + mdn;
					boolean flag = JedisUtil.set(key, channelId);
					if (flag) {
						log.info("set topic key:" + key + ",value:" + channelId);
						JedisUtil.expire(key, 259200);
					}
				}
				for (int i = 0; i < size; i++) {
					// 短信标识中不含手机号
					String tmpMdn = "";
					// With smsId "a1" and part 0 the msgId is "a1__0" (two underscores), and it is
					// the same for every number in the request, so every number shares one arrive
					// key per part.
					String msgId = smsId + "_" + tmpMdn + "_" + i;
					String arrive_key = "arv_" + channel_key + "_" + msgId;
					SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
					if (!"0".equals(result)) {
						sendRequest_new.setResult_resc(desc);
					}
					if (vars.size() > j) {
						sendRequest_new.setContent(sendRequest_new.getContent() + "#" + vars.getString(j));
					}
					String sendJson = JSON.toJSONString(sendRequest_new);
					if ("0".equals(result)) {
						JedisUtil.setObject(6, arrive_key, sendRequest_new,
								Integer.valueOf(expired));
					}
					waitToWriteSubmitRespQue.putQ(sendJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入提交成功的返回信息 包含有多手机号进行拆分
	 * 
	 * @param sendRequest
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param cacheCallmdn
	 *            false 不缓存主叫号码 true缓存主叫号码
	 * @param isMd5
	 *            false 短信唯一标识不使用md5 true 短信唯一标识使用md5
	 */
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn,
			boolean isMd5) {
		// Same as the five-argument writerSubmit apart from how the msgId is formed when isMd5 is
		// true.
		String channel_key = channelId;
		try {
			if (!"0".equals(result) && "0".equals(smsId)) {
				smsId = UUID.randomUUID().toString().trim().replaceAll("-", "");
			}
			if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}

			int size = sendRequest.getSize();
			String mdn_str = sendRequest.getMdn();
			JSONArray vars = new JSONArray();
			if (StringUtils.isNotBlank(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
                vars = JSONArray.parseArray(sendRequest.getVars());
            }
			if (mdn_str == null) {
				return;
			}
			String[] mdns = mdn_str.split(",");
			if (mdns == null || mdns.length <= 0) {
				return;
			}
			for (int j = 0; j < mdns.length; j++) {
				String mdn = mdns[j];
				if ("0".equals(result) && cacheCallmdn) {
					String callmdn_key = "call_" + channel_key + "_" + mdn;
					JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), Integer.valueOf(expired));
				}
				if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
					String key = "ck_r_" + channel_key + "_" + mdn;
					boolean flag = JedisUtil.set(key, channelId);
					if (flag) {
						log.info("set topic key:" + key + ",value:" + channelId);
						JedisUtil.expire(key, 259200);
					}
				}
				for (int i = 0; i < size; i++) {
					String msgId = "";
					if (isMd5) {
						// The msgId is the MD5 of smsId, an underscore and the MD5 of the number,
						// followed by "_" and the part index; it therefore exposes no phone
						// number.
						msgId = MD5Util.getMD5(smsId + "_" + MD5Util.getMD5(mdn)) + "_" + i;
						log.info("msgId:" + msgId + ",smsId:" + smsId + ",mdn:" + mdn + ",mdnMD5:" +MD5Util.getMD5(mdn));
					} else {
						// Without MD5 the msgId has the same smsId_mdn_part form as in the other
						// writerSubmit methods.
						msgId = smsId + "_" + mdn + "_" + i;
					}
					String arrive_key = "arv_" + channel_key + "_" + msgId;
					SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
					if (!"0".equals(result)) {
						sendRequest_new.setResult_resc(desc);
					}
					if (vars.size() > j) {
						sendRequest_new.setContent(sendRequest_new.getContent() + "#" + vars.getString(j));
					}
					String sendJson = JSON.toJSONString(sendRequest_new);
					if ("0".equals(result)) {
						JedisUtil.setObject(6, arrive_key, sendRequest_new, Integer.valueOf(expired));
					}
					waitToWriteSubmitRespQue.putQ(sendJson);
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}

	/**
	 * 写入提交成功的返回信息 无多手机号拆分逻辑
	 * 
	 * @param sendRequest
	 * @param result
	 * @param desc
	 * @param smsId
	 * @param cacheCallmdn
	 *            false 不缓存主叫号码
	 * @param mdn
	 *            手机号码
	 */
	public void writerSubmit(SendRequest sendRequest, String result, String desc, String smsId, boolean cacheCallmdn,
			String mdn) {
		// Writes records for one given number only, with no splitting of the request's number
		// list; unlike the other writerSubmit methods it never swaps smsId "0" for a UUID.
		String channel_key = channelId;
		try {
			if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
				channel_key = param.getString("channel_key");
			}
			int size = sendRequest.getSize();
			JSONArray vars = new JSONArray();
			if (StringUtils.isNotBlank(sendRequest.getVars()) && !"null".equals(sendRequest.getVars())) {
                vars = JSONArray.parseArray(sendRequest.getVars());
            }
			// A null number writes nothing; the channel_key lookup and vars parsing above still
			// run first.
			if (mdn != null) {
				if ("0".equals(result) && cacheCallmdn) {
					String callmdn_key = "call_" + channel_key + "_" + mdn;
					JedisUtil.setex(callmdn_key, sendRequest.getCallMdn(), Integer.valueOf(expired));
				}
				if (param != null && param.containsKey("channel_key") && param.getString("channel_key") != null && !"".equals(param.getString("channel_key"))) {
					String key = "ck_r_" + channel_key + "_" + mdn;
					boolean flag = JedisUtil.set(key, channelId);
					if (flag) {
						log.info("set topic key:" + key + ",value:" + channelId);
						JedisUtil.expire(key, 259200);
					}
				}
				for (int i = 0; i < size; i++) {
					String msgId = smsId + "_" + mdn + "_" + i;
					String arrive_key = "arv_" + channel_key + "_" + msgId;
					SendRequest sendRequest_new = cloneSendRequest(sendRequest, mdn, i, msgId, result);
					if (!"0".equals(result)) {
						sendRequest_new.setResult_resc(desc);
					}
					// The variable is chosen by where this number sits in the request's comma
					// list, e.g. request "a,b,c" and mdn "b" give n = 1 and vars[1]; a repeated
					// number always resolves to its first position.
					if (vars.size() > 0) {
						List<String> mdns = Arrays.asList(sendRequest.getMdn().split(","));
						int n = mdns.indexOf(mdn);
						if (n < vars.size()) {
							sendRequest_new.setContent(sendRequest_new.getContent() + "#" + vars.getString(n));
						}
					}
					String sendJson = JSON.toJSONString(sendRequest_new);
					if ("0".equals(result)) {
						JedisUtil.setObject(6, arrive_key, sendRequest_new, Integer.valueOf(expired));
					}
					waitToWriteSubmitRespQue.putQ(sendJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId + "," + smsId + "_" + e.getMessage(), e);
		}
	}

	@Override
	public JSONObject getParam() {
		// Returns the same object given to setParam, or null before setParam has run.
		return param;
	}

	/**
	 * 设置发送类的参数
	 */
	@Override
	public void setParam(JSONObject param) {
		// Must run before any send or writerSubmit call, because channelId, the queue's channel id
		// and the channel_key override all come from this object.
		log.info("setParam.....");
		this.param = param;
		channelId = param.getString("channelId");
		// Needed because the queue was constructed while channelId was still empty.
		waitToWriteSubmitRespQue.setChannelId(channelId);
	}

	/**
	 * Builds one per-number, per-part record: the number and the part index come from the
	 * arguments and every other field is copied from the original request.
	 */
	private SendRequest cloneSendRequest(SendRequest sendRequest, String mdn, int num, String msgId, String result) {
		SendRequest sendRequest_new = new SendRequest(sendRequest.getSpId(), mdn, sendRequest.getContent(),
				sendRequest.getTaskId(), sendRequest.getCallMdn(), sendRequest.getChannelId(), sendRequest.getSource(),
				sendRequest.getSize(), num, sendRequest.getSn(), sendRequest.getMsgFmt(), sendRequest.getAgain_send(),
				sendRequest.getUserId(), sendRequest.getChannelTemplateId(), sendRequest.getPrice(), sendRequest.getFcid(), sendRequest.getGid(), sendRequest.getCmppCall(), sendRequest.getApiType());
		sendRequest_new.setResult(result);
		sendRequest_new.setMsgId(msgId);
		// The send time is the moment the record is built, so parts of the same request can carry
		// slightly different times.
		sendRequest_new.setSendTime(System.currentTimeMillis());
		return sendRequest_new;
	}
}
