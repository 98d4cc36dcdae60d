/*
 * Parses a template review notice and hands its fields to the overridable writer, so subclasses
 * change only which writer family receives them.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 短信模板审核通知 {"result","desc","tid","notifyTime"} and an optional local_template.
 */
public class SmsNotifyLogParser extends LogParser {

	@Override
	public void parseMsg(String msg) {
		JSONObject json = JSONObject.parseObject(msg);
		writer(json.getString("result"), json.getString("desc"), json.getString("tid"), json.getString("notifyTime"),
				json.getString("local_template"));
	}

	/**
	 * The hook the AIM and MMS parsers override; parseMsg stays shared, so they read the same five
	 * keys.
	 */
	protected void writer(String result, String desc, String tid, String notifyTime, String local_template) {
		// Blank means null, empty or whitespace; then the four-argument form is used and no
		// template id is written.
		if (StringUtils.isBlank(local_template)) {
			writerNotifySms(result, desc, tid, notifyTime);
		} else {
			writerNotifySms(result, desc, tid, notifyTime, local_template);
		}
	}
}
