/*
 * Returns one cached sender, picked on the first call: the RocketMQ handler when config mq_type is
 * "rocket", else the Redis handler. An exception there is printed and null returned.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.SystemMessage;

public class MQFactory {
	
	private static SendToMQInterface mq = null;
	
	public static SendToMQInterface getInstance(){
		try {
			if(mq != null) {
				return mq;
			}else {
				String mq_type = SystemMessage.getString("mq_type");
				if(!mq_type.isEmpty() && "rocket".equals(mq_type)) {
					mq= SendToRocketMQHandler.getInstance();
				}else{
					mq= SendToRedisHandler.getInstance();
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mq;
	}
   
	
	
	
	
}
