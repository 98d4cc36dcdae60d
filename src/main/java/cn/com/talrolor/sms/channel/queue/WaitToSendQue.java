/*
 * Drives sending and receiving for one SMS channel described by a JSON param. The constructor
 * builds the template's connection through ConnectFactory and wraps it in an SmsSendLogParser. It
 * starts send_thread_size SendWorkers that pop the Redis list "pm_" + channelId in DB 3 and hand
 * each entry to that parser. For receiveType "pull", it also starts report and reply
 * ReceiveWorkers that poll the template's receivers. A SendWorker that sees 800 or more queued
 * entries spawns FlexibleWorkers and waits for them. close only sets stop flags; setParam passes a
 * new param to the receivers and the connection.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.http.BaseConnection;
import cn.com.talrolor.sms.channel.http.BaseReceive;
import cn.com.talrolor.sms.channel.http.ConnectFactory;
import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.SmsSendLogParser;
import cn.com.talrolor.sms.channel.util.ConstantUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.exceptions.JedisDataException;

/**
 * 通道处理消息队列
 **/
public class WaitToSendQue {
	private Logger log=LoggerFactory.getLogger(WaitToSendQue.class);
	
	private SendWorker[] sendWorkers;//发送链路
	
	private ReceiveWorker reportWorker;//状态报告链路
	
	private ReceiveWorker replyWorker;//上行链路
	
	/**
	 * Redis DB index of the channel send lists; the list key is mq_prefix + channelId, e.g.
	 * pm_1001.
	 */
	private static int CHANNEL_QUEUE_INDEX=3; 
	
	private static String mq_prefix="pm_";
	
	/**
	 * Receive interval in ms, used when param has no usable loop_rpt_time.
	 */
	private int loop_rpt_time=SystemMessage.getInteger("loop_rpt_time", 10000);
	
    public  static int send_thread_size=SystemMessage.getInteger("send_thread_size", 3); 
	
	public String channelId;
	
	private LogParser logParser;
	
	private JSONObject param;
	
	/**
	 * SendWorker and ReceiveWorker shadow this with their own flags, so only FlexibleWorkers read
	 * this one.
	 */
	private volatile boolean stop=false;
	
	/**
	 * Number of FlexibleWorkers per burst and the size of their latch; the early-exit rule
	 * compares against half of it.
	 */
	private int FlexibleWorker_size=SystemMessage.getInteger("worker_size", 20);
	
	public  static int thread_size=SystemMessage.getInteger("thread_size", 50); 
	

