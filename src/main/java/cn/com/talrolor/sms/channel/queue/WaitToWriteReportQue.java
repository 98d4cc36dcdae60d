/*
 * Moves handset delivery reports for one channel from a Redis list to a message queue, matching
 * each report with its stored send record. putQ pushes raw JSON onto
 * process_sms_report_<channelId>. PoolWorker threads drain that list, and when it is long they
 * hand the pops to a static thread pool that every instance shares. A matched report is formatted
 * by getReportString and published through writeReport. An unmatched one goes to
 * re_sms_report_<channelId>, where RePoolWorker retries it and finally publishes it using only the
 * report's own fields. Daily Redis counters record totals, successes and failures for each real
 * channel.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.http.SpInfoHandler;
import cn.com.talrolor.sms.channel.mq.MQFactory;
import cn.com.talrolor.sms.channel.util.ConstantUtil;
import cn.com.talrolor.sms.channel.util.FileIntervalWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.QueSizeInfo;
import cn.com.talrolor.sms.channel.util.SystemMessage;
import cn.com.talrolor.sms.channel.util.ThreadNameFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * 功能：手机状态报告返回队列入库
 */
public class WaitToWriteReportQue {
	private static Logger log=LoggerFactory.getLogger(WaitToWriteReportQue.class);
	/**
	 * Builds both Redis list names, the MDC value and the CHANNELID of getReportStr. Workers read
	 * it on every pass, so setChannelId also changes which lists they poll.
	 */
	public  String channelId="";
	/**
	 * When non-empty, this replaces channelId only in the arv_ lookup key. The list names keep
	 * channelId.
	 */
	public  String channel_key="";
	/**
	 * Day stamp for the stat_ counter keys, so each counter starts fresh every calendar day.
	 */
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static int brpop_time_out=SystemMessage.getInteger("brpop_time_out", 300);
	private static String fail_path=SystemMessage.getString("fail_path")+"/report";
	/**
	 * Static and shared by all instances; collects one formatted line per day file for each report
	 * the message queue did not accept.
	 */
	private static FileIntervalWriter fail_writer =new FileIntervalWriter(fail_path, "fail_report", "txt", "yyyyMMdd");
	/**
	 * When a list's length after a push exceeds this, the length is reported through QueSizeInfo.
	 * The push itself still happens.
	 */
	public static int alarmquesize = SystemMessage.getInteger("alarmquesize", 3000);
	/**
	 * Number of PoolWorker polling threads each instance starts.
	 */
	public static int report_size = SystemMessage.getInteger("report_size", 3);
	
	public static String local_path=SystemMessage.getString("ftp.path");
	/**
	 * Only the exact value "1" turns on the local daily copy written through writer.
	 */
	public static String writerReportFlag=SystemMessage.getString("writerReportFlag");
	
	/**
	 * Output format of ARRIVE_TIME, always 14 digits.
	 */
	public static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	private PoolWorker[] threads;
	/**
	 * Per-minute file of raw report JSON that could not be pushed to Redis or failed during
	 * processing.
	 */
	private FileIntervalWriter reportWriter=null;
	/**
	 * Per-day file holding the formatted report lines, written only when writerReportFlag is "1".
	 */
	private FileIntervalWriter writer=null;
	
	private RePoolWorker rePoolWorker=null;
	
	/**
	 * Size of the shared pool, used as both the core and the maximum thread count.
	 */
	public static int thread_size = SystemMessage.getInteger("thread_size", 50);
	public static LinkedBlockingQueue<Runnable> reportqueue = 
			new LinkedBlockingQueue<Runnable>(); // 未开始执行的线程队列 ，默认-设置为Integer.MAX_VALUE
	public  static ThreadNameFactory threadNameFactory = new ThreadNameFactory("WriteReport");
	
