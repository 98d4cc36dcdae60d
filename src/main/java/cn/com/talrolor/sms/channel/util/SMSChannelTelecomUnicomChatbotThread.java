/*
 * Builds two in-memory indexes over one channel's chatbot file in its sync directory:
 * signTemplate, keyed by the sign field, and chatbotTemplate, keyed by the part of the chatbot
 * field before the first '@'. The constructor loads both and starts the thread. run calls process
 * and then process2 every 60 seconds. Each reloads its own view when the chatbot.done marker is
 * newer than that view's timestamp, or on every pass when the marker is absent. A view is replaced
 * through its volatile field, and only by a non-empty result.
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

public class SMSChannelTelecomUnicomChatbotThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(SMSChannelTelecomUnicomChatbotThread.class);
	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	private long lastmodify = 0L;
	
	/**
	 * Kept apart from lastmodify so that a failed or empty reload of one view does not stop the
	 * other view from advancing to the same marker time.
	 */
	private long lastmodify2 = 0L;
	public volatile Map<String, Map<String,String>> signTemplate;
	public volatile Map<String, Map<String, String>> chatbotTemplate;
	
	public SMSChannelTelecomUnicomChatbotThread(String channelid) {
		this.file_path = CustomMessage.getString("sync_file_path") + File.separator + "sms_telecom_unicom_chatbot"+File.separator+ channelid + File.separator;
		auditTemplate_file = file_path + "chatbot";
		auditTemplate_file_done = file_path + "chatbot.done";
		signTemplate = readFile();
		// Both loads happen before start(), so both fields are set when the thread begins. The
		// timestamps stay 0, so the first pass with a marker present reloads both views.
		chatbotTemplate = readFile2();
		this.start();
	}

	public void process() {
		try {
			File done_file = new File(auditTemplate_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify ) {
					log.info("sms_telecom_unicom_chatbot_done new modify time:" + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					Map<String,  Map<String,String>> map_tmp = readFile();
					if(map_tmp!=null&&map_tmp.size()>0) {
						this.signTemplate = map_tmp;
						lastmodify = done_lastmodify;
					}
				}
			}else {
				Map<String,  Map<String,String>> map_tmp = readFile();
				if(map_tmp!=null&&map_tmp.size()>0) {
					this.signTemplate = map_tmp;
				}
				 log.info("sms_telecom_unicom_chatbot_done:no exists");
			}
		} catch (Exception e) {
			log.error("SMSChannelTelecomUnicomChatbotThread process error!" + e.getMessage(),e);
		}
	}
	
	public void process2() {
		try {
			File done_file = new File(auditTemplate_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify2 ) {
					log.info("chatbot sms_telecom_unicom_chatbot_done new modify time:" + new Date(done_lastmodify) + ",lastmodify2 " + new Date(lastmodify2));
					Map<String,  Map<String,String>> map_tmp = readFile2();
					if(map_tmp!=null&&map_tmp.size()>0) {
						this.chatbotTemplate = map_tmp;
						lastmodify2 = done_lastmodify;
					}
				}
			}else {
				Map<String,  Map<String,String>> map_tmp = readFile2();
				if(map_tmp!=null&&map_tmp.size()>0) {
					this.chatbotTemplate = map_tmp;
				}
				 log.info("chatbot sms_telecom_unicom_chatbot_done:no exists");
			}
		} catch (Exception e) {
			log.error("SMSChannelTelecomUnicomChatbotThread process2 error!" + e.getMessage(),e);
		}
	}

	public void run() {
		while (true) {
			process();
			// process2 rereads the file on its own. If the file changes between the two reads, the
			// views can reflect different contents until a later pass.
			process2();
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Map<String, Map<String,String>> readFile() {
		LineNumberReader read = null;
		Map<String,  Map<String,String>> map = new HashMap<>();
		try {
			 log.info("SMSChannelTelecomUnicomChatbotThread:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					if (codes.length >= 4) {
						Map<String, String> info=new HashMap<>();
						info.put("chatbot", codes[0]);
						info.put("appId", codes[2]);
						info.put("appKey", codes[3]);
						// A later row with the same sign replaces the earlier one, so each sign
						// keeps only the last listed chatbot, appId and appKey.
						map.put(codes[1], info);
					}
				}
			}
			 log.info("SMSChannelTelecomUnicomChatbotThread read file success!" + auditTemplate_file);
		} catch (Exception e) {
			 // After a read error an empty map is returned, which process does not accept.
			 log.info("SMSChannelTelecomUnicomChatbotThread read file error!" + e.getMessage(),e);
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

	private Map<String, Map<String,String>> readFile2() {
		LineNumberReader read = null;
		Map<String,  Map<String,String>> map = new HashMap<>();
		try {
			 log.info("SMSChannelTelecomUnicomChatbotThread:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					if (codes.length >= 4) {
						Map<String, String> info=new HashMap<>();
						
						String chatbot=codes[0];
						// Rows whose chatbot field has no '@' are skipped. So is "abc@", because
						// split drops the trailing empty part and leaves one element. For
						// "bot1@host" the key is "bot1".
						String[] group=chatbot.split("@");
						if(group.length>1) {
							String callMdn=group[0];
							info.put("chatbot", codes[0]);
							info.put("appId", codes[2]);
							info.put("appKey", codes[3]);
							// Duplicate prefixes keep the last row, as in readFile.
							map.put(callMdn, info);
						}
						
					}
				}
			}
			 log.info("SMSChannelTelecomUnicomChatbotThread readfile2  success!" + auditTemplate_file);
		} catch (Exception e) {
			 log.info("SMSChannelTelecomUnicomChatbotThread readfile2  error!" + e.getMessage(),e);
			 // The empty map returned after an error is rejected by process2, so the previous
			 // chatbotTemplate stays.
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
