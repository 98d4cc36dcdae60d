/*
 * Keeps a registry of SMS channels in step with a JSON channel file, mapping each channel id to a
 * WaitToSendQue plus message-queue consumers whose log parsers handle that channel's notify,
 * report and reply topics. init builds the registry once from the file. run, started as a thread,
 * re-reads the file every five minutes: ids already registered go to the update path of
 * addAndUpdateConnection, new ids go to its add path, and ids no longer listed are torn down by
 * rmConnection. readFile and createParams turn the file into a list of objects. Other code looks
 * up a channel's queue through getConnection, and all of this state lives in static maps shared by
 * every instance.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.LogParserFactory;
import cn.com.talrolor.sms.channel.mq.MsgConsumer;
import cn.com.talrolor.sms.channel.mq.RedisMqConsumer;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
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

/**
 * Runs as a thread for the periodic refresh; init is an ordinary method the caller invokes on its
 * own, and if it ran first, the thread's first pass finds those channels registered and sends them
 * through the update path.
 */
public class InitAndUpdateConnection extends Thread{

	private static Logger log = LoggerFactory.getLogger(InitAndUpdateConnection.class);

	/**
	 * The channel file lives in the http_channel_template subdirectory of the configured
	 * connect_file_path. The info file holds the JSON array, while the .done file only changes how
	 * a missing info file is handled in readFile.
	 */
	private static String file_path = SystemMessage.getString("connect_file_path") + File.separator + "http_channel_template";
	private static String channel_connect_file = file_path + "/http_channel_info";
	private static String channel_connect_file_done = file_path + "/http_channel_info.done";
	
