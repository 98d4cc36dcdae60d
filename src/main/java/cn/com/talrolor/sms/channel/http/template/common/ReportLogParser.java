/*
 * Turns one pushed status report JSON object into a writerReport call.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;
import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

/**
 * 推送状态报告 {"smsId","mdn","stat","reportTime"}
 */
public class ReportLogParser extends LogParser {

	@Override
	public void parseMsg(String msg) {
		JSONObject json = JSONObject.parseObject(msg);
		String stat = json.getString("stat");
		// Only a stat equal to DELIVRD maps to result "0"; any other stat, null included, maps to
		// "1", and the raw stat is kept as the description.
		writerReport(AbstractBaseReceive.DELIVRD.equals(stat) ? "0" : "1", stat, json.getString("smsId"),
				json.getString("mdn"), json.getString("reportTime"));
	}
}
