/*
 * Carries one template review notification as a serializable value object: tid, stat, desc, local
 * template id, notify time and channel id. The values come from one of two constructors or from
 * the setters.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class DeliverNotify  implements Serializable{
	private static final long serialVersionUID = -324066910200028558L;
	private String tid;
	private String stat;
	private String desc;
	private String local_template;//本地模板id
	private String notifyTime;
	private String channelid;
	public DeliverNotify(){}
	/**
	 * Takes desc first and leaves local_template null. Its argument order differs from the
	 * six-argument constructor, where tid comes first and desc third, so callers moving between
	 * the two must reorder the strings.
	 */
	public DeliverNotify(String desc,String tid,String stat,String notifyTime,String channelid){
		this.desc = desc;
		this.tid = tid;
		this.stat = stat;
		this.notifyTime = notifyTime;
		this.channelid = channelid;
	}
	
	public  DeliverNotify(String tid,String stat,String desc,String local_template,String notifyTime,String channelid){
		this.tid = tid;
		this.stat = stat;
		this.desc = desc;
		this.local_template = local_template;
		this.notifyTime = notifyTime;
		this.channelid = channelid;
	}
	public String getLocal_template() {
		return local_template;
	}
	public void setLocal_template(String local_template) {
		this.local_template = local_template;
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
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getNotifyTime() {
		return notifyTime;
	}
	public void setNotifyTime(String notifyTime) {
		this.notifyTime = notifyTime;
	}
	/**
	 * Static accessor that returns the serialization version constant; calling it has no effect on
	 * how objects are serialized.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getChannelid() {
		return channelid;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}
	
	

}
