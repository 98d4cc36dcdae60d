/*
 * Reads one per-channel comma-separated "chatbot" file into two maps that are refreshed once a
 * minute by a background thread. signTemplate is keyed by the second column, and chatbotTemplate
 * is keyed by the part of the first column before "@"; both hold the chatbot, appId and appKey
 * fields. The constructor fills both maps and then starts the thread, whose loop runs process and
 * then process2. Each of the two methods checks the same ".done" marker against its own timestamp,
 * so a reload that fails for one map does not stop the other from advancing. Neither method
 * replaces its map with an empty read result.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMSChannelTelecomUnicomChatbotThread extends Thread{
	
	private static Logger log = LoggerFactory.getLogger(MMSChannelTelecomUnicomChatbotThread.class);
	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	/**
	 * Marker time of the last accepted signTemplate reload; 0 forces a reload on the first pass
	 * that finds the marker.
	 */
	private long lastmodify = 0l;
	/**
	 * Separate marker time for chatbotTemplate, so process2 can retry even when process has
	 * already accepted the same marker time.
	 */
	private long lastmodify2 = 0l;
	
	public volatile Map<String, Map<String,String>> signTemplate;
	public volatile Map<String, Map<String,String>> chatbotTemplate;

	public MMSChannelTelecomUnicomChatbotThread(String channelid) {
		this.file_path=CustomMessage.getString("sync_file_path")+File.separator+"mms_telecom_unicom_chatbot"+File.separator+channelid+File.separator;
		this.auditTemplate_file = file_path + "chatbot";
		this.auditTemplate_file_done = file_path + "chatbot.done";
		
		// Both maps come from the same file; the two reads differ only in the key each line is
		// stored under.
		signTemplate = readFile();
		chatbotTemplate = readFile2();
		
		start();
	}

	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()){
				long done_lastmodify  = done_file.lastModified();
				if(done_lastmodify > lastmodify){
					log.info("mms_telecom_unicom_chatbot_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					Map<String, Map<String,String>> map_tmp = readFile();
					// An empty result leaves lastmodify unchanged, so the next pass tries again.
					if(map_tmp != null && map_tmp.size() > 0){
						signTemplate  = map_tmp;
						lastmodify = done_lastmodify;
					} 
				} 
			}else {
				Map<String, Map<String,String>> map_tmp = readFile();
				if(map_tmp != null && map_tmp.size() > 0){
					signTemplate  = map_tmp;
				} 
				log.info("mms_telecom_unicom_chatbot_done:no exists");
			}
		} catch (Exception e) {
			log.error("MMSChannelTelecomUnicomChatbotThread process error!"+e.getMessage(), e);
		}
	}
	
	public void process2(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()){
				long done_lastmodify  = done_file.lastModified();
				if(done_lastmodify > lastmodify2){
					log.info("chatbot mms_telecom_unicom_chatbot_done new modify time:"+new Date(done_lastmodify)+",lastmodify2 "+new Date(lastmodify2));
					Map<String, Map<String,String>> map_tmp = readFile2();
					// As in process, lastmodify2 moves only when chatbotTemplate is actually
					// replaced.
					if(map_tmp != null && map_tmp.size() > 0){
						chatbotTemplate  = map_tmp;
						lastmodify2 = done_lastmodify;
					} 
				} 
			}else {
				// Without the marker, chatbotTemplate is rebuilt on every pass and lastmodify2 is
				// never advanced.
				Map<String, Map<String,String>> map_tmp = readFile2();
				if(map_tmp != null && map_tmp.size() > 0){
					chatbotTemplate  = map_tmp;
				} 
				log.info("chatbot mms_telecom_unicom_chatbot_done:no exists");
			}
		} catch (Exception e) {
			log.error("MMSChannelTelecomUnicomChatbotThread process2 error!"+e.getMessage(), e);
		}
	}
	
	@Override
	public void run() {
		while(true){
			process();
			process2();
			try {
				Thread.sleep(1000*60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 读置号csv文件 到map， 同一通道号码去重覆盖
	 */
	private Map<String, Map<String,String>> readFile() {

		LineNumberReader read = null;
		Map<String, Map<String,String>> map = new HashMap<String, Map<String,String>>();
		try {
			log.info("MMSChannelTelecomUnicomChatbotThread:"+auditTemplate_file);
			String line = null;
			
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					// Lines need at least four fields. For example, "bot@host,key1,id,secret"
					// gives key "key1" mapped to {chatbot=bot@host, appId=id, appKey=secret}, and
					// a repeated second column overwrites the earlier entry.
					if (codes.length >= 4) {
						Map<String,String>  info =new HashMap<String,String>();
						info.put("chatbot",codes[0]);
						info.put("appId",codes[2]);
						info.put("appKey", codes[3]);
						map.put(codes[1], info);
					}
				}
			}
			log.info("MMSChannelTelecomUnicomChatbotThread read file success!"+auditTemplate_file);
		} catch (Exception e) {
			log.info("MMSChannelTelecomUnicomChatbotThread read file error!"+e.getMessage(),e);
			// The partial map is dropped on error so that process keeps the previous signTemplate.
			map.clear();
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	
	/**
	 * 读置号csv文件 到map，以chatbot中@前的号码为key
	 */
	private Map<String, Map<String,String>> readFile2() {

		LineNumberReader read = null;
		Map<String, Map<String,String>> map = new HashMap<String, Map<String,String>>();
		try {
			log.info("MMSChannelTelecomUnicomChatbotThread:"+auditTemplate_file);
			String line = null;
			
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					if (codes.length >= 4) {
						Map<String, String> info =new HashMap<String,String>();
						String chatbot = codes[0];
						// For example, "12345@host" splits into ["12345","host"] and gives key
						// "12345". A chatbot without "@", or with nothing after it such as
						// "12345@", splits to a single element because split drops trailing empty
						// strings, so that line is skipped.
						String[] group = chatbot.split("@");
						if(group.length>1) {
							String callMdn = group[0];
							info.put("chatbot",codes[0]);
							info.put("appId",codes[2]);
							info.put("appKey", codes[3]);
							// Lines sharing the same number before "@" overwrite each other, and
							// the last one wins.
							map.put(callMdn, info);
						}
						
					}
				}
			}
			log.info("MMSChannelTelecomUnicomChatbotThread readfile2  success!"+auditTemplate_file);
		} catch (Exception e) {
			log.info("MMSChannelTelecomUnicomChatbotThread readfile2  error!"+e.getMessage(),e);
			map.clear();
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
