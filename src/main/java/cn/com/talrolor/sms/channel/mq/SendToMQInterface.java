/*
 * Contract for publishing a string message, optionally with topic, tag and sharding key; each call
 * reports success as a boolean.
 */
package cn.com.talrolor.sms.channel.mq;

public abstract interface SendToMQInterface {
	
	public abstract boolean send(String msg,String topic,String tag);	
	
	public abstract boolean send(String msg,String topic,String tag,String shardingKey);	
	
	public abstract boolean send(String msg);	
	
	public abstract boolean send(String msg,String tag);	



}
