/*
 * Carries one serializable signature review notification: type, tid, stat, an optional reason,
 * local signature id, notify time and channel id.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class DeliverSign implements Serializable {
	/**
	 * Fixed at 1L. Under standard Java serialization, adding fields without changing this value
	 * still lets older serialized forms load, with the new fields left null.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String tid;
	private String stat;
	/**
	 * Neither constructor sets this field; only setReason fills it, so it is null on any object
	 * built without that call.
	 */
	private String reason;
	private String local_signid;
	private String notifyTime;
	private String channelid;
	
	public DeliverSign(){
		 
	}
	
	/**
	 * Leaves local_signid and reason null.
	 */
	public DeliverSign( String type, String tid, String stat, String notifyTime, String channelid) {
		this.type = type;
		this.tid = tid;
		this.stat = stat;
		this.notifyTime = notifyTime;
		this.channelid = channelid;
	}
	
	/**
	 * Same as the five-argument form plus local_signid, which sits between stat and notifyTime in
	 * the parameter list.
	 */
	public DeliverSign( String type, String tid, String stat,String local_signid, String notifyTime, String channelid) {
		this.type = type;
		this.tid = tid;
		this.stat = stat;
		this.local_signid = local_signid;
		this.notifyTime = notifyTime;
		this.channelid = channelid;
	}
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getLocal_signid() {
		return local_signid;
	}
	public void setLocal_signid(String local_signid) {
		this.local_signid = local_signid;
  	}
	public String getNotifyTime() {
		return notifyTime;
	}
	public void setNotifyTime(String notifyTime) {
		this.notifyTime = notifyTime;
	}
	public String getChannelid() {
		return channelid;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}   
	
	
}
