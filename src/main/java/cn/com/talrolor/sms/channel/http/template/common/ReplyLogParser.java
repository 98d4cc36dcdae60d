/*
 * Reads one pushed reply JSON object and passes its four fields, plus the flag true, to
 * writerReply; a missing key gives null for that field.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

/**
 * 推送上行 {"mdn","content","callMdn","replyTime"}
 */
public class ReplyLogParser extends LogParser {

	@Override
	public void parseMsg(String msg) {
		JSONObject json = JSONObject.parseObject(msg);
		writerReply(json.getString("mdn"), json.getString("content"), json.getString("callMdn"),
				json.getString("replyTime"), true);
	}
}
