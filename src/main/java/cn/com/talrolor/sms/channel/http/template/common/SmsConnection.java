/*
 * Holds the generic HTTP channel's send hooks: sendSms passes the send_url parameter to the base
 * class's two-argument sendSms, createRequestmap builds the form fields, and processResponse
 * parses the reply and records the submit through writerSubmit.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用HTTP通道: a form post (account, password, mdn, content, extend) to the param's send_url,
 * answered with {"result","desc","smsId"}.
 */
public class SmsConnection extends AbstractBaseConnection {

	@Override
	public String sendSms(SendRequest sendRequest) {
		return sendSms(param.getString("send_url"), sendRequest);
	}

	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		// Values are put as the getters return them; a null field becomes a null value in the map.
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", param.getString("account"));
		map.put("password", param.getString("password"));
		map.put("mdn", sendRequest.getMdn());
		map.put("content", sendRequest.getContent());
		map.put("extend", sendRequest.getExtend());
		return map;
	}

	@Override
	public String processResponse(SendRequest sendRequest, String res) {
		JSONObject json = JSONObject.parseObject(res);
		String result = json.getString("result");
		// 无smsId时为"0", 失败时由writerSubmit生成随机id
		String smsId = json.containsKey("smsId") ? json.getString("smsId") : "0";
		writerSubmit(sendRequest, result, json.getString("desc"), smsId, true);
		// The raw result code is returned unchanged, so the caller sees the channel's own code,
		// not a mapped one.
		return result;
	}
}
