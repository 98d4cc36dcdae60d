/*
 * Keeps one send queue and a set of receipt and report consumers for each SMS channel, built from
 * a JSON array of channel objects read from a configuration file. init() reads the file once and
 * builds every listed channel. run() repeats the read every five minutes: it adds new channel ids,
 * refreshes known ones and removes ids that are no longer listed. All state lives in static maps
 * keyed by channelId, which getConnection() reads and rmConnection() and addAndUpdateConnection()
 * change. The mq_type setting, read once when the class loads, decides whether consumers are
 * MsgConsumer or RedisMqConsumer.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.http.LogParser;
import cn.com.talrolor.sms.channel.http.LogParserFactory;
import cn.com.talrolor.sms.channel.mq.MsgConsumer;
import cn.com.talrolor.sms.channel.mq.RedisMqConsumer;
import cn.com.talrolor.sms.channel.queue.WaitToSendQueAim;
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
 * 初始化链接
 */
public class InitAndUpdateConnectionAim extends Thread{
	private static Logger log = LoggerFactory.getLogger(InitAndUpdateConnectionAim.class);
	// 连接配置文件的路径,这个路径是存放要启动的通道的配置文件
	private static String file_path = SystemMessage.getString("connect_file_path") + File.separator + "aim_http_channel_template";
	// 配置连接的信息
	private static String channel_connect_file = file_path + "/http_channel_info";
	/**
	 * Marker file. When it exists, readFile reads the configuration only if the configuration file
	 * itself exists, and otherwise returns null without error.
	 */
	private static String channel_connect_file_done = file_path + "/http_channel_info.done";
	// 存放待发送短信List
	private static Map<String, WaitToSendQueAim> pa_que_map = new HashMap<String, WaitToSendQueAim>();
	// 存放解析回执的对象
	private static Map<String, MsgConsumer>pa_que_report_map = new HashMap<String, MsgConsumer>();
	// 存放解析状态报告的对象
	private static Map<String, MsgConsumer>pa_que_notify_map = new HashMap<String, MsgConsumer>();
	// 存放解析回执的对象(redis)
	private static Map<String, RedisMqConsumer>pa_que_report_redis_map = new HashMap<String, RedisMqConsumer>();
	// 存放解析状态报会的对象
	private static Map<String, RedisMqConsumer>pa_que_notify_redis_map = new HashMap<String, RedisMqConsumer>();
	// mq的类型
	private static String mq_type = SystemMessage.getString("mq_type");
	
