/*
 * Keeps a map from key to resource id, read from a line file in the aim_resource_report folder
 * under sync_file_path, using the same reload scheme as the file url loader. The constructor loads
 * the map and then starts the thread; run calls process every minute. process rereads when the
 * .done file is newer than the last accepted load, or on every pass while that file is missing.
 * The public volatile template field is swapped for a whole new map, and an empty result never
 * replaces it.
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

public class AimTemplateResourceThread extends Thread{

	private static Logger log = LoggerFactory.getLogger(AimTemplateResourceThread.class);
	
	private String file_path;
	private String auditTemplate_file;
	private String auditTemplate_file_done;
	private long lastmodify=0;
	public volatile Map<String, String> template;
	
	public AimTemplateResourceThread(){
		log.info("AimTemplateResourceThread start!");
		file_path=CustomMessage.getString("sync_file_path")+File.separator+"aim_resource_report"+File.separator;
		auditTemplate_file=file_path+"aim_resource_report";
		auditTemplate_file_done=file_path+"aim_resource_report.done";
		// Filled before start() so callers see data at once; lastmodify stays 0 until a reload
		// succeeds.
		template = readFile();
		start();
	}
	
	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()) {
					long done_lastmodify = done_file.lastModified();
					if(done_lastmodify>lastmodify){
						log.info("aim_resource_report new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
						Map<String, String> map_tmp = readFile();
						if(map_tmp!=null && map_tmp.size()>0){
							template = map_tmp;
							// Advanced only together with a published map, so an empty read is
							// tried again a minute later.
							lastmodify = done_lastmodify;
						}
					}
			}else {
				// Without the marker file the data file is reread every pass, and no time is
				// recorded.
				Map<String, String> map_tmp = readFile();
				if(map_tmp!=null && map_tmp.size()>0){
					template = map_tmp;
				}
				log.info("aim_resource_report:no exists");
			}
		} catch (Exception e) {
			log.error("AimTemplateResourceThread process error!"+e.getMessage(), e);
		}
	}
	
	@Override
	public void run() {
		while (true) {
			process();
			try {
				// An interrupt cuts the wait short but does not stop the loop.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private Map<String,String> readFile(){
		LineNumberReader read = null;
		Map<String,String> map = new HashMap<String,String>();
		try {
			log.info("AimTemplateResourceThread start read:"+auditTemplate_file);
			File file = new File(auditTemplate_file);
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line_t = null;
				while((line_t=read.readLine())!=null) {
					// Splits on every colon. "a:b:c" gives key "a" and value "b". A line with no
					// colon is skipped.
					String[] info = line_t.split(":");
					// Trailing empty parts are dropped by split, so "k:" has one element and is
					// skipped.
					if (info.length < 2) {
						continue;
					}
					String key = info[0];
					String resourceId = info[1];
					map.put(key, resourceId);
				}
			}
			log.info("AimTemplateResourceThread end read:"+map.size());
		} catch (Exception e) {
			log.error("AimTemplateResourceThread readFile error!"+e.getMessage(), e);
			// Returns empty rather than partial data after an error.
			map.clear();
		}finally {
			try {
				if(read!=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
