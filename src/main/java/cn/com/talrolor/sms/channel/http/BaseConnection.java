/*
 * Contract for a channel's sender. The sendSms overloads take a SendRequest, optionally with a
 * URL, a charset and two flags, and return a status string. setParam and getParam hold the channel
 * configuration.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.bo.SendRequest;

import com.alibaba.fastjson.JSONObject;

public interface BaseConnection {
	public abstract String sendSms(SendRequest sendRequest);

	public abstract String sendSms(String url, SendRequest sendRequest);

	public abstract String sendSms(String url, SendRequest sendRequest, String charset);

	public abstract String sendSms(String url, SendRequest sendRequest, String charset, boolean firstFlag, boolean secondFlag);

	public abstract void setParam(JSONObject param);

	public abstract JSONObject getParam();
}
