/*
 * Maintains a per-channel map, read from a comma-separated "sign" file, that maps the second
 * column of each line to the first. The constructor reads the file once and then starts a thread
 * that calls process every minute. process reloads the file when the "sign.done" marker's
 * modification time is newer than the last accepted one, or on every pass when the marker is
 * absent. A non-empty result replaces the volatile template map as a whole, so readers never see a
 * half-built map.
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

public class MMSTemplateReadThread  extends Thread{
	private static Logger log = LoggerFactory.getLogger(MMSTemplateReadThread.class);

	/**
	 * These initializers run before the constructor body, which then overwrites file_path and both
	 * file names with the per-channel path under sync_file_path.
	 */
	private String file_path=SystemMessage.getString("mmsZGLT", "/data/sms/mmsZGLT/");
	private String auditTemplate_file=file_path+"template";
	private String auditTemplate_file_done=file_path+"template.done";
	private long lastmodify = 0l;
	
	/**
	 * The constructor replaces this initial empty map with the first read result.
	 */
	public volatile Map<String, String> template=new HashMap<String, String>();
	
	public MMSTemplateReadThread(String channelid) {
		this.file_path=CustomMessage.getString("sync_file_path")+File.separator+"mms_signid"+File.separator+channelid+File.separator;

		this.auditTemplate_file=file_path+"sign";
		this.auditTemplate_file_done=file_path+"sign.done";
		
		template = readTemplateFile();
		start();
	}

	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			Map<String, String> map_tmp = new HashMap<String, String>();
			if(done_file.exists()){
				long done_lastmodify  = done_file.lastModified();
				if(done_lastmodify > lastmodify){
					log.info("report_file_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					map_tmp = readTemplateFile();
					// lastmodify moves only when a non-empty map was published, so an empty file
					// is retried on the next pass.
					if(map_tmp != null && map_tmp.size() > 0){
						template  = map_tmp;
						lastmodify = done_lastmodify;
					} 
				} 
			}else {
				map_tmp = readTemplateFile();
				if(map_tmp != null && map_tmp.size() > 0){
					template  = map_tmp;
				} 
				log.info("report_file_done:no exists");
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
	private Map<String, String> readTemplateFile() {

		LineNumberReader read = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.info("TemplateReadThread:"+auditTemplate_file);
			String line = null;
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(",");
					if (codes.length >= 2) {
						// Mapping is reversed: "s1,106" stores key "106" with value "s1", and a
						// repeated second column keeps the last line's first column.
						map.put(codes[1], codes[0]);
					}
				}
			}
			log.info("TemplateReadThread:"+map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Drop the partial map on error so that process keeps the previous one.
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
