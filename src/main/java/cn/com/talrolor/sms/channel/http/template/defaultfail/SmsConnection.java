/*
 * Acts as a channel connection that never contacts a gateway: sendSms marks every request as
 * failed with NOROUTE. writerFailRecord fans a request out into one record per recipient number
 * and message part. putFailSubmitAndReport turns each record into a submit string and a report
 * string, both tab-separated KEY=value lines, and sends them to the sms_submit and sms_report
 * queues through MQFactory. The string builders read the request's current field values, so mdn,
 * num, msgId and result must be set before they are called.
 */
package cn.com.talrolor.sms.channel.http.template.defaultfail;

import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.AbstractBaseConnection;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsConnection extends AbstractBaseConnection {
	private static Logger log = LoggerFactory.getLogger(SmsConnection.class);

	/**
	 * Formats SEND_TIME in submit records; REPORT_FORMAT, without separators, formats ARRIVE_TIME
	 * in reports.
	 */
	public static FastDateFormat FORMAT = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat REPORT_FORMAT = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	@Override
	public String sendSms(SendRequest sendRequest) {
		 // Result "1" is written to the submit record's RESULT field; the report's RESULT is
		 // hard-coded to 1 regardless.
		 String result="1";
		 String desc="NOROUTE";
		writerFailRecord(sendRequest,result,desc);
		return result;
	}

	/**
	 * Both hooks return null because sendSms never builds an HTTP request or reads a response.
	 */
	@Override
	public Map<String, String> createRequestmap(SendRequest sendRequest) {
		return null;
	}


	@Override
	public String processResponse(SendRequest sendRequest, String resp) {
		return null;
	}

	



	public static void writerFailRecord(SendRequest sendRequest,String result, String desc){
		// 直接回写代表失败
				try {
					// The one sendRequest is mutated in place for every record, so after the loops
					// it holds the last mdn, num and msgId.
					int size = sendRequest.getSize();
					sendRequest.setArriveTimeOut("1");
					
					String mdn_str = sendRequest.getMdn();
					if (mdn_str != null) {
						// Example: mdn "A,B" with size 2 produces four submit/report pairs, (A,0),
						// (A,1), (B,0) and (B,1); size 0 or a null mdn sends nothing.
						String[] mdns = mdn_str.split(",");
						if (mdns != null && mdns.length > 0) {
							for (int j = 0; j < mdns.length; j++) {
								String mdn = mdns[j];
								for (int i = 0; i < size; i++) {
									sendRequest.setResult(result);
									sendRequest.setNum(i);
									sendRequest.setMdn(mdn);
									// Each pair gets a fresh 32-character lowercase hex id from a
									// random UUID with its dashes removed.
									String uuid = UUID.randomUUID().toString()
											.replace("-", "").toLowerCase();
									sendRequest.setMsgId(uuid);// uuid代替
									sendRequest.setSendTime(System.currentTimeMillis());
									// Only a blank result_resc is filled with desc, so a reason
									// set earlier by the caller survives and ends up in the submit
									// DESC field.
									if (sendRequest.getResult_resc() == null || "".equals(sendRequest.getResult_resc()))
									{
										sendRequest.setResult_resc(desc);
									}
									putFailSubmitAndReport(sendRequest,desc);
								}
							}
						} 
					}
				} catch (Exception e) {
					// Any exception stops the remaining recipients and parts; it is logged and not
					// rethrown.
					e.printStackTrace();
					log.error("_" + e.getMessage(), e);
				}
	}
	
	/**
	 * 将提交记录和状态报告推送到消息队列
	 * @param sendRequest
	 * @param desc
	 */
	public static void putFailSubmitAndReport(SendRequest sendRequest,String desc){
		// Both strings are built before either send, from the same request state, so submit and
		// report share msgId, mdn and num; the send results are only logged.
		String submit = SmsConnection.getSubmitString(sendRequest);
		String report = SmsConnection.getReportString(sendRequest,desc);
		boolean send_result = MQFactory.getInstance().send(
				submit, "sms_submit", "submit");
		log.info("send_result:" + send_result + ",submit_topic:" + submit);
		boolean send_report = MQFactory.getInstance().send(
				report, "sms_report", "report");
		log.info("send_report:" + send_report + ",report_topic:" + report);
	}

	public static String getSubmitString(SendRequest sendRequest) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(sendRequest.getTaskId());
		buffer.append("\t");

		buffer.append("MESSAGEID=");
		buffer.append(sendRequest.getMsgId());
		buffer.append("\t");

		buffer.append("SEQUENCENO=");
		buffer.append(sendRequest.getSequenceId());
		buffer.append("\t");

		buffer.append("SIZES=");
		buffer.append(sendRequest.getSize());
		buffer.append("\t");

		buffer.append("MDN=");
		buffer.append(sendRequest.getMdn());
		buffer.append("\t");

		buffer.append("NUM=");
		buffer.append(sendRequest.getNum());
		buffer.append("\t");

		buffer.append("RESULT=");
		buffer.append(sendRequest.getResult());
		buffer.append("\t");
		buffer.append("DESC=");

		// DESC choice: result 0 gives the configured succ text; otherwise a non-blank result_resc
		// wins; otherwise result 99 gives the network_fail text and anything else gives the fail
		// text.
		if ("0".equals(sendRequest.getResult())) {
			buffer.append(SystemMessage.getString("succ"));
		} else {
			if (sendRequest.getResult_resc() == null
					|| "".equals(sendRequest.getResult_resc())) {
				if("99".equals(sendRequest.getResult())){
					buffer.append(SystemMessage.getString("network_fail"));
				}else{
					buffer.append(SystemMessage.getString("fail"));
				}
			} else {
				buffer.append(sendRequest.getResult_resc());
			}

		}

		buffer.append("\t");

		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");

		buffer.append("CONTENT=");
		// Line breaks become form feeds and tabs are dropped so the content cannot split the
		// tab-separated fields; null content becomes empty.
		buffer.append(StringUtils.defaultString(sendRequest.getContent())
				.replaceAll("\r\n", "\f")
				.replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		// For mms sources with vars, the first vars object is appended to CONTENT after '#', but
		// only when the content holds no '#' yet. An empty vars array appends nothing.
		if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("mms") && !StringUtil.isNullOrEmpty(sendRequest.getVars())
				&& StringUtils.isNotBlank(sendRequest.getContent()) && !sendRequest.getContent().contains("#")) {
			JSONArray jsonArray = JSONArray.parseArray(sendRequest.getVars());
			if (jsonArray.size() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				String tmpStr = "#" + jsonObject.toJSONString();
				buffer.append(tmpStr);
			}
		}


		buffer.append("\t");

		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");

		buffer.append("SEND_TIME=");

		// A sendTime of 0 or less falls back to the current time.
		if (sendRequest.getSendTime() > 0) {
			buffer.append(FORMAT.format(new Date(
					sendRequest.getSendTime())));
		} else {
			buffer.append(FORMAT.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());

		// CHANNELID is the last always-present field; SN, SOURCE, AGAIN_SEND and UID follow only
		// when non-empty, each with its leading tab.
		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		String source = sendRequest.getSource();
		if (source != null && !"".equals(source)) {
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if (again_send != null && !"".equals(again_send)) {
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		String uid = sendRequest.getUserId();
		if (uid != null && !"".equals(uid)) {
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}

		return buffer.toString();
	}

	public static String getReportString(SendRequest sendRequest,String desc) {
		
			StringBuffer buff = new StringBuffer();
			
			
			String spid = sendRequest.getSpId();
			buff.append("SPID=");
			buff.append(spid);
			buff.append("\t");
			
			buff.append("MESSAGEID=");
			buff.append(sendRequest.getMsgId());
			buff.append("\t");
			
			buff.append("CHANNELID=");
			buff.append(sendRequest.getChannelId());
			
			buff.append("\t");
			String callMdn = sendRequest.getCallMdn();
			buff.append("CALLMDN=");
			buff.append(callMdn);
			buff.append("\t");
			
			String mdn = sendRequest.getMdn();
			buff.append("MDN=");
			buff.append(mdn);
			buff.append("\t");
			
			
			buff.append("NUM=");
			buff.append(sendRequest.getNum());
			buff.append("\t");

			// The report always states failure, whatever result the request carries; DESC comes
			// from the desc argument.
			buff.append("RESULT=");
			buff.append("1");
			buff.append("\t");
			buff.append("DESC="+desc);
			buff.append("\t");
			// ARRIVE_TIME is the moment the string is built, not a time taken from the request.
			buff.append("ARRIVE_TIME=");

				buff.append(REPORT_FORMAT.format(new Date()));
			
			buff.append("\t");
			String taskid = sendRequest.getTaskId();
			buff.append("TASKID=");
			buff.append(taskid);
			
			buff.append("\t");
			int size = sendRequest.getSize();
			buff.append("SIZES=");
			buff.append(size);
			
			buff.append("\t");
			long sendTime=sendRequest.getSendTime();
			// Unlike SEND_TIME in the submit record, SENDTIME here is the raw millisecond value.
			buff.append("SENDTIME=");
			buff.append(sendTime);
			buff.append("\t");
			
			String content=sendRequest.getContent();
			// CONTENT is written only when non-empty and ends with its own tab, unlike the other
			// optional fields, which lead with one.
			if (content!=null && !"".equals(content)) {
				buff.append("CONTENT=");
				buff.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
				buff.append("\t");
			}
			String sn= sendRequest.getSn();
			if (sn!=null && !"".equals(sn)) {
				buff.append("\t");
				buff.append("SN=");
				buff.append(sn);
			}
			String source= sendRequest.getSource();
			if (source!=null && !"".equals(source)) {
				buff.append("\t");
				buff.append("SOURCE=");
				buff.append(source);
			}
			 String again_send= sendRequest.getAgain_send();
			if (again_send!=null && !"".equals(again_send)) {
				buff.append("\t");
				buff.append("AGAIN_SEND=");
				buff.append(again_send);
			}
			String uid= sendRequest.getUserId();
			if (uid!=null && !"".equals(uid)) {
				buff.append("\t");
				buff.append("UID=");
				buff.append(uid);
			}
			// writerFailRecord sets this to "1", so reports from that path always end with
			// ARRIVETIMEOUT=1.
			String arriveTimeOut= sendRequest.getArriveTimeOut();
			if (arriveTimeOut!=null && !"".equals(arriveTimeOut)) {
				buff.append("\t");
				buff.append("ARRIVETIMEOUT=");
				buff.append(arriveTimeOut);
			}

			return buff.toString();
		}
}
