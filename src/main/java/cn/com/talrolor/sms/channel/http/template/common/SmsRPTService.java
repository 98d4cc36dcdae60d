/*
 * Supplies the URL and form fields for a status report pull, then writes each report found in the
 * JSON array that comes back.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.http.AbstractBaseReceive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 拉取状态报告: posts account and password to the param's report_url, which answers a JSON array
 * of {"smsId","mdn","stat","reportTime"}.
 */
public class SmsRPTService extends AbstractBaseReceive {

	@Override
	public String recv() {
		return recv(param.getString("report_url"));
	}

	@Override
	public Map<String, String> createRequestmap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", param.getString("account"));
		map.put("password", param.getString("password"));
		return map;
	}

	@Override
	public String processResponse(String response) {
		JSONArray array = JSONArray.parseArray(response);
		// Each element becomes one writerReport call with the same DELIVRD-to-"0" mapping as the
		// pushed report parser; an empty array writes nothing.
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			String stat = json.getString("stat");
			writerReport(DELIVRD.equals(stat) ? "0" : "1", stat, json.getString("smsId"), json.getString("mdn"),
					json.getString("reportTime"));
		}
		// Returns "0" whatever the individual statuses were.
		return "0";
	}
}
