/*
 * Carries one outbound send job: addressing fields (spId, mdn, callMdn, channelId), the body as
 * text or bytes, size and num counters, template and price data, and the result fields result,
 * msgId and result_resc. It is serializable. It is built either by one of two long positional
 * constructors or by the no-argument constructor plus setters. Result, msgId, result_resc,
 * sendTime, reNum, sequenceId, contentByte, extend and arriveTimeOut are reached only through
 * setters.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class SendRequest implements Serializable{
	
	private static final long serialVersionUID = 2282851745621062057L;
	/**
	 * Most String fields start as empty strings. However, sn, msgFmt, result, msgId, result_resc,
	 * again_send, channelTemplateId, price, vars, gid, fcid, extend and selectType start null, so
	 * code reading those needs null checks.
	 */
	private String spId = "";
	private String taskId = "";
	private String callMdn = "";
	private String mdn = "";
	private String content = "";
	/**
	 * Null until setContentByte is called. The getter returns this same array object rather than a
	 * copy, so changes made by one caller are seen by every other holder of this request.
	 */
	private byte[] contentByte =null;
	/**
	 * Starts at 1 only on the no-argument path; both positional constructors replace it with the
	 * passed value, including 0.
	 */
	private int size = 1;
	/**
	 * Has no initializer and so reads 0 until a constructor or setNum assigns it.
	 */
	private int num;
	private long sendTime = 0;
	private int reNum = 0;
	private String channelId = "";
	private String sequenceId = "";
	private String source = "";
	private String sn;  
	private String msgFmt;
	private String result;
	private String msgId;
	private String result_resc;
	private String again_send;
	private String channelTemplateId;
	private String userId = "";
	private String price;

	private String vars;
	private String gid;
	private String fcid;
	private String extend;
	private String selectType;
	private String cmppCall = "";
	private String apiType = "";
	private String arriveTimeOut = "";

	public String getCmppCall() {
		return cmppCall;
	}

	public void setCmppCall(String cmppCall) {
		this.cmppCall = cmppCall;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}
	
	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getVars() {
		return vars;
	}

	public void setVars(String vars) {
		this.vars = vars;
	}

	public SendRequest(){
		
	}
	/**
	 * Assigns the twenty-one arguments to fields in order, with uid stored in userId. extend,
	 * sequenceId, sendTime, reNum, contentByte and arriveTimeOut keep their defaults.
	 */
	public SendRequest(String spId,String mdn,String content,String taskId,String callMdn,String channelId,String source,int size,int num,String sn,String msgFmt,String again_send,String uid,String channelTemplateId, String price, String vars,String fcid,String gid,String selectType,String cmppCall,String apiType){
		this.spId = spId;
		this.mdn = mdn;
		this.content = content;
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn=sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.userId = uid;
		this.channelTemplateId = channelTemplateId;
		this.price = price;
		this.vars = vars;
		this.fcid = fcid;
		this.gid=gid;
		this.selectType=selectType;
		this.cmppCall = cmppCall;
		this.apiType = apiType;
	}
	
	/**
	 * Same as the longer constructor but without vars and selectType, which stay null. The later
	 * positions shift, so fcid directly follows price and cmppCall directly follows gid.
	 */
	public SendRequest(String spId,String mdn,String content,String taskId,String callMdn,String channelId,String source,int size,int num,String sn,String msgFmt,String again_send,String uid,String channelTemplateId, String price,String fcid,String gid,String cmppCall,String apiType){
		this.spId = spId;
		this.mdn = mdn;
		this.content = content;
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn=sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.userId = uid;
		this.channelTemplateId = channelTemplateId;
		this.price = price;

		this.fcid = fcid;
		this.gid=gid;
		this.cmppCall = cmppCall;
		this.apiType = apiType;
	}
	public String getChannelId() {
		return channelId;
	}

	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getFcid() {
		return fcid;
	}
	public void setFcid(String fcid) {
		this.fcid = fcid;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public byte[] getContentByte() {
		return contentByte;
	}
	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	/**
	 * sequenceId starts as an empty string and neither constructor sets it, so getSequenceId
	 * returns "" until this setter is called.
	 */
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}
	public String getSequenceId() {
		return sequenceId;
	}
	public String getSn() {
		return sn;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getMsgFmt() {
		return msgFmt;
	}
	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	/**
	 * Reads 0 unless setSendTime has stored another value; no constructor touches it.
	 */
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public int getReNum() {
		return reNum;
	}
	public void setReNum(int reNum) {
		this.reNum = reNum;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getResult_resc() {
		return result_resc;
	}

	public void setResult_resc(String result_resc) {
		this.result_resc = result_resc;
	}

	public String getAgain_send() {
		return again_send;
	}

	public void setAgain_send(String again_send) {
		this.again_send = again_send;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChannelTemplateId() {
		return channelTemplateId;
	}

	public void setChannelTemplateId(String channelTemplateId) {
		this.channelTemplateId = channelTemplateId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	/**
	 * Starts as an empty string here, whereas the field of the same name in DeliverReport starts
	 * null.
	 */
	public String getArriveTimeOut() {
		return arriveTimeOut;
	}

	public void setArriveTimeOut(String arriveTimeOut) {
		this.arriveTimeOut = arriveTimeOut;
	} 
	
}
