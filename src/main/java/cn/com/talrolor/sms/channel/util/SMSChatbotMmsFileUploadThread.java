/*
 * Keeps an index of chatbot MMS file records read from the fileInfo file in the smsChatbotMmsfile
 * sync directory. The constructor loads the file and starts the thread, and run calls process
 * every 60 seconds. process reloads when fileInfo.done is newer than the last accepted load, or on
 * each pass when the marker is absent. It swaps any non-empty result into the volatile template
 * map.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSONObject;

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

public class SMSChatbotMmsFileUploadThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(SMSChatbotMmsFileUploadThread.class);
	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	private long lastmodify = 0L;
	
	public volatile Map<String, String> template;
	
	public SMSChatbotMmsFileUploadThread() {
		this.file_path = CustomMessage.getString("sync_file_path") + File.separator + "smsChatbotMmsfile"+File.separator;
		auditTemplate_file = file_path + "fileInfo";
		auditTemplate_file_done = file_path + "fileInfo.done";
		template = readFile();
		this.start();
	}

	public void process() {
		try {
			File done_file = new File(auditTemplate_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify ) {
					log.info("sms_chatbot_mmsfile_done new modify time:" + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					Map<String, String> map_tmp = readFile();
					if(map_tmp!=null&&map_tmp.size()>0) {
						this.template = map_tmp;
						// Set only when the new map is non-empty, so a failed or empty read is
						// retried on the next pass.
						lastmodify = done_lastmodify;
					}
				}
			}else {
				Map<String, String> map_tmp = readFile();
				if(map_tmp!=null&&map_tmp.size()>0) {
					this.template = map_tmp;
				}
				 log.info("sms_chatbot_mmsfile_done:no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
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

	private Map<String, String> readFile() {
		LineNumberReader read = null;
		Map<String,String> map = new HashMap<>();
		try {
			 log.info("SMSChatbotMmsFileUploadThread:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Each line must be one JSON object. A blank line is skipped; a line that fails
					// to parse fails the read, and the empty result keeps the loaded map.
					JSONObject jsonObject=JSONObject.parseObject(line);
					if (jsonObject == null) {
						continue;
					}
					// Keyed by the md5 field, with the whole raw JSON line as the value. A later
					// line with the same md5 replaces an earlier one, and a line with no md5 is
					// stored under a null key.
					String md5=jsonObject.getString("md5");
					map.put(md5, line);
				}
			}
			 log.info("SMSChatbotMmsFileUploadThread:" + map.toString());
		} catch (Exception e) {	
			e.printStackTrace();
			// Clearing drops the lines parsed before the failure, so one bad line yields an empty
			// result rather than a partial map.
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
