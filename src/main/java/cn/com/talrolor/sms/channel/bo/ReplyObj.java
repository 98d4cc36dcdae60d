/*
 * Holds one reply record as plain mutable fields (callMdn, mdn, message, replyTime, channelId,
 * prefix); unlike DeliverReply, it is not Serializable.
 */
package cn.com.talrolor.sms.channel.bo;

public class ReplyObj {

	/**
	 * The first five fields start as empty strings while prefix starts null. A default-constructed
	 * object therefore returns "" from most getters but null from getPrefix.
	 */
	private String callMdn= "";
	private String mdn= "";
	private String message= "";
	private String replyTime= "";
	private String channelId = "";
	private String prefix;
	
	public ReplyObj(){
		
	}
	/**
	 * Overwrites every default, so passing null here replaces the empty-string start values.
	 */
	public ReplyObj(String callMdn, String mdn, String message, String replyTime, String channelId,
                    String prefix) {
		super();
		this.callMdn = callMdn;
		this.mdn = mdn;
		this.message = message;
		this.replyTime = replyTime;
		this.channelId = channelId;
		this.prefix = prefix;
	}
	
	public String getCallMdn() {
		return callMdn;
	}
	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getReplyTime() {
		return replyTime;
	}
	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	
}
