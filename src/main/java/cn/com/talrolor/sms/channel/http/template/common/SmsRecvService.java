package cn.com.talrolor.sms.channel.http.template.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 拉取上行: posts account and password to the param's reply_url, which answers a JSON array of
 * {"mdn","content","callMdn","replyTime"}.
 */
public class SmsRecvService extends SmsRPTService {

	@Override
	public String recv() {
		return recv(param.getString("reply_url"));
	}

	@Override
	public String processResponse(String response) {
		JSONArray array = JSONArray.parseArray(response);
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			writerReply(json.getString("mdn"), json.getString("content"), json.getString("callMdn"),
					json.getString("replyTime"), true);
		}
		return "0";
	}
}
