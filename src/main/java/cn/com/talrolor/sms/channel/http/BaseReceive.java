/*
 * Contract for polling a channel: recv or recvJson fetch from a URL with an optional charset,
 * recv() takes no arguments, and setParam supplies configuration.
 */
package cn.com.talrolor.sms.channel.http;

import com.alibaba.fastjson.JSONObject;

public interface BaseReceive {
	public abstract String recv(String url, String charset);

	public abstract String recv(String url);

	public abstract String recvJson(String url, String charset);

	public abstract String recvJson(String url);

	public abstract String recv();

	public abstract void setParam(JSONObject param);
}
