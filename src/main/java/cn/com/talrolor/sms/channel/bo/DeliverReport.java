/*
 * Holds one serializable delivery status report keyed by sequenceNo and messageId. Three
 * constructors fill progressively more fields, and setters cover the rest. The err, reNum and
 * arriveTimeOut fields are set only through setters. reNum and the primitive sequenceNo both read
 * 0 until assigned.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

/**
 * 状态报告
 */
public class DeliverReport implements Serializable{
	private static final long serialVersionUID = -324066910200028558L;
	private long  sequenceNo;
	private String destMdn;//目标电话
	private String callMdn;//服务代码
	private String messageId;//序列号
	private String stat;//发送状态
	private String err;
	private int reNum = 0;
	private String sn;
	private String reportTime;
	private String arriveTimeOut;

	public  DeliverReport(){}
	public  DeliverReport(long sequenceNo,String destMdn,String callMdn,String messageId,String stat,String reportTime){
		this.sequenceNo = sequenceNo;
		this.destMdn = destMdn;
		this.callMdn = callMdn;
		this.messageId = messageId;
		this.stat = stat;
		this.reportTime = reportTime;
	}
	
	/**
	 * Leaves reportTime and sn null.
	 */
	public  DeliverReport(long sequenceNo,String destMdn,String callMdn,String messageId,String stat){
		this.sequenceNo = sequenceNo;
		this.destMdn = destMdn;
		this.callMdn = callMdn;
		this.messageId = messageId;
		this.stat = stat;
	}
	/**
	 * reportTime comes before sn in the parameter list, even though the body assigns sn first;
	 * only the parameter order matters to callers.
	 */
	public  DeliverReport(long sequenceNo,String destMdn,String callMdn,String messageId,String stat,String reportTime,String sn){
		this.sequenceNo = sequenceNo;
		this.destMdn = destMdn;
		this.callMdn = callMdn;
		this.messageId = messageId;
		this.stat = stat;
		this.sn=sn;
		this.reportTime = reportTime;
	}

	public String getArriveTimeOut() {
		return arriveTimeOut;
	}

	public void setArriveTimeOut(String arriveTimeOut) {
		this.arriveTimeOut = arriveTimeOut;
	}

	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
		
	public long getSequenceNo() {
		return sequenceNo;
	}
	/**
	 * The int overload widens to long, so both setters store the same value: setSequenceNo(5) and
	 * setSequenceNo(5L) both leave 5. A call with an int argument picks this overload by exact
	 * match.
	 */
	public void setSequenceNo(int sequenceNo) {
		this.sequenceNo = sequenceNo;
	}
	public String getDestMdn() {
		return destMdn;
	}
	public void setDestMdn(String destMdn) {
		this.destMdn = destMdn;
	}
	public String getCallMdn() {
		return callMdn;
	}
	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}
	public void setSequenceNo(long sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public int getReNum() {
		return reNum;
	}

	public void setReNum(int reNum) {
		this.reNum = reNum;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	
}
