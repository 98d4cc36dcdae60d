/*
 * Drains a per-channel Redis list of submit responses and turns each one into daily counters, a
 * tab-separated record line, a message-queue publish and, for failed submits, a deliver report.
 * putQ pushes JSON onto the left of list process_sms_submit_<channelId> in database 0, and the
 * SubmitRespWorker threads started by the constructor pop from the right, so entries are handled
 * oldest first. While the list holds 1000 or more entries, workers hand single pops to a static
 * fixed pool shared by every instance; below that they pop and process inline. Each message goes
 * through parserSubmitResp, then writeRecord, which builds its line with getSubmitString, and
 * close stops the workers.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.ConstantUtil;
import cn.com.talrolor.sms.channel.util.FileIntervalWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.QueSizeInfo;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.ThreadNameFactory;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisDataException;

public class WaitToWriteSubmitRespQue  {
	private static Logger log = LoggerFactory.getLogger(WaitToWriteSubmitRespQue.class);
	public String  channelId = "";
	private static int brpop_time_out = SystemMessage.getInteger("brpop_time_out", 300);
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static String expired = SystemMessage.getString("expired");
	/**
	 * Only the exact value "1" makes writeRecord copy each record line to writer; any other value
	 * skips it.
	 */
	public static String writerSubmitFlag = SystemMessage.getString("writerSubmitFlag");
	/**
	 * Number of SubmitRespWorker threads each instance starts, 3 unless configured.
	 */
	public static int submit_size = SystemMessage.getInteger("submit_size", 3);
	private static String  fail_path = SystemMessage.getString("fail_path") + "/submit";
	/**
	 * putQ reports the list length to QueSizeInfo only when a push leaves more than this many
	 * entries.
	 */
	public static int alarmquesize = SystemMessage.getInteger("alarmquesize", 3000);
	private static String destDir = SystemMessage.getString("ftp.path");
	private FileIntervalWriter fail_writer = null;
	private FileIntervalWriter writer = null;
	private SubmitRespWorker[] threads;
	public static int thread_size = SystemMessage.getInteger("thread_size", 50);
	public static LinkedBlockingQueue<Runnable> submitqueue = new LinkedBlockingQueue<Runnable>();
	public static ThreadNameFactory threadNameFactory = new ThreadNameFactory("WriteSubmit");
	/**
	 * Static, so one pool of thread_size threads with the unbounded submitqueue serves every
	 * channel's instance, and FlexibleWorker tasks pile up in that queue when workers enqueue them
	 * faster than the threads pop.
	 */
	private static ExecutorService threadPool = new ThreadPoolExecutor(thread_size, thread_size,
			   0L, TimeUnit.MILLISECONDS,
			   submitqueue,threadNameFactory);
	/**
	 * Minute count since the epoch of the last pool-size log line.
	 */
	private long min = 0L;
	public WaitToWriteSubmitRespQue(String channelId){
		this.channelId = channelId;
		int num = submit_size;
		
		// fail_writer takes record lines whose publish returned false or whose processing threw,
		// so they are kept on disk.
		fail_writer = new FileIntervalWriter(fail_path, "fali_submit_"+channelId, "txt", "yyyyMMdd");	
		writer = new FileIntervalWriter(destDir + File.separator + "submit","recieveTemp_","_"+channelId,"yyyyMMdd");	
		
		threads = new SubmitRespWorker[num];
		// Workers start inside the constructor, so draining begins as soon as the object exists.
		for(int i = 0; i < num; i++) {
			threads[i] = new SubmitRespWorker();
			threads[i].setName("submitque-" + i);
			threads[i].start();
		}
	} 
	/**
	 * Returns the list length after the push, or 0 if the push threw; the failure is only logged,
	 * so the zero is the caller's only sign of it.
	 */
	public long putQ(String sendJson){
		Long mq_size = 0L;
		try{
			log.info(sendJson);
			mq_size = JedisUtil.lpush(0, "process_sms_submit_"+channelId, sendJson);	    
			if(mq_size > alarmquesize){
				QueSizeInfo.writeInfo("submit resp que.size:"+mq_size);
				log.info("Aftet putQ size : " + mq_size);
			}		
		}catch(Exception e){
			log.error(sendJson+"_"+e.getMessage(), e);
		}
		return mq_size;
	}
	
	public  class SubmitRespWorker extends Thread {
		private volatile boolean stop = false;
		public void run() {
			MDC.put("channelId", channelId);
			while(!stop) {
				try {
					// Length is re-read after each pop or hand-off, so the inner loop ends only
					// once the list is seen empty; the thread then sleeps one second before
					// polling again.
					Long len = JedisUtil.llen(0, "process_sms_submit_" + channelId);
					while(len > 0) {
						//当堆积的消息较多处理不过来的时候，多线程处理
						if(len >= 1000) {
							// Each pass above the threshold enqueues one pool task without waiting
							// for it, so more tasks can be queued than messages remain; a task
							// that finds the list empty pops null and does nothing.
							if(submitqueue.size() >= 1000) {
								  // Logging only when this minute differs from min limits the
								  // pool-size line to about one per minute even though passes
								  // repeat in a tight loop.
								  long min1=System.currentTimeMillis()/1000/60;
								  if(min1 != min) {
									  log.info(channelId+",WriteSubmit poolsize:"+submitqueue.size());
									  min = min1;
								  }
							  }
							
							FlexibleWorker st = new FlexibleWorker();
							threadPool.execute(st);
							
						} else {
							// Below the threshold the worker processes one message itself; a null
							// pop means another thread took it first.
							String msgs = JedisUtil.rpop(0, "process_sms_submit_" + channelId);
							if(msgs != null) parserSubmitResp(msgs);
						}
					   len = JedisUtil.llen(0, "process_sms_submit_" + channelId);
					}

					Thread.sleep(1000);

				} catch(Exception e) {
					// RuntimeExceptions from writeRecord's failure-report step also land here, and
					// their message decides the pause below.
					log.error(channelId+"|"+ConstantUtil.LOG_TYPE_PA+"|"+e.getMessage(), e);
					
					// These Redis errors make the worker wait 60 seconds before polling again. Any
					// other exception, such as an unreachable Redis, waits one second.
					if(e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")) {
						try {
							 Thread.sleep(60 * 1000);
						 }catch(Exception ex) {
							 ex.printStackTrace();
						 }
						
					} else if(e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")) {
						try {
							 Thread.sleep(60 * 1000);
						 }catch(Exception ex) {
							 ex.printStackTrace();
						 }
						
					} 
					else if(e.getMessage()!= null && e instanceof JedisDataException)
					{
						//连接异常时睡眠等待
						try {
							Thread.sleep(60*1000);
			            }catch(Exception ex) {
							ex.printStackTrace();
						}
						
					}
					else
					{
						try {
							Thread.sleep(1000);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
				}
				// Logged after every polling pass, not only at shutdown.
				log.debug("que send finish!");
			}
			log.info("WaitToWriteSubmitRespQue Thread closed!");
		}

		/**
		 * Takes effect only when the loop next checks the flag, after the current drain, sleep or
		 * error pause, which can last 60 seconds.
		 */
		public void close() {
			stop = true;
		}
	}
	
	/**
	 * Pops at most one message; any exception is logged and dropped, so a message that fails here
	 * is not retried.
	 */
	public class FlexibleWorker implements Runnable{
		@Override
		public void run() {
			try {
				String msgs = JedisUtil.rpop(0, "process_sms_submit_" + channelId);
				if(msgs != null && !"".equals(msgs)) parserSubmitResp(msgs);
			} catch(Exception e) {
				log.error(channelId+"_"+e.getMessage(), e);
			}
			
		}
	}
	
	/**
	 * Blank input is ignored; JSON that fails to parse is logged and dropped without reaching the
	 * fail file.
	 */
	public  void parserSubmitResp(String msg) throws Exception {
		if(msg != null && !"".equals(msg)){
			SendRequest sendRequest = null;
			try{
				sendRequest = JSONObject.parseObject(msg, SendRequest.class);
			}catch(Exception e){
				log.error(msg+"_parse msg to SendRequest fail_"+e.getMessage(), e);
			}
			if(sendRequest != null){
				writeRecord(sendRequest);
			}else{
				log.info("msg:"+msg+",not find msg.");
			}
		}	
	}
	
	public void writeRecord(SendRequest sendRequest)throws IOException {
		String res = sendRequest.getResult();
		String seqId = sendRequest.getSequenceId();
		String msgId = sendRequest.getMsgId();
		// Throws NumberFormatException before anything is counted, published or written if the
		// result is not an integer string.
		int result = Integer.parseInt(res);
		String callMdn = sendRequest.getCallMdn();
		String taskId = sendRequest.getTaskId();
		String mdn = sendRequest.getMdn();
		String sn= sendRequest.getSn();
		String source= sendRequest.getSource();
		String real_channelId = sendRequest.getChannelId();
		String srcId = sendRequest.getExtend();
		log.debug("seqID:"+seqId+",taskId:"+taskId+",mdn:"+mdn+",callMdn:"+callMdn+",msgid:"+msgId+",sn:"+sn+",source:"+source+",result:"+result+",srcId:"+srcId);
		// The same line goes to the record file, the message queue and, on failure, the fail file.
		String mgs = getSubmitString(sendRequest);
		
		Jedis jedis = null;
		Pipeline pipeline  = null;
		try{
			jedis = JedisUtil.getJedis();
			// Increments queued on the pipeline are sent only at sync below, so if anything in
			// between throws, none of them apply and the line goes to the fail file instead.
			pipeline = jedis.pipelined();
			// Keys combine the current day as yyyyMMdd with the channel id carried in the message,
			// not this instance's channelId.
			String key = "stat_"+sdf.format(new  Date())+"_submit_count_"+real_channelId;
			pipeline.incr(key);
			
			if(result == 0){
				 key = "stat_"+sdf.format(new  Date())+"_submitresp_succ_"+real_channelId;
				 pipeline.incr(key);
			}else{
				key = "stat_"+sdf.format(new  Date())+"_submitresp_fail_"+real_channelId;
				pipeline.incr(key);
			}
			
			if("1".equals(writerSubmitFlag)){
				writer.writeRecord(mgs);
			}		
			 //内部提交到新的topic sms_submit
			 String topic = "sms_submit";
			 
			 String again_send = sendRequest.getAgain_send();
		     // The source check runs last and wins: again_send "arrive" with a source starting
		     // "inter" goes to inter_submit.
		     if("arrive".equals(again_send)) topic = "sms_submit_as";
             if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) topic = "inter_submit";
            boolean send_result = MQFactory.getInstance().send(mgs, topic, "submit");
            // A false return saves the line to the fail file but processing continues and the
            // counters still apply.
            if(!send_result) fail_writer.writeRecord(mgs);
            // Successful submits on any channel but "0" are stored in hash
            // arrive_timeout_<channel> in database 5 under field arv_<channel>_<msgId> with the
            // send time as value, through a separate connection rather than the pipeline.
            if(result == 0 && !"0".equals(real_channelId))
            {
             String arrive_key = "arv_"+real_channelId+"_"+msgId;
             JedisUtil.hset(5,"arrive_timeout_"+real_channelId,arrive_key,sendRequest.getSendTime()+"");
            }
			pipeline.sync();
			log.debug("send_result:"+send_result+",submit_topic:"+mgs);
		}catch(Exception e){
			//连接异常时将记录记入文本
			fail_writer.writeRecord(mgs);
			e.printStackTrace();		
		}finally{
			if(pipeline != null) pipeline.close();
			if(jedis != null) jedis.close();
		}
		
		// A nonzero result also bumps the daily report_count and report_fail counters, again
		// applied only at sync, and hands a deliver report to WaitToWriteReportQue.
		if(result != 0){
			//处理失败数据			
			jedis = null;
			pipeline = null;
			try{
				jedis = JedisUtil.getJedis();
				pipeline = jedis.pipelined();
				
				String key = "stat_"+sdf.format(new  Date())+"_report_count_"+real_channelId;
				pipeline.incr(key);
				key = "stat_"+sdf.format(new  Date())+"_report_fail_"+real_channelId;
				pipeline.incr(key);
				// Example: result 8 gives "submitFail:8"; channels listed in the comma-separated
				// new_channelid setting use result_resc instead.
				String stat_desc = "submitFail:"+result;
				String new_channelid = SystemMessage.getString("new_channelid");
				List< String > new_channelids=Arrays.asList(new_channelid.split(","));
				if(new_channelids.contains(real_channelId)) stat_desc = sendRequest.getResult_resc();
				DeliverReport deliverReport = new DeliverReport(0L, mdn, callMdn, msgId, stat_desc);
				WaitToWriteReportQue.writeReport(sendRequest, deliverReport);
				pipeline.sync();
			}catch(Exception e){
				// The wrapped exception reaches the caller: SubmitRespWorker logs it and pauses,
				// FlexibleWorker only logs it.
				throw new RuntimeException(e);
			}finally{
				if(pipeline != null) pipeline.close();
				if(jedis != null) jedis.close();
			}			
		}
	}
	
	/**
	 * Stops only this instance's workers; tasks already queued in the static pool still run.
	 */
	public void close(){
		if(threads != null && threads.length > 0) {
			for(int i = 0; i < threads.length; i++) {		
				SubmitRespWorker work = threads[i];
				work.close();
			}
		}
	}
	/**
	 * 获取submit返回拼装字符串
	 */
	public  String getSubmitString(SendRequest sendRequest){
		// Builds one tab-separated KEY=value line: fixed fields first, optional fields only when
		// non-empty, CONTENT always last.
		StringBuffer  buffer = new StringBuffer();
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
		
		// Example: result "0" gives the configured succ text; "99" with no result_resc gives
		// network_fail; any other result without result_resc gives fail.
		if("0".equals(sendRequest.getResult())){
			buffer.append(SystemMessage.getString("succ"));
		}else{
			if(sendRequest.getResult_resc() != null && !"".equals(sendRequest.getResult_resc())){
				buffer.append(sendRequest.getResult_resc());
			}else{
				if("99".equals(sendRequest.getResult())){
					buffer.append(SystemMessage.getString("network_fail"));
				}else{
					buffer.append(SystemMessage.getString("fail"));
				}
			}
			
		}
		
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of zero or less is replaced by the current time.
		if(sendRequest.getSendTime() > 0){
			buffer.append(FORMAT.format(new Date(sendRequest.getSendTime())));
		}else{
			buffer.append(FORMAT.format(new Date()));
		}
		
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());
		
		String sn = sendRequest.getSn();
		if(sn != null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		String source = sendRequest.getSource();
		if(source != null && !"".equals(source)){
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		String again_send = sendRequest.getAgain_send();
		if(again_send != null && !"".equals(again_send)){
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}
		
		String uid = sendRequest.getUserId();
		if(uid != null && !"".equals(uid)){
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		String price = sendRequest.getPrice();
		if(price != null && !"".equals(price)){
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		String srcId = sendRequest.getExtend();
		if(srcId != null && !"".equals(srcId)){
			buffer.append("\t");
			// The extend value is written under the key STAT_DESC.
			buffer.append("STAT_DESC=");
			buffer.append(srcId);
		}
		// FCID and GID are packed into one JSON object under DYNCKEY, and the field is left out
		// when both are empty.
		JSONObject DYNCKEY = new JSONObject();
		
		String fcid = sendRequest.getFcid();
		if(fcid != null && !"".equals(fcid)) DYNCKEY.put("FCID", fcid);
		
		String gid = sendRequest.getGid();
		if(gid != null && !"".equals(gid)) DYNCKEY.put("GID", gid);
		
		if(!DYNCKEY.isEmpty()){
			buffer.append("\t");
		buffer.append("DYNCKEY=");
		buffer.append(DYNCKEY.toJSONString());
		}

		// CMPPCALL and APITYPE are appended even when null, which StringBuffer writes as the text
		// null.
		String cmppCall = sendRequest.getCmppCall();
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(cmppCall);
	
		String apiType = sendRequest.getApiType();
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(apiType);

		buffer.append("\t");
		buffer.append("CONTENT=");
		// Null content becomes empty; CRLF, then lone LF and CR each become a form feed and tabs
		// are removed, keeping the record on one line with unambiguous tab delimiters, so
		// "a\r\nb\tc" becomes "a\fbc".
		buffer.append(StringUtils.defaultString(sendRequest.getContent()).replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
	    return  buffer.toString();
	}
	/**
	 * Workers rebuild the list key from channelId on every call, so changing it redirects them to
	 * another list, while the file writers keep the name set in the constructor.
	 */
	public   void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
}
