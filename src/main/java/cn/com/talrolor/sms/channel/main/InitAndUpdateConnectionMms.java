/*
 * Keeps one MMS send queue and a set of message-queue consumers for each channel listed in a JSON
 * file, and reloads that file every five minutes. run reads the file through createParams and
 * readFile. It hands each channel to addAndUpdateConnection as "add" or "update", depending on
 * whether pa_que_map already holds its id, and passes ids no longer listed to rmConnection. All
 * per-channel state sits in static maps keyed by channelId, so getConnection, run and the add,
 * update and remove paths share one registry. init builds the same structures in a single pass
 * without the reload loop.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.LogParserFactory;
import cn.com.talrolor.sms.channel.mq.MsgConsumer;
import cn.com.talrolor.sms.channel.mq.RedisMqConsumer;
import cn.com.talrolor.sms.channel.queue.WaitToSendQueMms;
import cn.com.talrolor.sms.channel.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class InitAndUpdateConnectionMms extends Thread{
	
	private static Logger log = LoggerFactory.getLogger(InitAndUpdateConnectionMms.class);
	/**
	 * Directory that holds the channel file; the base comes from the connect_file_path setting, so
	 * with base "/data/conf" the file read is
	 * "/data/conf/mms_http_channel_template/http_channel_info".
	 */
	private static String file_path = SystemMessage.getString("connect_file_path")+File.separator+"mms_http_channel_template";
	private static String channel_connect_file = file_path+"/http_channel_info";
	/**
	 * Marker file: when it is absent, readFile opens the channel file directly; when it is
	 * present, the channel file is read only if it exists.
	 */
	private static String channel_connect_file_done = file_path+"/http_channel_info.done";
	/**
	 * Send queue per channelId; whether a key is here decides add versus update in run, and these
	 * keys are the ids the removal pass checks.
	 */
	private static Map<String,WaitToSendQueMms> pa_que_map =new HashMap<String,WaitToSendQueMms>();
	/**
	 * MsgConsumer instances per channelId for the report, reply, notify and sign topics, filled
	 * only when mq_type is "rocket"; rmConnection looks them up here to close them.
	 */
	private static Map<String,MsgConsumer> pa_que_report_map =new HashMap<String,MsgConsumer>();
	private static Map<String,MsgConsumer> pa_que_reply_map =new HashMap<String,MsgConsumer>();
	private static Map<String,MsgConsumer> pa_que_notify_map =new HashMap<String,MsgConsumer>();
	private static Map<String,MsgConsumer> pa_que_sign_map =new HashMap<String,MsgConsumer>();
	/**
	 * RedisMqConsumer instances per channelId; init and the add branch fill the notify and sign
	 * entries in either mq_type mode, and the report and reply entries only when mq_type is not
	 * "rocket".
	 */
	private static Map<String,RedisMqConsumer> pa_que_report_redis_map =new HashMap<String,RedisMqConsumer>();
	private static Map<String,RedisMqConsumer> pa_que_reply_redis_map =new HashMap<String,RedisMqConsumer>();
	private static Map<String,RedisMqConsumer> pa_que_notify_redis_map =new HashMap<String,RedisMqConsumer>();
	private static Map<String,RedisMqConsumer> pa_que_sign_redis_map =new HashMap<String,RedisMqConsumer>();
	/**
	 * Read once at class load; "rocket" selects MsgConsumer for the report and reply topics, and
	 * any other value, null included, selects RedisMqConsumer.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	
	/**
	 * Never returns; each pass reconciles the registry with the file and then sleeps, so a change
	 * to the file takes effect within about five minutes. Main starts this thread without calling
	 * init, so the first pass finds pa_que_map empty and adds every listed channel.
	 */
	public void run(){
		while(true){
			//更新通道
			try {
				// If the file is missing or unreadable, this list is null, so no channel is added,
				// updated or removed on this pass.
				List<JSONObject> list = createParams();
				Map<String, String> map = new HashMap<String, String>();
				// The list!=null test lets a null result skip the loop instead of throwing.
				for(int i=0; list!=null && i<list.size(); i++){
					JSONObject param = list.get(i);
					
					String channelId = param.getString("channelId");
					// Records every id seen in this pass so the removal step can tell which
					// registered channels were dropped from the file; a channel listed twice is
					// processed twice, first as add and then as update.
					map.put(channelId, "1");
					if(pa_que_map.containsKey(channelId)){
						//更新
						addAndUpdateConnection("update", param);
					}else{
						addAndUpdateConnection("add", param);
					}
				}
				//判断删除队列
				if(list!=null && pa_que_map.size()>0){
					// Keys are copied into a new list because rmConnection removes entries from
					// pa_que_map, which would break an iterator over the live key set. Example:
					// the file lists A and B while the map holds A, B and C, so only C is removed.
					// An empty array "[]" gives an empty but non-null list, which removes every
					// channel.
					Iterator<String> it = new ArrayList<String>(pa_que_map.keySet()).iterator();
					while(it.hasNext()){
						String old_channelId = it.next();
						if(!map.containsKey(old_channelId)){
							//此处移除通道信息
							rmConnection(old_channelId);
						}
					}
				}
			} catch (Exception e1) {
				// A failure in one channel's add or update ends the loop for this pass, so later
				// channels in the list and the removal step wait for the next pass.
				e1.printStackTrace();
			}
			//休眠5分钟
			try{
				// 5*60000 ms is 300000 ms, five minutes; an interrupt only cuts one sleep short
				// and the loop carries on.
				Thread.sleep(5*60000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the queue and consumers for every listed channel with the same steps as the add
	 * branch of addAndUpdateConnection, minus its MDC and log lines. The try wraps the whole loop,
	 * so an exception on one channel leaves that channel partly set up and skips every channel
	 * after it.
	 */
	public void init(){
		try{
			//实例化队列信息
			List<JSONObject> list = createParams();
			for(int n=0; list!=null && n<list.size(); n++){
				JSONObject param = list.get(n);
				
				String channelId = param.getString("channelId");
				String receiveType = param.getString("receiveType");
				// The queue is registered before any parser is created, so a channel whose parser
				// setup throws still has a queue in pa_que_map.
				WaitToSendQueMms waitToSendQue = new WaitToSendQueMms(param);
				pa_que_map.put(channelId, waitToSendQue);
				String notify_class = param.getString("notify_class");
				String prefix = param.getString("prefix");//上行前缀
				LogParser notifyLogparser = null;
				if(StringUtils.isNotBlank(notify_class)) {
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId,prefix);
					notifyLogparser.setParam(param);
				}
				
				// Topic names are a fixed prefix plus the channel id, so channel "1001" listens on
				// "mms_channel_notify_1001" and "mms_channel_sign_1001".
				String notify_topic ="mms_channel_notify_"+channelId;
				String sign_topic ="mms_channel_sign_"+channelId;
				String sign_class = param.getString("sign_class");
				LogParser signLogparser = null;
				if(StringUtils.isNotBlank(sign_class)) {
					signLogparser = LogParserFactory.getLogParser(sign_class);
					signLogparser.setChannelId(channelId,prefix);
					signLogparser.setParam(param);
				}
				
				// In "rocket" mode the notify and sign parsers get a MsgConsumer here and also a
				// RedisMqConsumer below, because the block below does not check mq_type.
				if("rocket".equals(mq_type)) {
					if(notifyLogparser != null) {
						MsgConsumer notifyConsumer1 = new MsgConsumer(notify_topic,notifyLogparser);
						pa_que_notify_map.put(channelId, notifyConsumer1);
					}
					
					if(signLogparser != null) {
						MsgConsumer signConsumer1 = new MsgConsumer(sign_topic,signLogparser);
						pa_que_sign_map.put(channelId, signConsumer1);
					}
				}
				
				if(notifyLogparser != null) {
					RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic,notifyLogparser);
					notifyConsumer.start();
					pa_que_notify_redis_map.put(channelId, notifyConsumer);
				}
				
				if(signLogparser != null) {
					RedisMqConsumer signConsumer = new RedisMqConsumer(sign_topic,signLogparser);
					signConsumer.start();
					pa_que_sign_redis_map.put(channelId, signConsumer);
				}
				
				// Only channels whose receiveType is "push" get report and reply consumers; other
				// channels get a queue and, at most, the notify and sign consumers.
				if("push".equals(receiveType)){
					/*状态报告处理类*/
					String report_class = param.getString("report_class");
					LogParser reportLogparser =	LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId,prefix);
					reportLogparser.setParam(param);
					String report_topic ="mms_channel_report_"+channelId;
					String reply_topic ="mms_channel_reply_"+channelId;
					String reply_class = param.getString("reply_class");
					LogParser replyLogparser = null;
					// A reply consumer is built only when reply_class is non-null and non-empty;
					// otherwise the channel has a report consumer alone.
					if(reply_class!=null&& !"".equals(reply_class)){
						replyLogparser = LogParserFactory.getLogParser(reply_class);
						replyLogparser.setChannelId(channelId,prefix);
						replyLogparser.setParam(param);
					}
					if("rocket".equals(mq_type)) {
						MsgConsumer reportConsumer = new MsgConsumer(report_topic,reportLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
						if(replyLogparser!=null){
							MsgConsumer replyConsumer = new MsgConsumer(reply_topic,replyLogparser);
							pa_que_reply_map.put(channelId, replyConsumer);
						}
					}else {
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic,reportLogparser);
						reportConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
						if(replyLogparser!=null){
							RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic,replyLogparser);
							replyConsumer.start();
							pa_que_reply_redis_map.put(channelId, replyConsumer);
						}
					}
					
				}
			}
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable or not an array of objects.
	 */
	public List<JSONObject> createParams(){
		// null and an empty list lead run to different results: null leaves every channel as it
		// is, while an empty list from "[]" removes them all.
		List<JSONObject> param_list = new ArrayList<JSONObject>();
		try {
			JSONArray array = readFile();
			if(array != null){
				log.info("channel list size:"+array.size());
				for(int i=0; i<array.size(); i++){
					JSONObject json = array.getJSONObject(i);
					param_list.add(json); 
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}  
		return param_list;		
	}
	
	/**
	 * Reads the whole channel file as UTF-8 and parses it as one JSON array; any exception,
	 * including a missing file when the marker is absent, is printed and turned into null.
	 */
	public JSONArray readFile(){
		BufferedReader read = null;
		try {
			log.info("read http_channel_connect_file:"+channel_connect_file);
			File file = new File(channel_connect_file);
			File file_done = new File(channel_connect_file_done);
			
			String line = null;
			// Without the marker file, the channel file is opened unconditionally, so a missing
			// file shows up as an exception from FileInputStream rather than as the "size:0" log
			// line.
			if(!file_done.exists()) {
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8")); 
				line=null;  
				StringBuffer sb = new StringBuffer();		 
			    // Lines are joined without separators, which JSON parsing tolerates because line
			    // breaks between tokens are only whitespace.
			    while( (line = read.readLine()  )!= null) 
			    {   
			      sb.append(line);
			    }
			    JSONArray json = JSONArray.parseArray(sb.toString());
			    return json;
			}else if(file.exists()) {
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8")); 
				line=null;  
				StringBuffer sb = new StringBuffer();		 
			    while( (line = read.readLine()  )!= null) 
			    {   
			      sb.append(line);
			    }
			    JSONArray json = JSONArray.parseArray(sb.toString());
			    return json;
			}else {
				log.info("channel connect_file size:0");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			 // Closes the reader on every path that opened it, including after a parse failure.
			 if(read != null) {
		      try {
				read.close();
				read = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		    }
		}
	}
	
	/**
	 * Returns the registered send queue for the channel, or null for a null id or an id not in
	 * pa_que_map; each call with a non-null id writes an info log line.
	 */
	public static WaitToSendQueMms getConnection(String channelId){
		if(channelId!=null){
			log.info("get channelId="+channelId);
			WaitToSendQueMms waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue!=null){
				return waitToSendQue;
			}
			return null;
		}else{
			return null;
		}
	}
	/**
	 * Closes the queue and every consumer registered for the channel, and drops them from the
	 * maps.
	 */
	public static void rmConnection(String channelId){
		// A null id does nothing. The queue is closed before it is removed, and each consumer is
		// taken out with remove, so a later call for the same id finds nothing left to close.
		if(channelId!=null){
			log.info("rm channelId="+channelId);
			WaitToSendQueMms waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue!=null){
				waitToSendQue.close();
				pa_que_map.remove(channelId);
				waitToSendQue = null;
				log.info("rm channel :"+channelId+",waitToSendQue="+pa_que_map.get(channelId));
			}
			
			// Redis notify and sign consumers are closed whatever mq_type is, matching init and
			// the add branch, which create them in both modes.
			RedisMqConsumer notifyConsumer = pa_que_notify_redis_map.remove(channelId);
			if(notifyConsumer!=null){
				notifyConsumer.close();
			}
			RedisMqConsumer signConsumer = pa_que_sign_redis_map.remove(channelId);
			if(signConsumer!=null){
				signConsumer.close();
			}
			
			// Report and reply consumers are looked up in the map for the current mq_type; a
			// missing entry, as for a non-push channel, is skipped.
			if("rocket".equals(mq_type)) {
				MsgConsumer reportConsumer = pa_que_report_map.remove(channelId);
				if(reportConsumer!=null){
					reportConsumer.close();
				}
				MsgConsumer replyConsumer = pa_que_reply_map.remove(channelId);
				if(replyConsumer!=null){
					replyConsumer.close();
				}
				MsgConsumer notifyConsumer1 = pa_que_notify_map.remove(channelId);
				if(notifyConsumer1 != null) {
					notifyConsumer1.close();
				}
				MsgConsumer signConsumer1 = pa_que_sign_map.remove(channelId);
				if(signConsumer1 != null) {
					signConsumer1.close();
				}
			}else {
				RedisMqConsumer reportConsumer = pa_que_report_redis_map.remove(channelId);
				if(reportConsumer!=null){
					reportConsumer.close();
				}
				RedisMqConsumer replyConsumer = pa_que_reply_redis_map.remove(channelId);
				if(replyConsumer!=null){
					replyConsumer.close();
				}
			}
		}
	}
	/**
	 * type "add" builds everything for a new channel, and any other value is treated as update.
	 * run picks the type from pa_que_map, but the update branch also handles a channel with no
	 * queue by building it.
	 */
	public static void addAndUpdateConnection(String type,JSONObject param){
		if("add".equals(type)){
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			// Tags later log lines on the calling thread with this channel id; the value stays
			// until the next add or update replaces it.
			MDC.put("channelId", channelId);
			log.info("add channel:"+channelId);
			// run only calls "add" for ids missing from pa_que_map, since this put replaces any
			// existing entry without closing its queue or consumers.
			WaitToSendQueMms waitToSendQue = new WaitToSendQueMms(param);
			pa_que_map.put(channelId, waitToSendQue);
			String prefix = param.getString("prefix");//上行前缀
			String notify_topic ="mms_channel_notify_"+channelId;
			String notify_class = param.getString("notify_class");
			LogParser notifyLogparser = null;
			if(StringUtils.isNotBlank(notify_class)) {
				notifyLogparser = LogParserFactory.getLogParser(notify_class);
				notifyLogparser.setChannelId(channelId,prefix);
				notifyLogparser.setParam(param);
			}
			
			String sign_topic ="mms_channel_sign_"+channelId;
			String sign_class = param.getString("sign_class");
			LogParser signLogparser = null;
			if(StringUtils.isNotBlank(sign_class)) {
				signLogparser = LogParserFactory.getLogParser(sign_class);
				signLogparser.setChannelId(channelId,prefix);
				signLogparser.setParam(param);
			}
			if("rocket".equals(mq_type)) {
				if(notifyLogparser != null) {
					MsgConsumer notifyConsumer = new MsgConsumer(notify_topic,notifyLogparser);
					pa_que_notify_map.put(channelId, notifyConsumer);
				}
				
				if(signLogparser != null) {
					MsgConsumer signConsumer = new MsgConsumer(sign_topic,signLogparser);
					pa_que_sign_map.put(channelId, signConsumer);
				}
			}
			
			// As in init, these Redis consumers are created and started in every mq_type mode.
			if(notifyLogparser != null) {
				RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic,notifyLogparser);
				notifyConsumer.start();
				pa_que_notify_redis_map.put(channelId, notifyConsumer);
			}
			
			if(signLogparser != null) {
				RedisMqConsumer signConsumer = new RedisMqConsumer(sign_topic,signLogparser);
				signConsumer.start();
				pa_que_sign_redis_map.put(channelId, signConsumer);
			}
			
			// Only push channels get report and reply consumers, on topics such as
			// "mms_channel_report_1001" and "mms_channel_reply_1001" for channel "1001".
			if("push".equals(receiveType)){
				String report_class = param.getString("report_class");
				LogParser reportLogparser =LogParserFactory.getLogParser(report_class);
				reportLogparser.setChannelId(channelId,prefix);
				reportLogparser.setParam(param);
				
				String report_topic ="mms_channel_report_"+channelId;
				String reply_topic ="mms_channel_reply_"+channelId;
				String reply_class = param.getString("reply_class");
				// reply_class is optional, as in init.
				LogParser replyLogparser = null;
				if(StringUtils.isNotBlank(reply_class)) {
					replyLogparser = LogParserFactory.getLogParser(reply_class);
					replyLogparser.setChannelId(channelId,prefix);
					replyLogparser.setParam(param);
				}
				// MsgConsumer objects are only constructed and stored here, while the
				// RedisMqConsumer branch calls start on each one.
				if("rocket".equals(mq_type)) {
					MsgConsumer reportConsumer = new MsgConsumer(report_topic,reportLogparser);
					pa_que_report_map.put(channelId, reportConsumer);
					if(replyLogparser != null) {
						MsgConsumer replyConsumer = new MsgConsumer(reply_topic,replyLogparser);
						pa_que_reply_map.put(channelId, replyConsumer);
					}
				}else {
					RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic,reportLogparser);
					reportConsumer.start();
					pa_que_report_redis_map.put(channelId, reportConsumer);
					if(replyLogparser != null) {
						RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic,replyLogparser);
						replyConsumer.start();
						pa_que_reply_redis_map.put(channelId, replyConsumer);
					}
				}
			}
			log.info("end add channel:"+channelId);
		}else{
			// Update path: reads the same keys as add, then either rebuilds the channel when no
			// queue is registered or passes the new param to the existing queue and parsers.
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			String prefix = param.getString("prefix");//上行前缀
			MDC.put("channelId", channelId);
			
			WaitToSendQueMms waitToSendQue = pa_que_map.get(channelId);
			log.info("update waitToSendQue:"+waitToSendQue);
			
			// No queue is registered for this id, so the channel is built from scratch. Unlike
			// add, Redis notify and sign consumers are created here only when mq_type is not
			// "rocket", and the queue is registered after those consumers rather than before.
			if(waitToSendQue == null){
				
				String notify_topic ="mms_channel_notify_"+channelId;
				String notify_class = param.getString("notify_class");
				LogParser notifyLogparser = null;
				if(StringUtils.isNotBlank(notify_class)) {
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId,prefix);
					notifyLogparser.setParam(param);
				}
				
				String sign_topic ="mms_channel_sign_"+channelId;
				String sign_class = param.getString("sign_class");
				LogParser signLogparser = null;
				if(StringUtils.isNotBlank(sign_class)) {
					signLogparser = LogParserFactory.getLogParser(sign_class);
					signLogparser.setChannelId(channelId,prefix);
					signLogparser.setParam(param);
				}
				
				if("rocket".equals(mq_type)) {
					if(notifyLogparser != null) {
						MsgConsumer notifyConsumer = new MsgConsumer(notify_topic,notifyLogparser);
						pa_que_notify_map.put(channelId, notifyConsumer);
					}
					
					if(signLogparser != null) {
						MsgConsumer signConsumer = new MsgConsumer(sign_topic,signLogparser);
						pa_que_sign_map.put(channelId, signConsumer);
					}
				}else {
					if(notifyLogparser != null) {
						RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic,notifyLogparser);
						notifyConsumer.start();
						pa_que_notify_redis_map.put(channelId, notifyConsumer);
					}
					
					if(signLogparser != null) {
						RedisMqConsumer signConsumer = new RedisMqConsumer(sign_topic,signLogparser);
						signConsumer.start();
						pa_que_sign_redis_map.put(channelId, signConsumer);
					}
				}
			
				waitToSendQue = new WaitToSendQueMms(param);
				pa_que_map.put(channelId, waitToSendQue);
				
				if("push".equals(receiveType)){
					String report_class = param.getString("report_class");
					LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId,prefix);
					reportLogparser.setParam(param);
					
					String report_topic ="mms_channel_report_"+channelId;
					String reply_topic ="mms_channel_reply_"+channelId;
					String reply_class = param.getString("reply_class");
					LogParser replyLogparser = null;
					if(StringUtils.isNotBlank(reply_class)) {
						replyLogparser = LogParserFactory.getLogParser(reply_class);
						replyLogparser.setChannelId(channelId,prefix);
						replyLogparser.setParam(param);
					}
					
					if("rocket".equals(mq_type)) {
						MsgConsumer reportConsumer = new MsgConsumer(report_topic,reportLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
						if(replyLogparser != null) {
							MsgConsumer replyConsumer = new MsgConsumer(reply_topic,replyLogparser);
							pa_que_reply_map.put(channelId, replyConsumer);
						}
					}else {
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic,reportLogparser);
						reportConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
						if(replyLogparser != null) {
							RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic,replyLogparser);
							replyConsumer.start();
							pa_que_reply_redis_map.put(channelId, replyConsumer);
						}
					}
					
				}
			}
			else{
				// The queue and parser objects are kept and only given the new param, so a changed
				// notify_class, sign_class, report_class or reply_class has no effect until the
				// channel is removed and added again. Parser params are refreshed only for push
				// channels; for other channels only the queue gets the new param.
				log.info("update param.."+channelId);
				waitToSendQue.setParam(param);
				//更新各回调处理类的参数
				if("push".equals(receiveType)){
					if("rocket".equals(mq_type)) {
						//status,receive
						if(pa_que_report_map.get(channelId) != null) {
							// Each lookup is null-checked because the reply, notify and sign
							// consumers exist only when their class names were set.
							pa_que_report_map.get(channelId).getLogParser().setParam(param);
						}
						if(pa_que_reply_map.get(channelId) != null) {
							pa_que_reply_map.get(channelId).getLogParser().setParam(param);
						}
						//notify
						if(pa_que_notify_map.get(channelId) != null) {
							pa_que_notify_map.get(channelId).getLogParser().setParam(param);
						}
						//sign
						if(pa_que_sign_map.get(channelId) != null) {
							pa_que_sign_map.get(channelId).getLogParser().setParam(param);
						}
					}else {
						//status,receive
						if(pa_que_report_redis_map.get(channelId) != null) {
							pa_que_report_redis_map.get(channelId).getLogParser().setParam(param);
						}
						if(pa_que_reply_redis_map.get(channelId) != null) {
							pa_que_reply_redis_map.get(channelId).getLogParser().setParam(param);
						}
						//notify
						if(pa_que_notify_redis_map.get(channelId) != null) {
							pa_que_notify_redis_map.get(channelId).getLogParser().setParam(param);
						}
						//sign
						if(pa_que_sign_redis_map.get(channelId) != null) {
							pa_que_sign_redis_map.get(channelId).getLogParser().setParam(param);
						}
					}
					
				}
			}
			
		}
	}
}
