/*
 * Holds one serializable reply record: mdn, callMdn, the reply content, msgId and replyTime, set
 * through the constructors or the setters.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class DeliverReply implements Serializable {
	private static final long serialVersionUID = -4217846464711000425L;
	/**
	 * callMdn and mdn start as empty strings, not null, but both constructors overwrite them with
	 * whatever is passed, null included.
	 */
	private String callMdn= "";
	private String mdn= "";
	/*
	 * 回复内容
	 */
	private String content= null;
	private String msgId;
	private String replyTime;
	
	//构造函数
	public DeliverReply(){
		
	}
	/**
	 * Leaves replyTime null; use the five-argument form when that value is available.
	 */
	public DeliverReply(String mdn,String content,String callMdn,String msgId){
		this.mdn=mdn;
		this.content = content;
		this.callMdn = callMdn;
		this.msgId = msgId;
		
	}
	public DeliverReply(String mdn,String content,String callMdn,String msgId,String replyTime){
		this.mdn=mdn;
		this.content = content;
		this.callMdn = callMdn;
		this.msgId = msgId;
		this.replyTime = replyTime;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}



	
}