	/**
	 * Because reportqueue is unbounded, execute never rejects a FlexibleWorker; tasks wait in
	 * reportqueue until a thread is free.
	 */
	private static ExecutorService threadPool = new ThreadPoolExecutor(thread_size, thread_size,
			0L, TimeUnit.MILLISECONDS,reportqueue ,threadNameFactory);// 线程池
	
	// 上次打印线程池积压日志的分钟数
	private long min = 0L;
	
	/**
	 * 构造函数，初始化队列
	 * 
	 * @param channelId
	 *            :通道ID
	 */
	public WaitToWriteReportQue(String channelId) {
		this.channelId = channelId;
		int num=report_size;
		// Uses a minute-level pattern, so each minute's failures get their own file tagged with
		// the channel id.
		reportWriter=new FileIntervalWriter(local_path+File.separator+"report_fail", "arriveTemp_", "_"+channelId, "yyyyMMddHHmm");
		writer=new FileIntervalWriter(local_path+File.separator+"report", "arriveTemp_", "_"+channelId, "yyyyMMdd");
		// The threads start before the constructor returns, so a later setChannel_key call affects
		// only reports processed after it.
		threads = new PoolWorker[num];
		for (int i = 0; i < num; i++) {
			threads[i] = new PoolWorker();
			threads[i].setName("reportque-"+ i);
			threads[i].start();
		}
		rePoolWorker=new RePoolWorker();
		rePoolWorker.start();
	}
	

	/**
	 * 添加状态报告到队列
	 * 
	 * @param sendjson
	 */
	public  long putQ(String sendjson){
		// Stays 0 when the push throws, so callers see 0 on failure.
		Long mq_size=0L;
		try {
			// lpush adds at the head and the workers rpop from the tail, so reports are handled
			// oldest first. The call returns the new list length.
			mq_size=JedisUtil.lpush(0, "process_sms_report_"+channelId, sendjson);
			log.info("topic:process_sms_report_"+channelId+",size:"+mq_size+",data:"+sendjson);
			if(mq_size>alarmquesize){
				QueSizeInfo.writeInfo("report que.size:"+mq_size);
				log.info("Aftet report size : "+mq_size);
			}
		} catch (Exception e) {
			log.error(sendjson + "_" + e.getMessage(), e);
			// Keeps the report on local disk when Redis is unreachable.
			reportWriter.writeRecord(sendjson);
		}
		return mq_size;
	}
	
	/**
	 * 功能： 线程池中工作线程
	 */
	public class PoolWorker extends Thread {

		private volatile boolean stop = false;

