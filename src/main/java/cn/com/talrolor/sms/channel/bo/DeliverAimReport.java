/*
 * Holds one delivery status report for a message as plain mutable fields, filled through setters
 * and read back through getters, with toString giving a one-line dump for logs. It has no
 * behaviour beyond storage. Every field starts null, and the boxed numeric fields stay null until
 * set, so code that unboxes them must check first. Unlike DeliverNotify, DeliverReport and
 * DeliverSign, the class does not implement Serializable.
 */
package cn.com.talrolor.sms.channel.bo;

public class DeliverAimReport {

	private String taskId;		//任务id
	private String spId;		//公司编号
	private String mdn;			//手机号
	private String tplId;		//云片id
	/**
	 * Boxed, so an unset result reads as null, and assigning getResult() to an int then throws
	 * NullPointerException.
	 */
	private Integer result;		//状态 0成功 1失败
	private String statDesc;	//状态报告描述
	/**
	 * Kept as a String, so arithmetic on it needs parsing with the yyyyMMddHHmmss pattern first.
	 * Fourteen-digit strings in that pattern do sort correctly in plain string order.
	 */
	private String createTime;	//报告下发时间 yyyyMMddHHmmss
	private String parseTime;	//报告到达 yyyyMMddHHmmss
	private String factoryType;	//服务商类型
	private String factoryTplId;
	private String aimUrl;
	private String msgId;
	private String msgType;
	private String chatbotId;
	private String channelId;
	/**
	 * Also boxed and null until setCountime is called, so the same unboxing caution applies.
	 */
	private Long countime;
	private String custId;
	private String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public Long getCountime() {
		return countime;
	}

	public void setCountime(Long countime) {
		this.countime = countime;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChatbotId() {
		return chatbotId;
	}

	public void setChatbotId(String chatbotId) {
		this.chatbotId = chatbotId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}

	public Integer getResult() {
		return result;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public String getStatDesc() {
		return statDesc;
	}

	public void setStatDesc(String statDesc) {
		this.statDesc = statDesc;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getParseTime() {
		return parseTime;
	}

	public void setParseTime(String parseTime) {
		this.parseTime = parseTime;
	}

	public String getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(String factoryType) {
		this.factoryType = factoryType;
	}

	public String getFactoryTplId() {
		return factoryTplId;
	}

	public void setFactoryTplId(String factoryTplId) {
		this.factoryTplId = factoryTplId;
	}

	public String getAimUrl() {
		return aimUrl;
	}

	public void setAimUrl(String aimUrl) {
		this.aimUrl = aimUrl;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * Builds the text by concatenation. String fields are wrapped in single quotes while result
	 * and countime are not, so a null string prints as 'null' and a null number as null. For
	 * taskId "t1" and result 0, the text starts DeliverAimReport{taskId='t1', and contains
	 * result=0.
	 */
	@Override
	public String toString() {
		return "DeliverAimReport{" +
				"taskId='" + taskId + '\'' +
				", spId='" + spId + '\'' +
				", mdn='" + mdn + '\'' +
				", tplId='" + tplId + '\'' +
				", result=" + result +
				", statDesc='" + statDesc + '\'' +
				", createTime='" + createTime + '\'' +
				", parseTime='" + parseTime + '\'' +
				", factoryType='" + factoryType + '\'' +
				", factoryTplId='" + factoryTplId + '\'' +
				", aimUrl='" + aimUrl + '\'' +
				", msgId='" + msgId + '\'' +
				", msgType='" + msgType + '\'' +
				", chatbotId='" + chatbotId + '\'' +
				", channelId='" + channelId + '\'' +
				", countime=" + countime +
				'}';
	}
}
