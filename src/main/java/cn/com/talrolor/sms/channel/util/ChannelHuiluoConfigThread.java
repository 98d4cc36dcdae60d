/*
 * Keeps, for one channel, a map from template id to its chatbot and its sms, aim and mms template
 * ids, read line by line as JSON from config in the channel's folder under channel_huiluo_config
 * within sync_file_path. The constructor loads the map and then starts the thread, and run calls
 * process every minute. process rereads when config.done is newer than the last accepted load, or
 * on every pass while that marker is absent. The public volatile template is swapped for a whole
 * new map, and only when the new map is non-empty, so a failed or empty read leaves the previous
 * one in use.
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

public class ChannelHuiluoConfigThread extends Thread{
	private static Logger log = LoggerFactory.getLogger(ChannelHuiluoConfigThread.class);
	private String file_path;
	private String file;
	private String file_done;
	private long lastmodify=0;
	public volatile Map<String, Map<String,String>> template;
	
	public ChannelHuiluoConfigThread(String channelid){
		// The channel id is a folder name, so each instance reads only the files of its own
		// channel.
		file_path=CustomMessage.getString("sync_file_path")+File.separator+"channel_huiluo_config"+File.separator+channelid+File.separator;
		file=file_path+"config";
		file_done=file_path+"config.done";
		// Loaded before start(); lastmodify is left at 0, so the first pass that sees config.done
		// reads the file again.
		template = readFile();
		start();
	}
	
	public void process(){
		try {
			File done_file = new File(file_done);
			if(done_file.exists()) {
					long done_lastmodify = done_file.lastModified();
					if(done_lastmodify>lastmodify){
						log.info("channel_huiluo_config new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
						Map<String, Map<String,String>> map_tmp = readFile();
						if(map_tmp!=null && map_tmp.size()>0){
							template = map_tmp;
							// Advanced only alongside a published map, so an empty result is
							// retried a minute later.
							lastmodify = done_lastmodify;
						}
					}
			}else {
				// Without config.done the file is reread every pass and no time is recorded.
				Map<String, Map<String,String>> map_tmp = readFile();
				if(map_tmp!=null && map_tmp.size()>0){
					template = map_tmp;
				}
				log.info("channel_aim_id:no exists");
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
				// An interrupt shortens the current wait but the loop keeps running.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	private Map<String,Map<String, String>> readFile(){
		LineNumberReader read = null;
		Map<String,Map<String, String>> map = new HashMap<String,Map<String, String>>();
		try {
			log.info("ChannelHuiluoConfigThread read file:"+file);
			File file_t=new File(file);
			if(file_t.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file_t),"utf-8"));
				String line = null;
				while((line=read.readLine())!=null) {
					// One JSON object per line. A blank line is skipped; a bad line fails the read,
					// and the empty result keeps the loaded map.
					JSONObject jsonObject = JSONObject.parseObject(line);
					if (jsonObject == null) {
						continue;
					}
					String chatbot = jsonObject.getString("chatbot");
					String mmsTemplateId = jsonObject.getString("mmsTemplateId");
					String aimTemplateId = jsonObject.getString("aimTemplateId");
					String smsTemplateId = jsonObject.getString("smsTemplateId");
					String templateId = jsonObject.getString("templateId");
					Map<String, String> info = new HashMap<String, String>();
					info.put("chatbot", chatbot);
					info.put("smsTemplateId", smsTemplateId);
					info.put("aimTemplateId", aimTemplateId);
					info.put("mmsTemplateId", mmsTemplateId);
					// templateId is only the key and is not kept in the inner map; a line without
					// it is stored under a null key, and a repeated id keeps the later line.
					map.put(templateId, info);
					// Every parsed entry is logged, so the log grows with the file size on each
					// reload.
					log.info("ChannelHuiluoConfigThread read file data:"+info);
				}
			}
			log.info("ChannelHuiluoConfigThread read file success,"+map.size());
		} catch (Exception e) {
			log.info("ChannelHuiluoConfigThread read file error!"+e.getMessage(),e);
			// Logged at info level with the stack trace, then any entries already parsed are
			// dropped so no partial map is returned.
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
