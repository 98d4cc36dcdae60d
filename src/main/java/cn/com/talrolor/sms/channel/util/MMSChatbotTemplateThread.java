/*
 * Keeps one shared map from template id to template text, read from a single "template" file that
 * does not depend on the channel, with one "id%,%text" pair per line. The constructor reads the
 * file once and then starts a thread that calls process every minute. process reloads the file
 * when the "template.done" marker is newer than the last accepted one, or on every pass when the
 * marker is missing. An empty or failed read never replaces the published map in process.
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

public class MMSChatbotTemplateThread  extends Thread{
	private static Logger log = LoggerFactory.getLogger(MMSChatbotTemplateThread.class);

	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	/**
	 * Marker time of the last accepted reload; it only moves forward when a non-empty map was
	 * published.
	 */
	private long lastmodify = 0l;
	
	public volatile Map<String, String> template;
	
	public MMSChatbotTemplateThread() {
		log.info("MMSChatbotTemplateThread start!");
		this.file_path=CustomMessage.getString("sync_file_path")+File.separator+"mms_chatbot_template"+File.separator;
		
		this.auditTemplate_file=file_path+"template";
		this.auditTemplate_file_done=file_path+"template.done";
		
		template = readFile();
		start();
	}

	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()){
				long done_lastmodify  = done_file.lastModified();
				if(done_lastmodify > lastmodify){
					log.info("mms_chatbot_template_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					Map<String, String> map_tmp = readFile();
					// An empty result keeps the old map and leaves lastmodify unchanged, so the
					// next minute retries.
					if(map_tmp != null && map_tmp.size() > 0){
						template  = map_tmp;
						lastmodify = done_lastmodify;
					} 
				} 
			}else {
				Map<String, String> map_tmp = readFile();
				if(map_tmp != null && map_tmp.size() > 0){
					template  = map_tmp;
				} 
				log.info("mms_chatbot_template_done:no exists");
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
	 * 读模板文件到map，每行以"%,%"分隔模板id和模板内容
	 */
	private Map<String, String> readFile() {

		LineNumberReader read = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.info("MMSChatbotTemplateThread:"+auditTemplate_file);
			String line = null;
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while ((line = read.readLine()) != null) {
					// "%,%" contains no regex metacharacters, so it splits literally; for example
					// "t1%,%hello" gives id "t1" and text "hello". Text after a second "%,%" on
					// the same line is not kept, because only info[1] is stored.
					String[] info = line.split("%,%");
					// A line without the separator, such as a blank line, is skipped.
					if (info.length < 2) {
						continue;
					}
					String tempId = info[0];
					String temp = info[1];
					// A repeated template id keeps the text from the last line that has it.
					map.put(tempId, temp);
				}
			}
			log.info("MMSChatbotTemplateThread:"+map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing on error makes process see an empty result and keep the current map.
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