	/**
	 * Reload loop that never returns. Each pass rebuilds the channel set from the file and then
	 * sleeps. An exception is printed and the next pass still runs, and channels handled before
	 * the failure keep their changes.
	 */
	public void run() {
		while(true){
			try {
				// 创建参数
				List<JSONObject> list = createParams();
				// Set of channel ids seen in this pass. Only the keys matter, since the removal
				// step below just calls containsKey.
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; list != null && i < list.size(); i++) {
					JSONObject param = list.get(i);
					String channelId = param.getString("channelId");
					map.put(channelId, "1");
					// A channel that already has a send queue takes the update path. A duplicate
					// id later in the same file takes it too, because its first occurrence has
					// just been added.
					if (pa_que_map.containsKey(channelId)) {
						addAndUpdateConnection("update", param);
					} else {
						addAndUpdateConnection("add", param);
					}
				}
				// If the file is missing or unreadable, the list is null and no channel is removed
				// here.
				if (list != null && pa_que_map.size() > 0) {
					// 遍历副本,rmConnection 会修改 pa_que_map
					Iterator<String> it = new ArrayList<String>(pa_que_map.keySet()).iterator();
					while(it.hasNext()){
						String old_channelId = it.next();
						// Example: if the map holds channels 1, 2 and 3 and the file now lists 1
						// and 3, channel 2 is missing from the seen set and its queue and
						// consumers are removed.
						if (!map.containsKey(old_channelId)) {
							rmConnection(old_channelId);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// 300000 ms is five minutes between reloads. An interrupt is printed and the loop
				// goes on.
				Thread.sleep(300000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Builds every channel from the file at startup, using the same steps as the add path of
	 * addAndUpdateConnection. One try wraps the whole loop, so an exception on one channel stops
	 * the channels after it. Those channels have no send queue yet, so the first pass of run()
	 * builds them as new.
	 */
	public void init() {
		try {
			List<JSONObject> list = createParams();
			for (int n = 0; list != null && n < list.size(); n++) {
				JSONObject param = list.get(n);
				String channelId = param.getString("channelId");
				// 接收回执还是状态报告,push 回执  pull 状态报告
				String receiveType = param.getString("receiveType");
				WaitToSendQueAim waitToSendQue = new WaitToSendQueAim(param);
				pa_que_map.put(channelId, waitToSendQue);
				String notify_class = param.getString("notify_class");
				String prefix = param.getString("prefix");
				LogParser notifyLogparser = null;
				if (StringUtils.isNotBlank(notify_class)) {
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId, prefix);
					notifyLogparser.setParam(param);
				}
				// The topic name is a fixed prefix plus the channel id; for example, channelId 101
				// gives aim_channel_notify_101.
				String notify_topic = "aim_channel_notify_" + channelId;
				// With rocket, a notify MsgConsumer is registered here and a RedisMqConsumer is
				// also started below, because the Redis block is not inside an else. With any
				// other mq_type, only the Redis consumer exists.
				if ("rocket".equals(mq_type)) {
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
				// Report parsing is set up only for push channels. report_class names the parser,
				// and the report consumer uses exactly one of the two queue kinds.
				if ("push".equals(receiveType)) {
					String report_class = param.getString("report_class");
					LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId, prefix);
					reportLogparser.setParam(param);
					String report_topic = "aim_channel_report_" + channelId;
					if ("rocket".equals(mq_type)) {
						MsgConsumer reportConsumer = new MsgConsumer(report_topic, reportLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
					} else {
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic, reportLogparser);
						reportConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
	}

	/**
	 * 创建参数
	 * @return null when the file is missing, unreadable or not an array of objects
	 */
	public List<JSONObject> createParams() {
		List<JSONObject> param_list = new ArrayList<JSONObject>();
		try {
			// The list keeps file order, which decides the order in which run() and init() handle
			// channels.
			JSONArray array = readFile();
			if (array != null) {
				log.info("channel list size:" + array.size());
				for (int i = 0; i < array.size(); i++) {
					// 遍历 jsonarray 数组，把每一个对象转成 json 对象
					JSONObject json = array.getJSONObject(i);
					param_list.add(json);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return param_list;
	}

	/**
	 *  读取文件内容
	 */
	public JSONArray readFile() {
		BufferedReader read = null;
		try {
			log.info("read http_channel_connect_file:" + channel_connect_file);
			File file = new File(channel_connect_file);
			File file_done = new File(channel_connect_file_done);
			int size = 0;
			// 没有 .done 标记时直接读取配置文件
			if (!file_done.exists()) {
				// With no marker, the file is opened directly, so a missing file throws, is
				// printed, and the method returns null.
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = read.readLine()) != null) {
					// Lines are joined without separators, so line breaks inside the file do not
					// reach the JSON parser.
					sb.append(line);
				}
				return JSONArray.parseArray(sb.toString());
			}
			// With the marker present, a missing configuration file is not an error: nothing is
			// opened and null is returned.
			if (file.exists()) {
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				StringBuffer sb = new StringBuffer();
				while ((line = read.readLine()) != null) {
					sb.append(line);
				}
				return JSONArray.parseArray(sb.toString());
			}
			log.info("channel connect_file size:" + size);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs after the returns inside the try, so an opened reader is
			// closed on each of those exits.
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
	 * 根据ChannelId获取特定的链接，注意不要调用close方法
	 * @param channelId
	 * @return
	 */
	public static WaitToSendQueAim getConnection(String channelId) {
		// Returns the queue object shared with the reload thread, or null for a null or unknown
		// id.
		if (channelId != null) {
			log.info("get channelId=" + channelId);
			WaitToSendQueAim waitToSendQue = pa_que_map.get(channelId);
			if (waitToSendQue != null){
				return waitToSendQue;
			}
		}
		return null;
	}

	/**
	 * 关闭channelId资源
	 * @param channelId
	 */
	public static void rmConnection(String channelId) {
		// An unknown or already removed id finds nothing in the maps, so a second call for the
		// same id changes nothing.
		if (channelId != null) {
			log.info("rm channelId=" + channelId);
			WaitToSendQueAim waitToSendQue = pa_que_map.get(channelId);
			if (waitToSendQue != null) {
				pa_que_map.remove(channelId);
				waitToSendQue = null;
				// The lookup runs after the removal, so the log shows waitToSendQue=null.
				log.info("rm channel :" + channelId + ",waitToSendQue=" + pa_que_map.get(channelId));
			}
			// The Redis notify consumer is closed for every mq_type, matching the add path, which
			// starts one whenever a notify parser exists.
			RedisMqConsumer notifyConsumer = pa_que_notify_redis_map.remove(channelId);
			if (notifyConsumer != null) {
				notifyConsumer.close();
			}
			// Report consumers sit in only one map per mq_type, so only the matching map is
			// checked.
			if ("rocket".equals(mq_type)) {
				MsgConsumer reportConsumer = pa_que_report_map.remove(channelId);
				if (reportConsumer != null) {
					reportConsumer.close();
				}
				MsgConsumer notifyConsumer1 = pa_que_notify_map.remove(channelId);
				if (notifyConsumer1 != null) {
					notifyConsumer1.close();
				}
			} else {
				RedisMqConsumer reportConsumer = pa_que_report_redis_map.remove(channelId);
				if (reportConsumer != null) {
					reportConsumer.close();
				}
			}
		}
	}

	/**
	 * 添加或者更新链接
	 * @param type
	 * @param param
	 */
	public static void addAndUpdateConnection(String type, JSONObject param) {
		// Any type other than add, including null, takes the update path.
		if ("add".equals(type)) {
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			// Tags this thread's following log lines with the channel id, and the value stays set
			// after the method returns.
			MDC.put("channelId", channelId);
			log.info("add channel:" + channelId);
			WaitToSendQueAim waitToSendQue = new WaitToSendQueAim(param);
			pa_que_map.put(channelId, waitToSendQue);
			String prefix = param.getString("prefix");
			String notify_topic = "aim_channel_notify_" + channelId;
			String notify_class = param.getString("notify_class");
			LogParser notifyLogparser = null;
			if (StringUtils.isNotBlank(notify_class)) {
				notifyLogparser = LogParserFactory.getLogParser(notify_class);
				notifyLogparser.setChannelId(channelId, prefix);
				notifyLogparser.setParam(param);
			}
			if ("rocket".equals(mq_type)) {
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
				String report_topic = "aim_channel_report_" + channelId;
				if ("rocket".equals(mq_type)) {
					MsgConsumer reportConsumer = new MsgConsumer(report_topic, reportLogparser);
					pa_que_report_map.put(channelId, reportConsumer);
				} else {
					RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic, reportLogparser);
					reportConsumer.start();
					pa_que_report_redis_map.put(channelId, reportConsumer);
				}
			}
			log.info("end add channel:" + channelId);
		} else {
			String channelId = param.getString("channelId");
			String receiveType = param.getString("receiveType");
			String prefix = param.getString("prefix");
			MDC.put("channelId", channelId);
			WaitToSendQueAim waitToSendQue = pa_que_map.get(channelId);
			log.info("update waitToSendQue:" + waitToSendQue);
			// With no registered queue, the channel is built as new. Unlike the add path, only one
			// kind of notify consumer is made here: MsgConsumer for rocket and RedisMqConsumer
			// otherwise.
			if (waitToSendQue == null) {
				String notify_topic = "aim_channel_notify_" + channelId;
				String notify_class = param.getString("notify_class");
				LogParser notifyLogparser = null;
				if (StringUtils.isNotBlank(notify_class)) {
					notifyLogparser = LogParserFactory.getLogParser(notify_class);
					notifyLogparser.setChannelId(channelId, prefix);
					notifyLogparser.setParam(param);
				}
				if ("rocket".equals(mq_type)) {
					if (notifyLogparser != null) {
						MsgConsumer notifyConsumer = new MsgConsumer(notify_topic, notifyLogparser);
						pa_que_notify_map.put(channelId, notifyConsumer);
					}
				} else {
					if (notifyLogparser != null) {
						RedisMqConsumer notifyConsumer = new RedisMqConsumer(notify_topic, notifyLogparser);
						notifyConsumer.start();
						pa_que_notify_redis_map.put(channelId, notifyConsumer);
					}
				}
				// Here the send queue is registered after the notify consumer. If the parser
				// factory throws before this point, no queue is stored, so the next pass treats
				// the channel as new.
				waitToSendQue = new WaitToSendQueAim(param);
				pa_que_map.put(channelId, waitToSendQue);
				if ("push".equals(receiveType)) {
					String report_class = param.getString("report_class");
					LogParser reportLogparser = LogParserFactory.getLogParser(report_class);
					reportLogparser.setChannelId(channelId, prefix);
					reportLogparser.setParam(param);
					String report_topic = "aim_channel_report_" + channelId;
					if ("rocket".equals(mq_type)) {
						MsgConsumer reportConsumer = new MsgConsumer(report_topic, reportLogparser);
						pa_que_report_map.put(channelId, reportConsumer);
					} else {
						RedisMqConsumer reportConsumer = new RedisMqConsumer(report_topic, reportLogparser);
						reportConsumer.start();
						pa_que_report_redis_map.put(channelId, reportConsumer);
					}
				}
			} else {
				// 更新对应的参数
				log.info("update param.." + channelId);
				// For an existing channel, only the parsers' parameters are replaced, and the send
				// queue keeps the settings it was built with. Channels whose receiveType is not
				// push get no change at all, not even to the notify parser.
				if ("push".equals(receiveType)) {
					// A consumer missing from its map is skipped, so a push channel with no notify
					// parser still gets its report parser updated.
					if ("rocket".equals(mq_type)) {
						if (pa_que_report_map.get(channelId) != null) {
							pa_que_report_map.get(channelId).getLogParser().setParam(param);
						}
						if (pa_que_notify_map.get(channelId) != null) {
							pa_que_notify_map.get(channelId).getLogParser().setParam(param);
						}
					} else {
						if (pa_que_report_redis_map.get(channelId) != null) {
							pa_que_report_redis_map.get(channelId).getLogParser().setParam(param);
						}
						if (pa_que_notify_redis_map.get(channelId) != null) {
							pa_que_notify_redis_map.get(channelId).getLogParser().setParam(param);
						}
					}
				}
			}
		}
	}

}