		/**
		 * Repeats until close: drains the list, sleeps 500 ms, then checks again.
		 */
		public void run() {
			MDC.put("channelId", channelId);
			while (!stop) {
				try {
					// The length is re-read after every step, so the inner loop runs until the
					// list is empty, including reports other threads push meanwhile.
					Long len = JedisUtil.llen(0, "process_sms_report_"+channelId);
					while (len > 0) {
						// At 1000 or more entries this thread does not pop. It submits one
						// FlexibleWorker, which pops one report, and then re-reads the length. The
						// tasks run asynchronously, so with 1500 entries several tasks may be
						// submitted before the length falls below 1000. Below that, it pops and
						// processes inline.
						if(len>=1000){
							if(reportqueue.size()>=1000){
								// Minutes since the epoch; the backlog is logged only when this
								// differs from min.
								long min1 = System.currentTimeMillis()/1000/60;
								if(min1!=min){
									log.info(channelId+",Writereport poolsize:"+reportqueue.size());
									min = min1;
								}
							}
							FlexibleWorker st = new FlexibleWorker(channelId);
							threadPool.execute(st);
						}else{
							// Returns null if another thread emptied the list first. That case is
							// skipped by the null check below.
							String msg = JedisUtil.rpop(0, "process_sms_report_"+channelId);
							DeliverReport deliverReport = JSONObject.parseObject(msg, DeliverReport.class);
							if(msg!=null){
								// A non-blank sn sends the report to parserReportSpecial, which
								// copies sn onto the send record so the output carries an SN
								// field.
								if(StringUtils.isNotBlank(deliverReport.getSn())){
									parserReportSpecial(msg, channelId);
								}else{
									parserReport(msg, channelId);
								}
							}
						}
						len = JedisUtil.llen(0, "process_sms_report_"+channelId);
					}
					Thread.sleep(500);
				} catch (Exception e) {
					log.error(channelId+"|"+ConstantUtil.LOG_TYPE_PA+"|"+e);
					// These Redis errors pause this poller for 60 s. Any other exception, such as
					// an unreachable Redis, waits the 500 ms sleep.
					if(e.getMessage()!=null&&e.getMessage().contains("NOREAD You can't read against a non-read redis")){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null&&e.getMessage().contains("ERR handle response, backend conn reset")){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null && e instanceof JedisDataException){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else{
						try {
							Thread.sleep(500);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				log.debug("que send finish!");
			}
			log.info("WaitToWriteReportQue Thread closed!");

		}

		/**
		 * 功能：关闭线程
		 */
		public void close() {
			// Only sets the flag. The thread exits after its current pass and sleep, which can
			// last up to 60 s.
			stop = true;
		}

	}
	
	/**
	 * A one-shot task for the shared pool: pop one report from this channel's list and process it
	 * the same way PoolWorker does.
	 */
	public class FlexibleWorker implements Runnable {
		private String channelId1;
		public FlexibleWorker(String channelId) {
			this.channelId1 = channelId;
		}
		@Override
		public void run(){
			try {
				String msg = JedisUtil.rpop(0, "process_sms_report_"+channelId);
				DeliverReport deliverReport = JSONObject.parseObject(msg, DeliverReport.class);
				// A null or empty pop means the list was already drained, and nothing is done.
				if(msg!=null&&!"".equals(msg)){
					if(StringUtils.isNotBlank(deliverReport.getSn())){
						parserReportSpecial(msg, channelId);
					}else{
						parserReport(msg,channelId);
					}
				}
			} catch (Exception e) {
				log.error(channelId1+"|"+ConstantUtil.LOG_TYPE_PA+"|"+e,e);
			}
		}
	}
	

	/**
	 * Matches a report with its send record, which is stored in Redis db 6 under
	 * arv_<channel>_<messageId>. With a match, it counts the report, writes the optional local
	 * copy, publishes it through writeReport and deletes the key. Without one, it re-serializes
	 * the report onto the retry list. Blank or unparseable input returns silently.
	 */
	public void parserReport(String msg, String channelId) throws Exception {
		if (msg == null || "".equals(msg)) {
			return;
		}
		DeliverReport deliverReport = null;
		try {
			deliverReport = JSONObject.parseObject(msg,
					DeliverReport.class);
		} catch (Exception e) {
			log.error(msg + "_parse msg to DeliverReport fail_" + e.getMessage(), e);
			deliverReport = null;
		}
		if (deliverReport == null) {
			return;
		}
		String msgID = deliverReport.getMessageId();
		String stat = deliverReport.getStat();
		String mdn = deliverReport.getDestMdn();
		String callMdn = deliverReport.getCallMdn();
		String arriveChannelId = channelId;
		// The lookup must use the same channel id the send side used to store the record, which
		// channel_key can supply.
		if(channel_key!=null&&!"".equals(channel_key)){
			arriveChannelId = channel_key;
		}
		String arrive_key="arv_"+arriveChannelId+"_"+msgID;
		SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
		if (sendRequest == null) {
			log.info("mdn: "+mdn+", callMdn: "+callMdn+", msgID: "+msgID+", stat: "+stat+", channel_key: "+channel_key);
			String reportJson = JSON.toJSONString(deliverReport);
			// The reNum parsed from the report is kept; RePoolWorker counts retries from there.
			long mq_size=JedisUtil.lpush(0, "re_sms_report_"+channelId, reportJson);
			if(mq_size>alarmquesize){
				QueSizeInfo.writeInfo("report que.size:"+mq_size);
				log.info("Aftet report size : "+mq_size);
			}
			return;
		}
		String real_channelId = sendRequest.getChannelId();
		// Blank callMdn and mdn are filled from the send record; here both are used only for
		// logging.
		if (callMdn == null || "".equals(callMdn)) {
			callMdn = sendRequest.getCallMdn();
		}
		if (mdn == null || "".equals(mdn)) {
			mdn = sendRequest.getMdn();
		}
		Jedis jedis = null;
		Pipeline pipelined =null;
		try{
			jedis = JedisUtil.getJedis();
			// The counter increments are queued on the pipeline and reach Redis together at sync.
			pipelined = jedis.pipelined();
			// Incremented for every matched report, keyed by the send record's channel, which can
			// differ from channelId.
			String key = "stat_"+sdf.format(new Date())+"_report_count_"+real_channelId;
			pipelined.incr(key);
			String taskId = sendRequest.getTaskId();
			String spId = sendRequest.getSpId();
			log.debug("spId:"+spId+",taskId:"+taskId+",mdn: "+mdn+", callMdn: "+callMdn+", msgId: "+msgID+", stat: "+stat);
			if("1".equals(writerReportFlag)){
				String mgs = getReportString(sendRequest, deliverReport);
				writer.writeRecord(mgs);
			}
			// writeReport deals with publish failures itself. Any other exception here sends the
			// raw JSON to the per-minute fail file.
			writeReport(sendRequest, deliverReport);
			// After this delete, a second report with the same message id finds no record and goes
			// to the retry list.
			JedisUtil.del(6, arrive_key);
			// Only DELIVRD counts as success. Any other stat, including null, counts as failure.
			if("DELIVRD".equals(stat)){
				key = "stat_"+sdf.format(new Date())+"_report_succ_"+real_channelId;
				pipelined.incr(key);
			}else{
				key = "stat_"+sdf.format(new Date())+"_report_fail_"+real_channelId;
				pipelined.incr(key);
			}
			pipelined.sync();
		}catch(Exception e){
			log.error(channelId+"|"+msg+"|"+e,e);
			reportWriter.writeRecord(msg);
		}finally{
			// Runs on both paths, so the pipeline is closed and the connection returned even after
			// an exception.
			if(pipelined!=null){
				pipelined.close();
			}
			if(jedis!=null){
				JedisUtil.closeJedis(jedis);
			}
		}
	}
	
	
	/**
	 * 功能：处理流量平台特殊报告
	 */
	public void parserReportSpecial(String msg, String channelId) throws Exception {
		if (msg == null || "".equals(msg)) {
			return;
		}
		DeliverReport deliverReport = null;
		try {
			deliverReport = JSONObject.parseObject(msg,
					DeliverReport.class);
		} catch (Exception e) {
			log.error(msg + "_parse msg to DeliverReport fail_" + e.getMessage(), e);
			deliverReport = null;
		}
		if (deliverReport == null) {
			return;
		}
		String msgID = deliverReport.getMessageId();
		String stat = deliverReport.getStat();
		String mdn = deliverReport.getDestMdn();
		String callMdn = deliverReport.getCallMdn();
		String arriveChannelId = channelId;
		if(channel_key!=null&&!"".equals(channel_key)){
			arriveChannelId = channel_key;
		}
		String arrive_key="arv_"+arriveChannelId+"_"+msgID;
		SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
		if (sendRequest == null) {
			log.info("mdn: "+mdn+", callMdn: "+callMdn+", msgID: "+msgID+", stat: "+stat+", channel_key: "+channel_key);
			String reportJson = JSON.toJSONString(deliverReport);
			long mq_size=JedisUtil.lpush(0, "re_sms_report_"+channelId, reportJson);
			if(mq_size>alarmquesize){
				QueSizeInfo.writeInfo("report que.size:"+mq_size);
				log.info("Aftet report size : "+mq_size);
			}
			return;
		}
		// A non-empty sn makes getReportString add the SN field.
		sendRequest.setSn(deliverReport.getSn());
		String real_channelId = sendRequest.getChannelId();
		if (callMdn == null || "".equals(callMdn)) {
			callMdn = sendRequest.getCallMdn();
		}
		if (mdn == null || "".equals(mdn)) {
			mdn = sendRequest.getMdn();
		}
		Jedis jedis = null;
		Pipeline pipelined =null;
		try{
			jedis = JedisUtil.getJedis();
			pipelined = jedis.pipelined();
			String key = "stat_"+sdf.format(new Date())+"_report_count_"+real_channelId;
			pipelined.incr(key);
			String taskId = sendRequest.getTaskId();
			String spId = sendRequest.getSpId();
			log.info("spId:"+spId+",taskId:"+taskId+",mdn: "+mdn+", callMdn: "+callMdn+", msgId: "+msgID+", stat: "+stat);
			if("1".equals(writerReportFlag)){
				String mgs = getReportString(sendRequest, deliverReport);
				writer.writeRecord(mgs);
			}
			writeReport(sendRequest, deliverReport);
			JedisUtil.del(6, arrive_key);
			if("DELIVRD".equals(stat)){
				key = "stat_"+sdf.format(new Date())+"_report_succ_"+real_channelId;
				pipelined.incr(key);
			}else{
				key = "stat_"+sdf.format(new Date())+"_report_fail_"+real_channelId;
				pipelined.incr(key);
			}
			pipelined.sync();
		}catch(Exception e){
			log.error(channelId+"|"+msg+"|"+e,e);
			reportWriter.writeRecord(msg);
		}finally{
			if(pipelined!=null){
				pipelined.close();
			}
			if(jedis!=null){
				JedisUtil.closeJedis(jedis);
			}
		}
	}
	
	/**
	 * 功能：重试处理未匹配到下发记录的状态报告
	 */
	public class RePoolWorker extends Thread {

		private volatile boolean stop = false;

		/**
		 * Each pass takes reports from the retry list and looks up their send records again, with
		 * a 1.5 s pause between passes.
		 */
		public void run() {
			MDC.put("channelId", channelId);
			while (!stop) {
				try {
					// Each pass takes only the reports queued when it starts, so a re-queued report
					// waits the 1.5 s pause before its next try.
					for (Long len = JedisUtil.llen(0, "re_sms_report_"+channelId); len > 0; len--) {
						log.info("re_sms_report_" + channelId + " queue len is :"+len);
						String msg = JedisUtil.rpop(0, "re_sms_report_"+channelId);
						log.info("re_sms_report_" + channelId + " msgs is:" + msg);
						// Another thread may have emptied the list, leaving fewer entries than the
						// counted length.
						if (msg == null) {
							continue;
						}
						DeliverReport deliverReport = null;
						try {
							deliverReport = JSONObject.parseObject(msg,
									DeliverReport.class);
						} catch (Exception e) {
							log.error(msg + "_parse msg to DeliverReport fail_" + e.getMessage(), e);
							deliverReport = null;
						}
						if (deliverReport == null) {
							continue;
						}
						String msgID = deliverReport.getMessageId();
						String stat = deliverReport.getStat();
						String mdn = deliverReport.getDestMdn();
						String callMdn = deliverReport.getCallMdn();
						String arriveChannelId = channelId;
						if(channel_key!=null&&!"".equals(channel_key)){
							arriveChannelId = channel_key;
						}
						String arrive_key="arv_"+arriveChannelId+"_"+msgID;
						// The lookup can succeed on a retry if the send record is stored in db 6
						// after the first attempt.
						SendRequest sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
						if (sendRequest == null) {
							log.info("mdn: "+mdn+", callMdn: "+callMdn+", msgID: "+msgID+", stat: "+stat+", channel_key: "+channel_key);
							int reNum = deliverReport.getReNum();
							// Suppose a report arrives with reNum 0. It is re-queued with 1, 2, 3
							// and then 4, and the pass that pops it at 4 stops retrying. That
							// makes five lookups in all.
							if(reNum>3){
								// With no send record, the line holds only the report's fields
								// plus this instance's channelId, and it always goes to the
								// sms_report topic.
								String s = getReportStr(deliverReport);
								boolean send_result = MQFactory.getInstance().send(s, "sms_report", "report");
								log.info("send_result:"+send_result+",report_topic:"+s);
								if(!send_result){
									fail_writer.writeRecord(s);
								}
							}else{
								deliverReport.setReNum(reNum+1);
								String reportJson = JSON.toJSONString(deliverReport);
								long mq_size=JedisUtil.lpush(0, "re_sms_report_"+channelId, reportJson);
								if(mq_size>alarmquesize){
									QueSizeInfo.writeInfo("report que.size:"+mq_size);
									log.info("Aftet report size : "+mq_size);
								}
							}
							continue;
						}
						String real_channelId = sendRequest.getChannelId();
						if (callMdn == null || "".equals(callMdn)) {
							callMdn = sendRequest.getCallMdn();
						}
						// Unlike the parser methods, this path increments each counter with a
						// separate call and no pipeline.
						String key = "stat_"+sdf.format(new Date())+"_report_count_"+real_channelId;
						JedisUtil.incr(key);
						String taskId = sendRequest.getTaskId();
						String spId = sendRequest.getSpId();
						log.info("spId:"+spId+",taskId:"+taskId+",mdn: "+mdn+", callMdn: "+callMdn+", msgID: "+msgID+", stat: "+stat);
						if("1".equals(writerReportFlag)){
							String mgs = getReportString(sendRequest, deliverReport);
							writer.writeRecord(mgs);
						}
						writeReport(sendRequest, deliverReport);
						JedisUtil.del(6, arrive_key);
						callMdn = sendRequest.getCallMdn();
						if("DELIVRD".equals(stat)){
							key = "stat_"+sdf.format(new Date())+"_report_succ_"+real_channelId;
							JedisUtil.incr(key);
						}else{
							key = "stat_"+sdf.format(new Date())+"_report_fail_"+real_channelId;
							JedisUtil.incr(key);
						}
					}
					// Gives re-queued reports time between lookups; PoolWorker's pause is 500 ms.
					Thread.sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
					log.error(channelId+"|"+ConstantUtil.LOG_TYPE_PA+"|"+e);
					// Same 60 s back-off as PoolWorker. Other exceptions wait the 1.5 s pause.
					if(e.getMessage()!=null&&e.getMessage().contains("NOREAD You can't read against a non-read redis")){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null&&e.getMessage().contains("ERR handle response, backend conn reset")){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null && e instanceof JedisDataException){
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else{
						try {
							Thread.sleep(1500);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				log.debug("que send finish!");
			}
			log.info("WaitToWriteReportQue Thread closed!");

		}

		/**
		 * 功能：关闭线程
		 */
		public void close() {
			// Only sets the flag; the current pass and its sleep finish first.
			stop = true;
		}

	}
	
	/**
	 * 写回执报告
	 * 
	 * @param deliverReport
	 */
	public static void writeReport(SendRequest sendRequest, DeliverReport deliverReport) {
		if (sendRequest != null) {
			String msgId = sendRequest.getMsgId();
			String real_channelId = sendRequest.getChannelId();
			if (!"0".equals(real_channelId)) {
				String arrive_key_timeout="arv_"+real_channelId+"_"+msgId;
				Long n = JedisUtil.hdel(5, "arrive_timeout_" + real_channelId, arrive_key_timeout);
				if (n == 1) {
					deliverReport.setArriveTimeOut("1");
				}
			}
		}
		String mgs = getReportString(sendRequest, deliverReport);
		try {
			String topic="sms_report";
			if(sendRequest.getSource()!=null && sendRequest.getSource().startsWith("inter")){
				topic="inter_report";
			}
			boolean send_result = MQFactory.getInstance().send(mgs, topic, "report");
			log.debug("send_result:"+send_result+",report_topic:"+mgs);
			if(!send_result){
				fail_writer.writeRecord(mgs);
			}
		} catch (Exception e) {
			// An exception or a send that returns false diverts the record to the daily fail file.
			fail_writer.writeRecord(mgs);
			e.printStackTrace();
		}
	}

	/**
	 * Stops only this instance's polling threads. The static pool is shared by every instance, so
	 * it keeps running, and tasks already queued still run.
	 */
	public void close() {
		if(threads != null && threads.length > 0){
		
			for (int i = 0; i < threads.length; i++) {
				PoolWorker work = threads[i];
				work.close();
			}
		}
		if(rePoolWorker!=null){
			rePoolWorker.close();
		}
	}

	/**
	 * 功能： 组装文件格式
	 * 
	 * @return
	 */
	public static String getReportString(SendRequest sendRequest, DeliverReport report) {
		String spId = sendRequest.getSpId();
		// Looks up the SP's settings. If channel_callmdn is "1", CALLMDN comes from the report;
		// otherwise, including when the map is missing or empty, it comes from the send record.
		Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
		String channelCallmdn="0";
		if(spInfo!=null&&!spInfo.isEmpty()){
			channelCallmdn=spInfo.getOrDefault("channel_callmdn", "0");
		}
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		
		String msgId = report.getMessageId()==null?"":report.getMessageId();
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		
		buff.append("CHANNELID=");
		buff.append(sendRequest.getChannelId());
		buff.append("\t");
		
		if("1".equals(channelCallmdn)) {
			String callMdn = report.getCallMdn();
			buff.append("CALLMDN=");
			buff.append(callMdn);
		}else {
			String callMdn = sendRequest.getCallMdn();
			buff.append("CALLMDN=");
			buff.append(callMdn);
		}
		
		buff.append("\t");
		String mdn = sendRequest.getMdn();
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		
		buff.append("NUM=");
		buff.append(sendRequest.getNum());
		buff.append("\t");
		
		String stat = report.getStat();
		// RESULT is 0 only for DELIVRD, while DESC keeps the raw stat text.
		if("DELIVRD".equals(stat)){
			buff.append("RESULT=0");
			buff.append("\t");
		}else{
			buff.append("RESULT=1");
			buff.append("\t");
		}
		
		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");
		
		buff.append("ARRIVE_TIME=");
		String reportTime = report.getReportTime();
		if(reportTime!=null&&!"".equals(reportTime)){
			try{
				// DateUtils tries these patterns in order. For example, a value in the dashed
				// pattern is rewritten as 14 digits. A time matching none of them, or a blank one,
				// is replaced by the current time.
				String[] parsePatterns = new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss", "yyyy/MMdd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};
				Date d = DateUtils.parseDate(reportTime, parsePatterns);
				reportTime = REPORT_FORMAT.format(d);
			}catch(ParseException e){
				reportTime = REPORT_FORMAT.format(new Date());	
			}
		}else{
			reportTime = REPORT_FORMAT.format(new Date());
		}
		buff.append(reportTime);
		buff.append("\t");
		
		String taskid = sendRequest.getTaskId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		

		int size = sendRequest.getSize();
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		
		long sendTime = sendRequest.getSendTime();
		buff.append("SENDTIME=");
		buff.append(sendTime);
		
		String sn = sendRequest.getSn();
		if(sn!=null&&!"".equals(sn)){
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		
		String source = sendRequest.getSource();
		if(source!=null&&!"".equals(source)){
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		
		String again_send = sendRequest.getAgain_send();
		if(again_send!=null&&!"".equals(again_send)){
			buff.append("\t");
			buff.append("AGAIN_SEND=");
			buff.append(again_send);
		}
		
		String uid = sendRequest.getUserId();
		if(uid!=null&&!"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		
		String price = sendRequest.getPrice();
		if(price!=null&&!"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		// Groups FCID and GID into one JSON value and is left out when both are blank.
		JSONObject DYNCKEY= new  JSONObject();
		String fcid = sendRequest.getFcid();
		if(fcid!=null&&!"".equals(fcid)){
			DYNCKEY.put("FCID", fcid);
		}
		String gid = sendRequest.getGid();
		if(gid!=null&&!"".equals(gid)){
			DYNCKEY.put("GID", gid);
		}
		if(!DYNCKEY.isEmpty()){
			buff.append("\t");
			buff.append("DYNCKEY=");
			buff.append(DYNCKEY.toJSONString());
		}
		
		String cmppCall = sendRequest.getCmppCall();
		buff.append("\t");
		buff.append("CMPPCALL=");
		buff.append(cmppCall);
		
		String apiType = sendRequest.getApiType();
		buff.append("\t");
		buff.append("APITYPE=");
		buff.append(apiType);
		
		String content = sendRequest.getContent();
		if(content!=null&&!"".equals(content)){
			buff.append("\t");
			buff.append("CONTENT=");
			// CRLF is replaced first so it becomes a single form feed rather than two. The other
			// line breaks also become form feeds, and tabs are removed, so the record stays on one
			// line and its tab separators stay intact.
			buff.append(sendRequest.getContent().replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t",""));
		}
		
		
		// Only writeReport sets this, after a successful hdel of the timeout entry.
		String arriveTimeout = report.getArriveTimeOut();
		if("1".equals(arriveTimeout)){
			buff.append("\t");
			buff.append("ARRIVETIMEOUT=");
			buff.append(arriveTimeout);
		}
		
		return buff.toString();
	}

	/**
	 * 功能：转化MQ Report
	 */
	public String getReportStr(DeliverReport reportRecord) {
		String mdn = reportRecord.getDestMdn();
		// Drops a leading country code, so "86" followed by eleven digits leaves just the eleven
		// digits. "+86" is checked separately because a string starting with it does not start
		// with "86".
		if (mdn.startsWith("86")) {
			mdn = mdn.substring(2);
		} else if (mdn.startsWith("+86")) {
			mdn = mdn.substring(3);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("MESSAGEID=");
		buffer.append(reportRecord.getMessageId());
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(channelId);
		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(reportRecord.getCallMdn());
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("RESULT=");
		if("DELIVRD".equals(reportRecord.getStat())){
			buffer.append("0");
		}else{
			buffer.append("1");
		}
		buffer.append("\t");
		buffer.append("DESC=");
		buffer.append(reportRecord.getStat());
		buffer.append("\t");
		buffer.append("ARRIVE_TIME=");
		String reportTime = reportRecord.getReportTime();
		if(reportTime!=null&&!"".equals(reportTime)){
			try{
				String[] parsePatterns = new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss", "yyyy/MMdd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};
				Date d = DateUtils.parseDate(reportTime, parsePatterns);
				reportTime = REPORT_FORMAT.format(d);
			}catch(ParseException e){
				reportTime = REPORT_FORMAT.format(new Date());	
			}
		}else{
			reportTime = REPORT_FORMAT.format(new Date());
		}
		buffer.append(reportTime);
		return buffer.toString();
	}
	
	/**
	 * Running workers build list names from this field, so they switch lists from their next Redis
	 * call.
	 */
	public void setChannelId(String channelId){
		this.channelId=channelId;
	}
	
	/**
	 * Used only in arv_ lookup keys and log lines, from the next report processed.
	 */
	public void setChannel_key(String channel_key) {
		this.channel_key = channel_key;
	}
	
}
