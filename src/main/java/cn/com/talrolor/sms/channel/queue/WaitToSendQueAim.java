/*
 * Takes a channel param in its constructor and keeps nothing.
 */
package cn.com.talrolor.sms.channel.queue;

import com.alibaba.fastjson.JSONObject;

public class WaitToSendQueAim {

	public WaitToSendQueAim(JSONObject param){
	}

}
