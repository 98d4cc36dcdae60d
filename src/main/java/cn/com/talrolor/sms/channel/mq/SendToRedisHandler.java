/*
 * Publishes messages by LPUSHing them onto a Redis list in DB 0 and is built once as an eager
 * singleton. The topic comes from the argument when given, otherwise from config key topic; tag
 * and key are accepted but not used. Each overload returns true after the push and false after
 * logging any exception.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendToRedisHandler implements SendToMQInterface{
	
	private static Logger logger = LoggerFactory.getLogger(SendToRedisHandler.class);
	
	private static SendToRedisHandler  instance = new SendToRedisHandler();

	
	public static SendToRedisHandler getInstance(){
		return instance;
	}

	private SendToRedisHandler() {
		logger.info("SenderToMQ start succ");
	}
	
	@Override
	public boolean send(String json){
		try {
			String topic = SystemMessage.getString("topic");
			// len is the list length after the push. A reader using RPOP on the other end gets
			// entries oldest first.
			long len = JedisUtil.lpush(0,topic, json);
			logger.info("len:"+len+",topic:"+topic+","+json);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(json+"_"+e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean send(String msg,String topic,String tag) {
		try {
			long len = JedisUtil.lpush(0,topic, msg);
			logger.info("len:"+len+",topic:"+topic+","+msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean send(String msg,String tag) {
		try {
			String topic = SystemMessage.getString("topic");
			long len = JedisUtil.lpush(0,topic, msg);
			logger.info("len:"+len+",topic:"+topic+","+msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean send(String msg, String topic, String tag, String key) {
		try {
			long len = JedisUtil.lpush(0,topic, msg);
			logger.info("len:"+len+",topic:"+topic+","+msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(msg+"_"+e.getMessage(), e);
		}
		return false;
	}
	
	
	
}
