/*
 * Keeps an in-memory index of chatbot credentials for one channel, loaded from the chatbot file in
 * that channel's sync directory. The constructor loads the file once and starts the thread. run
 * then calls process every 60 seconds. process rereads the file when the chatbot.done marker is
 * newer than the last accepted load, or on every pass when the marker is absent. Each reload
 * builds a fresh map and swaps it into the volatile template field, so readers see either the old
 * map or the new one as a whole.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSChannelTelecomUnicomChatbotAllThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(SMSChannelTelecomUnicomChatbotAllThread.class);
	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	private long lastmodify = 0L;

	public volatile Map<String, List<Map<String,String>>> template;
	
	public SMSChannelTelecomUnicomChatbotAllThread(String channelid) {
		this.file_path = CustomMessage.getString("sync_file_path") + File.separator + "sms_telecom_unicom_chatbot"+File.separator+ channelid + File.separator;
		auditTemplate_file = file_path + "chatbot";
		auditTemplate_file_done = file_path + "chatbot.done";
		// Loaded before start() so template is filled before the polling thread runs. lastmodify
		// stays 0, so the first pass with a marker present reads the file again.
		template = readFile();
		this.start();
	}

	public void process() {
		try {
			File done_file = new File(auditTemplate_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify ) {
					log.info("sms_telecom_unicom_chatbot_all_done new modify time:" + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					Map<String, List<Map<String,String>>> map_tmp = readFile();
					if(map_tmp!=null&&map_tmp.size()>0) {
						this.template = map_tmp;
						// Advanced only after a non-empty load, so an empty or failed read leaves
						// the old map in place and is retried on the next pass.
						lastmodify = done_lastmodify;
					}
				}
			}else {
				Map<String, List<Map<String,String>>> map_tmp = readFile();
				if(map_tmp!=null&&map_tmp.size()>0) {
					this.template = map_tmp;
				}
				 log.info("sms_telecom_unicom_chatbot_all_done:no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	public void run() {
		while (true) {
			process();
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	private Map<String, List<Map<String,String>>> readFile() {
		LineNumberReader read = null;
		Map<String, List<Map<String,String>>> map = new HashMap<>();
		try {
			 log.info("SMSChannelTelecomUnicomChatbotAllThread:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Fields are chatbot, sign, appId and appKey. Rows with fewer than four fields
					// are skipped and extra fields are ignored. String.split drops trailing empty
					// fields, so "a,b,c," has three fields and is skipped.
					String[] codes = line.split(",");
					if (codes.length >= 4) {
						String chatbot = codes[0];
						String sign=codes[1];
						String appId = codes[2];
						String appKey = codes[3];
						Map<String,String> info=new HashMap<>();
						info.put("chatbot", chatbot);
						info.put("appId", appId);
						info.put("appKey", appKey);
						// Rows sharing a sign are appended in file order. For example,
						// "b1,S,a1,k1" followed by "b2,S,a2,k2" gives template["S"] two entries,
						// b1 first.
						List<Map<String,String>> list=map.get(sign);
						if(list==null) {
							list=new ArrayList<>();
							map.put(sign, list);
						}
						list.add(info);
					}
				}
			}
			 log.info("SMSChannelTelecomUnicomChatbotAllThread read file success:" + auditTemplate_file);
		} catch (Exception e) {
			log.error("SMSChannelTelecomUnicomChatbotAllThread read file Error!" + e.getMessage(),e);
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
