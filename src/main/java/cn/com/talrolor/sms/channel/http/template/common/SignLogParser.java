/*
 * Routes a pushed signature notice to one of two writers, depending on its type field.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSONObject;

/**
 * 签名报备通知 {"type","result","reason","tid","notifyTime","local_signid"}: type signCrate is a
 * creation, any other a check.
 */
public class SignLogParser extends LogParser {

	@Override
	public void parseMsg(String msg) {
		JSONObject json = JSONObject.parseObject(msg);
		// A missing type yields null, which fails this comparison and takes the check branch; the
		// creation branch ignores reason and the check branch ignores local_signid.
		if ("signCrate".equals(json.getString("type"))) {
			writerCrateSign(json.getString("result"), json.getString("tid"), json.getString("notifyTime"),
					json.getString("local_signid"));
		} else {
			writerCheckSign(json.getString("result"), json.getString("reason"), json.getString("tid"),
					json.getString("notifyTime"));
		}
	}
}