	public WaitToSendQue(JSONObject param){
		try {
			channelId=param.getString("channelId");
			this.param=param;
			MDC.put("channelId", channelId);
			log.info("start: "+channelId);
			channelId=param.getString("channelId");
			String template_name=param.getString("template_name");
			// The connection is built first because the parser wraps it, and setParam reaches it
			// later through the parser.
			BaseConnection baseConnection = ConnectFactory.getConnection(template_name,param);
			logParser=new SmsSendLogParser(channelId,baseConnection);
			channelId=param.getString("channelId");
			
			// Workers start as they are created; if a later step throws, the catch logs it and
			// those already started keep running.
			sendWorkers=new SendWorker[send_thread_size];
			for(int i=0;i<send_thread_size;i++){
				sendWorkers[i]=new SendWorker(channelId);
				sendWorkers[i].start();
			}
			
			String receiveType=param.getString("receiveType");
			
			// For any other receiveType, both receive workers stay null, which close and setParam
			// check before use.
			if("pull".equals(receiveType)){
				
				BaseReceive reportReceive=ConnectFactory.getReport(template_name,param);
				reportWorker=new ReceiveWorker(channelId,reportReceive,"report");
				reportWorker.start();
				
				BaseReceive replyReceive=ConnectFactory.getReply(template_name,param);
				replyWorker=new ReceiveWorker(channelId,replyReceive,"reply");
				replyWorker.start();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(channelId+"_"+e.getMessage(),e);
		}
	}

    /**
     * Pops entries from the channel list and sends them, with its own stop flag that close sets.
     */
    public class SendWorker extends Thread{
		
		public long send_time;
		
		private volatile boolean stop=false;
		
		public SendWorker(String channelId){
			this.send_time=System.currentTimeMillis();
			// This runs on the thread constructing the worker, so it tags that thread's log
			// context, not the worker's.
			MDC.put("channelId", channelId);
		}
		    @Override
			public void run() {
				// 日志上下文在工作线程中设置
				MDC.put("channelId", channelId);
				while(!stop){
					try {
						Long len=JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+channelId);
						while(len > 0){
							// Burst mode: e.g. len 800 starts 20 FlexibleWorkers and blocks until
							// all have counted down, while len 799 pops a single entry. Several
							// SendWorkers that see the backlog together each start their own set,
							// e.g. 3 × 20 threads.
							if(len>=800){
								log.info(getName()+",FlexibleWorker Thread start,len:"+len);

								CountDownLatch cdl=new CountDownLatch(FlexibleWorker_size);
								FlexibleWorker[] flexibleWorker = new FlexibleWorker[FlexibleWorker_size];
								for(int i=0;i<FlexibleWorker_size;i++){
									flexibleWorker[i]=new FlexibleWorker(channelId,cdl);
									flexibleWorker[i].start();
								}
								cdl.await();
								log.info(getName()+",FlexibleWorker Thread end,len:"+len);								
							}else{
								String msgs=JedisUtil.rpop(CHANNEL_QUEUE_INDEX,mq_prefix+channelId);
								if(msgs != null){
								   sendMsg(msgs);
								}
							}
							// Re-read after each step, so the loop ends only when the list is seen
							// empty.
							len=JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+channelId);
						}
						Thread.sleep(500);
					} catch (Exception e) {
						log.error(channelId+"|"+ConstantUtil.LOG_TYPE_PA+"|"+e.getMessage(),e);
						// Redis replica, reset or data errors back off 60 s. Other exceptions, such
						// as an unreachable Redis, wait the 500 ms pause.
						if(e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")){
							try {
								Thread.sleep(60000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}else if(e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")){
							try {
								Thread.sleep(60000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}else if(e.getMessage() != null && e instanceof JedisDataException){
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
				log.info(channelId+",SendWorker Thread closed!");
			}
		    

			
			public void close(){
				this.stop=true;
			}
						
	}
				
	 /**
	  * Burst helper that pops and sends until the list is empty, the outer stop is set or most
	  * peers have finished; it always counts down its latch.
	  */
	 public class FlexibleWorker extends Thread{
			
			private String channelId1=null;
			
			private CountDownLatch cdl;

		 public FlexibleWorker(String channelId1,CountDownLatch cdl){
				this.channelId1=channelId1;
				this.cdl=cdl;
			}
		 
				@Override
				public void run() {
					try {				
						Long len=JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+channelId1);
						while(len > 0){
							if(stop == true) {
								break;
							}
							String msgs=JedisUtil.rpop(CHANNEL_QUEUE_INDEX,mq_prefix+channelId1);
							// A null or empty pop, e.g. when another worker took the last entry
							// after the length check, is skipped.
							if(msgs != null && !"".equals(msgs)){
							      sendMsg(msgs);
							}
							len=JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+channelId1);
							// 半数以上的工作线程已结束时，其余线程也退出
							if(cdl.getCount()<FlexibleWorker_size/2){
								break;
							}
						}							
					} catch (Exception e) {
						log.info(e.getMessage(), e);
					}finally{
						// This is in finally so that an exception still counts down; otherwise the
						// SendWorker's await would never return.
						cdl.countDown();
					}
				}
		}

	 /**
	  * Every SendWorker and FlexibleWorker calls this, so the one logParser is used from many
	  * threads at once.
	  */
	 public void sendMsg(String msgs) throws Exception {
		logParser.parseMsg(msgs);
		}
				
	

	/**
	 * Polls one receiver, report or reply, in a loop with a pause between passes, and stops on its
	 * own flag.
	 */
	public class ReceiveWorker extends Thread{
		
		public long send_time;
		
		private volatile boolean stop=false;
		
		private BaseReceive receive;
		
		private String channelId;
		
		private String type;
		
		public BaseReceive getReceive() {
			return receive;
		}

		public void setReceive(BaseReceive receive) {
			this.receive = receive;
		}

		public ReceiveWorker(String channelId,BaseReceive receive,String type){
			this.send_time=System.currentTimeMillis();
			MDC.put("channelId", channelId);
			this.channelId=channelId;
			this.type=type;
			this.receive=receive;
		}
		    /**
		     * Calls recv, then sleeps loop_rpt_time ms from param, falling back to the config
		     * default of 10000. param is read on every pass, so setParam changes apply on the next
		     * loop. A non-numeric value falls back to the config default.
		     */
		    @Override
			public void run() {
				// 日志上下文在工作线程中设置
				MDC.put("channelId", channelId);
				while(!stop){
					try {
						receive.recv();
						try {
							String sleep_time=param.getString("loop_rpt_time");
							if(sleep_time!=null&& !"".equals(sleep_time) ){								
							      Thread.sleep(NumberUtils.toLong(sleep_time, loop_rpt_time));
							}else{							
							      Thread.sleep(loop_rpt_time);								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						log.error(channelId+"|"+e.getMessage(),e);
						// A failed pass, such as a template with no pull service, waits the default too.
						try {
							Thread.sleep(loop_rpt_time);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					log.debug("recv send finish!");
				}
				log.info(channelId+",ReceiveWorker Thread closed,type:"+type);
			}
		    

			
			public void close(){
				log.info(channelId+",set ReceiveWorker Thread closed,type:"+type);
				this.stop=true;
			}
						
	}
	
	
	
	/**
	 * Only flags are set. Workers finish their current pass or sleep, which can be up to 60 s in a
	 * back-off, and close does not wait for them. FlexibleWorkers read the outer flag and stop
	 * after their current entry.
	 */
	public void close(){
		this.stop=true;
		if(sendWorkers!=null&&sendWorkers.length>0){
			for(int i=0;i<sendWorkers.length;i++){
				sendWorkers[i].close();
			}		
		}
		if(reportWorker!=null){
			reportWorker.close();
		}
		if(replyWorker!=null){
			replyWorker.close();
		}
	}

	public JSONObject getParam() {
		return param;
	}

	/**
	 * When the new receiveType is "pull", the report and reply receivers get the new param. A
	 * channel started as push, or whose template has no pull service, has none to update.
	 */
	public void setParam(JSONObject param) {
		// Assigned first, so ReceiveWorkers read the new param when they next pick a sleep time.
		this.param = param;
		String receiveType=param.getString("receiveType");
		if("pull".equals(receiveType)){
			if(reportWorker!=null&&reportWorker.getReceive()!=null){
				reportWorker.getReceive().setParam(param);
			}
			if(replyWorker!=null&&replyWorker.getReceive()!=null){
				replyWorker.getReceive().setParam(param);
			}
		}
			// This runs whatever the receiveType, so the send connection always gets the new
			// param.
			logParser.getBaseConnection().setParam(param);
	}
	
}
