/*
 * Counts network failures and, once a configured count is passed, publishes an alarm record and a
 * connect_status change through MQFactory, at most once per configured interval. recover resets
 * the count and publishes the status back to 0. fail_num and lastAlarmTime are plain instance
 * fields with no locking, shared by every channelId passed to the same instance.
 */
package cn.com.talrolor.sms.channel.util;

import cn.com.talrolor.sms.channel.mq.MQFactory;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述 网络异常告警处理
 */
public class AlarmUtil {
	
	private static Logger log = LoggerFactory.getLogger(AlarmUtil.class);
	private int fail_num=0;
	private long lastAlarmTime=0;

	/**
	 * @描述 网络异常告警
	 * @param channelId 通道id
	 */
	public void alarm(String channelId) {
		try {
			// Counted before the config lookup, so failures keep adding up even while no config
			// exists and nothing is sent.
			fail_num++;
			String json_str = JedisUtil.hget("channel_network_alarm_config", channelId);
			// The per-channel JSON config comes from the channel_network_alarm_config hash, looked
			// up by channelId; without it no alarm is ever raised.
			if(null == json_str || "".equals(json_str)) {
				return;
			}
			JSONObject json = JSONObject.parseObject(json_str);

			String continuous_num = json.getString("continuous_num");
			String alarm_content = json.getString("alarm_content");
			String alarm_object_type = json.getString("alarm_object_type");
			String network_interval_time = json.getString("network_interval_time");
			if(alarm_object_type==null){
				alarm_object_type="1";
			}

			if(null == continuous_num || "".equals(continuous_num)) {
				continuous_num = "10";
			}

			if(null == network_interval_time || "".equals(network_interval_time)) {
				network_interval_time = "5";
			}

			if(null == alarm_content) {
				alarm_content = String.format(SystemMessage.getString("network_alarm_content"), channelId,continuous_num);
			}

			// Strict greater-than: with the default 10, the 11th failure since the last recover is
			// the first that can alarm, and later failures alarm again each time the interval has
			// passed.
			if(fail_num>Integer.valueOf(continuous_num.trim())){
				long now = System.currentTimeMillis();
				// lastAlarmTime starts at 0, so the first check passes; with the default 5 the gap
				// must exceed 300000 ms. A non-numeric value throws, is caught below, and nothing
				// is sent.
				if(now-lastAlarmTime> Integer.valueOf(network_interval_time)*60*1000) {

					JSONObject alarm_json = new JSONObject();
					alarm_json.put("alarmType", "3");
					alarm_json.put("msgType", "1");
					alarm_json.put("alarmObjectType", alarm_object_type);
					alarm_json.put("alarmContent", alarm_content+"(通道id:"+channelId+")");
					boolean send_result = MQFactory.getInstance().send(alarm_json.toString(), "alarm_log","alarm");

					alarm_json = new JSONObject();
					alarm_json.put("msgType", "0");
					alarm_json.put("dbColName", "connect_status");
					alarm_json.put("channelId", channelId);
					alarm_json.put("status", "1");
					send_result = MQFactory.getInstance().send(alarm_json.toString(), "alarm_log","alarm");

					// recover leaves this untouched, so after a recovery a new alarm still waits
					// out the interval counted from the previous one.
					lastAlarmTime=System.currentTimeMillis();
					log.info("channelId:"+channelId+",network alarm");
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @描述 网络恢复
	 * @param channelId 通道id
	 */
	public void recover(String channelId) {
		try {
			// The status 0 update is sent on every call, whether or not an alarm was raised
			// before.
			fail_num=0;
			JSONObject alarm_json = new JSONObject();
			alarm_json.put("msgType", "0");
			alarm_json.put("dbColName", "connect_status");
			alarm_json.put("channelId", channelId);
			alarm_json.put("status", "0");
			boolean send_result = MQFactory.getInstance().send(alarm_json.toString(), "alarm_log","alarm");
			log.info("send_result:"+send_result+",alarm_topic:"+alarm_json.toString());
			log.info("channelId:"+channelId+",network recover");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