	/**
	 * All maps are keyed by channelId. The plain maps hold Rocket MsgConsumers, and the redis
	 * maps hold RedisMqConsumers.
	 */
	private static Map<String, WaitToSendQue> pa_que_map = new HashMap<String, WaitToSendQue>();
	private static Map<String, MsgConsumer> pa_que_notify_map = new HashMap<String, MsgConsumer>();
	private static Map<String, MsgConsumer> pa_que_report_map = new HashMap<String, MsgConsumer>();
	private static Map<String, MsgConsumer> pa_que_reply_map = new HashMap<String, MsgConsumer>();
	private static Map<String, RedisMqConsumer> pa_que_notify_redis_map = new HashMap<String, RedisMqConsumer>();
	private static Map<String, RedisMqConsumer> pa_que_report_redis_map = new HashMap<String, RedisMqConsumer>();
	private static Map<String, RedisMqConsumer> pa_que_reply_redis_map = new HashMap<String, RedisMqConsumer>();
	/**
	 * Read once at class load. Only the exact value "rocket" selects MsgConsumer for report and
	 * reply, and any other value, null included, selects RedisMqConsumer.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	
	public void run(){
		while(true){
			try {
				List<JSONObject> list = createParams();
				Map<String,String> map = new HashMap<String,String>();
				//更新现有通道和增加通道刷库信息
				for(int i=0;list!=null&&i<list.size();i++){
					JSONObject param = list.get(i);
					String channelId = param.getString("channelId");
					// Only the key matters here; the set of ids seen in this pass decides below
					// which registered channels are removed.
					map.put(channelId, "1");
					// Registration in pa_que_map alone picks the path, so an id with a queue but
					// no consumers is still treated as an update.
					if(pa_que_map.containsKey(channelId)){
						//update
						addAndUpdateConnection("update",param);
					}else{
						//add
						addAndUpdateConnection("add",param);
					}
				}
				// Only channels seen in this pass survive. If the file is missing or unreadable,
				// createParams returns null and this pass removes no channel.
				if (list != null && pa_que_map.size() > 0) {
					// 遍历副本, rmConnection 会从 pa_que_map 中删除
					Iterator<String> it = new ArrayList<String>(pa_que_map.keySet()).iterator();
					while(it.hasNext()){
						String old_channelId = it.next();
						if(!map.containsKey(old_channelId)){
							//rm channel
							rmConnection(old_channelId);
						}
					}
				}
			} catch (Exception e) {
				// A failure part way through a pass keeps the channels already handled in that
				// pass and goes on to the sleep, so the next pass retries.
				e.printStackTrace();
			}
			try {
				// 5 * 60 * 1000 = 300000 ms, a five-minute gap between passes; the first pass runs
				// as soon as the thread starts.
				Thread.sleep(5*60*1000);
			} catch (InterruptedException e) {
				// An interrupt is printed and the loop carries on, so interrupting the thread does
				// not end it.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the registry from the file with the same steps as the add path of
	 * addAndUpdateConnection, without MDC tagging or logging. Any exception stops the loop,
	 * leaving the channels built so far in place.
	 */
	public void init(){
		try {
			List<JSONObject> list = createParams();
			for(int n=0;list!=null&&n<list.size();n++){
				JSONObject param = list.get(n);
				String channelId = param.getString("channelId");
				String receiveType = param.getString("receiveType");
				WaitToSendQue waitToSendQue = new WaitToSendQue(param);
				pa_que_map.put(channelId, waitToSendQue);
				
				String prefix = param.getString("prefix");

				String notify_class = param.getString("notify_class");
				LogParser notifyLogparser = null;
				// Topics are derived from the channel id, e.g. id 1001 gives channel_notify_1001,
				// channel_report_1001 and channel_reply_1001.
				String notify_topic = "channel_notify_" + channelId;
				// A blank or absent notify_class means the channel gets no notify consumer of
				// either kind.
				if (StringUtils.isNotBlank(notify_class)) {
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId,prefix);
					notifyLogparser.setParam(param);
				}
				
				// Under rocket a channel with a notify parser gets both a MsgConsumer and, just
				// below, a started RedisMqConsumer on the same topic and parser; rmConnection
				// closes both.
				if("rocket".equals(mq_type)){
					if (notifyLogparser != null) {
						MsgConsumer notifyConsumer1 = new MsgConsumer(notify_topic, notifyLogparser);
						pa_que_notify_map.put(channelId, notifyConsumer1);
					}
				}
				if (notifyLogparser != null) {
					RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic, notifyLogparser);
					notifyConsumer.start();
					pa_que_notify_redis_map.put(channelId, notifyConsumer);
				}
				
				// Only push channels get report and reply consumers. Unlike notify_class,
				// report_class and reply_class are passed to the factory with no blank check.
				if("push".equals(receiveType)){
					//消息回执线程池
					String report_class = param.getString("report_class");
					LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId,prefix);
					reportLogparser.setParam(param);
					String report_topic = "channel_report_" + channelId;
					//上行消息线程池
					String reply_topic = "channel_reply_" + channelId;
					String reply_class = param.getString("reply_class");
					LogParser replyLogparser = LogParserFactory.getLogParser(reply_class);
					replyLogparser.setChannelId(channelId,prefix);
					replyLogparser.setParam(param);
					
					if("rocket".equals(mq_type)){
						// MsgConsumers are only constructed and stored here, while each
						// RedisMqConsumer has start called before it is stored.
						MsgConsumer reportConsumer = new MsgConsumer(report_topic, reportLogparser);
						MsgConsumer replyConsumer = new MsgConsumer(reply_topic, replyLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
						pa_que_reply_map.put(channelId, replyConsumer);
					}else{
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic, reportLogparser);
						reportConsumer.start();
						RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic, replyLogparser);
						replyConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
						pa_que_reply_redis_map.put(channelId, replyConsumer);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取通道参数列表
	 */
	public List<JSONObject> createParams(){
		// A file that is missing, unreadable or not an array of objects yields null, so callers
		// keep the channels they have.
		List<JSONObject> param_list = new ArrayList<JSONObject>();
		try{
			JSONArray array = readFile();
			if (array != null) {
				log.info("channel list size:" + array.size());
				for (int i = 0; i < array.size(); i++) {
					// A file holding just [] gives an empty list, not null, so run keeps no id and
					// removes every registered channel.
					JSONObject json = array.getJSONObject(i);
					param_list.add(json);
				}
			} else {
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return param_list;
	}
	
	/*
	 * 读取文件
	 * 不存在done文件时读取info文件; 存在done文件时, 仅在info文件存在时读取info, 否则返回null.
	 */
	public JSONArray readFile() {
		BufferedReader read = null;
		try {
			log.info("read http_channel_connect_file:" + channel_connect_file);
			File file = new File(channel_connect_file);
			File file_done = new File(channel_connect_file_done);
			if (!file_done.exists()) {
				// If the info file is missing while no .done file exists, the
				// FileNotFoundException is caught below and null is returned.
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = read.readLine()) != null) {
					// Lines are joined with no separator, so a JSON array split over many lines
					// still parses as one document.
					sb.append(line);
				}
				JSONArray fileArray = JSONArray.parseArray(sb.toString());
				return fileArray;
			} else {
				if (file.exists()) {
					read = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
					String line = null;
					StringBuffer sb = new StringBuffer();
					while ((line = read.readLine()) != null) {
						sb.append(line);
					}
					JSONArray fileArray = JSONArray.parseArray(sb.toString());
					return fileArray;
				} else {
					log.info("channel connect_file size:" + 0);
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed on every path, including a parse failure after the file was
			// opened.
			if (read != null) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the channel's queue, or null for a null id or an id not registered; callers must
	 * handle null.
	 */
	public static WaitToSendQue getConnection(String  channelId) {
		if (channelId != null) {
			log.info("get channelId="+channelId);
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if (waitToSendQue != null) {
				return waitToSendQue;
			} else {
				return null;
			}
		}
		return null;
	}
	
	public static void rmConnection(String channelId){
		if (channelId != null) {
			log.info("rm channelId="+channelId);
			// Tears down one channel: closes its queue, then closes and removes every consumer
			// stored under the id. Unknown or null ids do nothing.
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue != null){
				//关闭连接池
				waitToSendQue.close();
				//删除连接池
				pa_que_map.remove(channelId);
				waitToSendQue = null;
				// This lookup runs after the removal, so the logged queue is expected to be null.
				log.info("rm channel :" + channelId + ",waitToSendQue=" + pa_que_map.get(channelId));
			}
			
			// The Redis notify consumer is removed whatever mq_type is, because the add paths may
			// create it under rocket as well.
			RedisMqConsumer notifyConsumer = pa_que_notify_redis_map.remove(channelId);
			if (notifyConsumer != null) {
				notifyConsumer.close();
			}
			
			// Which maps are cleared follows mq_type, matching where the add paths stored report
			// and reply consumers.
			if("rocket".equals(mq_type)){
				MsgConsumer notifyConsumer1 = pa_que_notify_map.remove(channelId);
				if (notifyConsumer1 != null) {
					notifyConsumer1.close();
				}
				MsgConsumer reportConsumer = pa_que_report_map.remove(channelId);
				if (reportConsumer != null) {
					reportConsumer.close();
				}
				MsgConsumer replyConsumer = pa_que_reply_map.remove(channelId);
				if(replyConsumer != null){
					replyConsumer.close();
				}
			}else{
				RedisMqConsumer reportConsumer = pa_que_report_redis_map.remove(channelId);
				if (reportConsumer != null) {
					reportConsumer.close();
				}
				RedisMqConsumer replyConsumer = pa_que_reply_redis_map.remove(channelId);
				if(replyConsumer != null){
					replyConsumer.close();
				}
			}
		}
	}

	/**
	 * The type "add" builds a fresh channel; any other value takes the update path, which rebuilds
	 * the channel when no queue exists for the id and otherwise only pushes the new param into the
	 * existing objects.
	 */
	public static void addAndUpdateConnection(String type,JSONObject param) {
		if ("add".equals(type)) {
			//add
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			// Tags later log lines on the calling thread with this channel id.
			MDC.put("channelId", channelId);
			log.info("add channel:" + channelId);
			WaitToSendQue waitToSendQue = new WaitToSendQue(param);
			// Stores the new queue under the id before any consumer is built, so getConnection
			// finds it even if building a parser fails below.
			pa_que_map.put(channelId, waitToSendQue);
			
			String notify_topic = "channel_notify_" + channelId;
			String prefix = param.getString("prefix");
			String notify_class = param.getString("notify_class");
			LogParser notifyLogparser = null;
			if(StringUtils.isNotBlank(notify_class)){
				notifyLogparser = LogParserFactory.getLogParser(notify_class);
				notifyLogparser.setChannelId(channelId,prefix);
				notifyLogparser.setParam(param);
			}
			if("rocket".equals(mq_type)){
				if (notifyLogparser != null) {
					MsgConsumer notifyConsumer = new MsgConsumer(notify_topic, notifyLogparser);
					pa_que_notify_map.put(channelId, notifyConsumer);
				}
			}
			if (notifyLogparser != null) {
				RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic, notifyLogparser);
				notifyConsumer.start();
				pa_que_notify_redis_map.put(channelId, notifyConsumer);
			}
			
			if ("push".equals(receiveType)) {
				String report_class = param.getString("report_class");
				LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
				reportLogparser.setChannelId(channelId, prefix);
				reportLogparser.setParam(param);
				String report_topic = "channel_report_" + channelId;
				String reply_topic = "channel_reply_" + channelId;
				
				String reply_class = param.getString("reply_class");
				LogParser replyLogparser = LogParserFactory.getLogParser(reply_class);
				replyLogparser.setChannelId(channelId, prefix);
				replyLogparser.setParam(param);

				if("rocket".equals(mq_type)){
					MsgConsumer reportConsumer = new MsgConsumer(report_topic, reportLogparser);
					MsgConsumer replyConsumer = new MsgConsumer(reply_topic, replyLogparser);
					pa_que_report_map.put(channelId, reportConsumer);
					pa_que_reply_map.put(channelId, replyConsumer);
				}else{
					RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic, reportLogparser);
					reportConsumer.start();
					RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic, replyLogparser);
					replyConsumer.start();
					pa_que_report_redis_map.put(channelId, reportConsumer);
					pa_que_reply_redis_map.put(channelId, replyConsumer);
				}
			}
			log.info("end add channel:" + channelId);
		} else {
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			MDC.put("channelId", channelId);
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			log.info("update waitToSendQue:" + waitToSendQue);
			// With no registered queue the channel is rebuilt as on the add path, except that the
			// Redis notify consumer is created only when mq_type is not rocket.
			if (waitToSendQue == null) {
				
				String notify_topic = "channel_notify_" + channelId;
				String prefix = param.getString("prefix");
				String notify_class = param.getString("notify_class");
				LogParser notifyLogparser = null;
				if(StringUtils.isNotBlank(notify_class)){
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId,prefix);
					notifyLogparser.setParam(param);
				}
				if ("rocket".equals(mq_type)) {
					if (notifyLogparser != null) {
						MsgConsumer notifyConsumer = new MsgConsumer(notify_topic,notifyLogparser);
						pa_que_notify_map.put(channelId, notifyConsumer);
					}
				}else{
					if(notifyLogparser != null){
						RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic,notifyLogparser);
						notifyConsumer.start();
						pa_que_notify_redis_map.put(channelId, notifyConsumer);
					}
				}
				
				waitToSendQue = new WaitToSendQue(param);
				// Unlike the add path, the queue is stored after the notify consumer has been
				// built.
				pa_que_map.put(channelId, waitToSendQue);
				if ("push".equals(receiveType)) {
					String report_class = param.getString("report_class");
					LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId,prefix);
					reportLogparser.setParam(param);
					String report_topic = "channel_report_" + channelId;
					String reply_topic = "channel_reply_" + channelId;
					
					String reply_class = param.getString("reply_class");
					LogParser replyLogparser = LogParserFactory.getLogParser(reply_class);
					replyLogparser.setChannelId(channelId,prefix);
					replyLogparser.setParam(param);
					
					if("rocket".equals(mq_type)){
						MsgConsumer reportConsumer = new MsgConsumer(report_topic,reportLogparser);
						MsgConsumer replyConsumer = new MsgConsumer(reply_topic,replyLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
						pa_que_reply_map.put(channelId, replyConsumer);
					}else{
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic,reportLogparser);
						reportConsumer.start();
						RedisMqConsumer replyConsumer = new RedisMqConsumer(reply_topic,replyLogparser);
						replyConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
						pa_que_reply_redis_map.put(channelId, replyConsumer);
					}
				}
			} else {
				log.info("update param.." + channelId);
				// The existing queue takes the new settings in place, so its connections are not
				// rebuilt.
				waitToSendQue.setParam(param);
				// Parsers get the new param only when it says push; consumers are never created or
				// closed here, only their parsers updated.
				if ("push".equals(receiveType)) {
					if ("rocket".equals(mq_type)) {
						// A channel that was not added as push has no report or reply consumer.
						if (pa_que_report_map.get(channelId) != null) {
							pa_que_report_map.get(channelId).getLogParser().setParam(param);
						}
						if (pa_que_reply_map.get(channelId) != null) {
							pa_que_reply_map.get(channelId).getLogParser().setParam(param);
						}
						if (pa_que_notify_map.get(channelId) != null) {
							pa_que_notify_map.get(channelId).getLogParser().setParam(param);
						}
					}else{
						if (pa_que_report_redis_map.get(channelId) != null) {
							pa_que_report_redis_map.get(channelId).getLogParser().setParam(param);
						}
						if (pa_que_reply_redis_map.get(channelId) != null) {
							pa_que_reply_redis_map.get(channelId).getLogParser().setParam(param);
						}
						if(pa_que_notify_redis_map.get(channelId) != null){
							pa_que_notify_redis_map.get(channelId).getLogParser().setParam(param);
						}
					}
				}
			}

		}
	}
}
