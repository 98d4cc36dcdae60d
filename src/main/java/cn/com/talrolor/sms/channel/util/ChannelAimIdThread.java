/*
 * Keeps, for one channel, a map from mms template id to its aim content and aim id, read from
 * aimInfo in that channel's folder under channel_aim_id within sync_file_path. The constructor
 * loads it and then starts the thread; run calls process every minute. process rereads when
 * aimInfo.done is newer than the last accepted load, or on every pass while that marker is
 * missing. The public volatile template is replaced by a whole new map, and only when the new one
 * is non-empty.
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

public class ChannelAimIdThread extends Thread{
	private static Logger log = LoggerFactory.getLogger(ChannelAimIdThread.class);
	private String file_path;
	private String file;
	private String file_done;
	private long lastmodify=0;
	public volatile Map<String, Map<String,String>> template;

	public ChannelAimIdThread(String channelid){
		// The channel id becomes a folder name, so each instance watches and reads only its own
		// channel's files.
		file_path=CustomMessage.getString("sync_file_path")+File.separator+"channel_aim_id"+File.separator+channelid+File.separator;
		file=file_path+"aimInfo";
		file_done=file_path+"aimInfo.done";
		// Loaded before start(); lastmodify stays 0, so the first pass that finds aimInfo.done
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
						log.info("channel_aim_id new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
						Map<String, Map<String,String>> map_tmp = readFile();
						if(map_tmp!=null && map_tmp.size()>0){
							template = map_tmp;
							// Moves forward only with a published map, so an empty read is retried
							// on the next pass.
							lastmodify = done_lastmodify;
						}
					}
			}else {
				// With no marker file the data is reread every minute, and no time is recorded.
				Map<String, Map<String,String>> map_tmp = readFile();
				if(map_tmp!=null && map_tmp.size()>0){
					template = map_tmp;
				}
				log.info("channel_aim_id:no exists");
			}
		} catch (Exception e) {
			// Errors are only printed, and the loop in run carries on.
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (true) {
			process();
			try {
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				// An interrupt ends the current sleep early; the thread keeps polling.
				e.printStackTrace();
			}
		}
	}



	private Map<String,Map<String, String>> readFile(){
		LineNumberReader read = null;
		Map<String,Map<String, String>> map = new HashMap<String,Map<String, String>>();
		try {
			log.info("ChannelAimIdThread:"+file);
			File file_t = new File(file);
			if(file_t.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file_t),"utf-8"));
				String line = null;
				while((line=read.readLine())!=null) {
					// Each line must be one JSON object. A blank line is skipped; a parse error
					// fails the read, and the empty result keeps the loaded map.
					JSONObject jsonObject = JSONObject.parseObject(line);
					if (jsonObject == null) {
						continue;
					}
					String aimContent = jsonObject.getString("aimContent");
					String aimId = jsonObject.getString("aimId");
					String mmsTemplateId = jsonObject.getString("mmsTemplateId");
					Map<String, String> info = new HashMap<String, String>();
					info.put("aimContent", aimContent);
					info.put("aimId", aimId);
					// A line without mmsTemplateId is stored under a null key, missing fields are
					// stored as null, and a repeated id keeps the later line.
					map.put(mmsTemplateId, info);
				}
			}
			log.info("ChannelAimIdThread:"+map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Lines parsed before the error are dropped, so a partly bad file never yields partial
			// data.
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
