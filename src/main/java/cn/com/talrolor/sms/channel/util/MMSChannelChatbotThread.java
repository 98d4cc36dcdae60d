/*
 * Loads a per-channel comma-separated file into a map keyed by the second column, each value
 * holding "chatbot" (first column) and "csptoken" (third column), and keeps that map fresh from a
 * background thread. The constructor reads the file once into the volatile template field, then
 * starts the thread, whose loop calls process once a minute. process rereads the file only when
 * the ".done" marker's modification time is newer than the last accepted one, or on every pass
 * when the marker is missing. process never replaces the current map with an empty read result.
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

public class MMSChannelChatbotThread extends Thread{
	private static Logger log = LoggerFactory.getLogger(MMSChannelChatbotThread.class);

	private String file_path;
	
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	/**
	 * Modification time of the ".done" marker at the last accepted reload; starting at 0 makes the
	 * first pass that finds the marker reload.
	 */
	private long lastmodify = 0l;

	public volatile Map<String, Map<String,String>> template;
	
	public MMSChannelChatbotThread(String channelid) {
		this.file_path=CustomMessage.getString("sync_file_path")+File.separator+"mms_chatbot"+File.separator+channelid+File.separator;
		this.auditTemplate_file=file_path+"chatbot";
		this.auditTemplate_file_done=file_path+"chatbot.done";
		
		template = readFile();
		start();
	}

	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()){
				long done_lastmodify  = done_file.lastModified();
				if(done_lastmodify > lastmodify){
					log.info("mms_chatbot_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					Map<String, Map<String,String>> map_tmp = readFile();
					// lastmodify advances only when the read yields entries, so an empty or failed
					// read leaves the marker unconsumed and the next pass retries.
					if(map_tmp != null && map_tmp.size() > 0){
						template  = map_tmp;
						lastmodify = done_lastmodify;
					} 
				} 
			}else {
				// Without the marker, the file is reread on every pass and lastmodify stays
				// unchanged.
				Map<String, Map<String,String>> map_tmp = readFile();
				if(map_tmp != null && map_tmp.size() > 0){
					template  = map_tmp;
				} 
				log.info("mms_chatbot_done:no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while(true){
			process();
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
			log.info("MMSChannelChatbotThread:"+auditTemplate_file);
			String line = null;
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					// Lines with fewer than three fields are skipped, and a later line with the
					// same second column replaces an earlier one; for example "a,b,c" gives key
					// "b" mapped to {chatbot=a, csptoken=c}.
					if (codes.length >= 3) {
						Map<String,String>  info =new HashMap<String,String>();
						info.put("chatbot",codes[0]);
						info.put("csptoken",codes[2]);
						map.put(codes[1], info);
					}
				}
			}
			log.info("MMSChannelChatbotThread:"+map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the partial map on error makes process treat the read as empty and keep the
			// previous map.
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
