/*
 * Keeps an in-memory map from key to resource file url, read from a line file in the
 * aim_resource_report_file_url folder under the configured sync_file_path. The constructor loads
 * the map once and then starts this thread, whose run loop calls process every minute to reload
 * it. A reload happens when the companion .done file gets a newer modification time, or on every
 * pass while that file is absent. Readers use the public template field, which is replaced by a
 * whole new map and never changed in place.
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

/**
 * @描述 用于启动加载彩超模板与媒资文件url关系文件线程
 */
public class AimTemplateResourceFileUrlThread extends Thread{

	/*日志处理*/
	private static Logger log = LoggerFactory.getLogger(AimTemplateResourceFileUrlThread.class);
	/*同步配置文件路径*/
	private String file_path;
	/*中间件模板文件*/
	private String auditTemplate_file;
	/*中间件模板完成文件*/
	private String auditTemplate_file_done;
	/*文件修改时间*/
	private long lastmodify=0;
	/*模板配置map*/
	public volatile Map<String, String> template;
	
	/**
	 * @功能 属性初始化
	 */
	public AimTemplateResourceFileUrlThread(){
		log.info("AimTemplateResourceFileUrlThread start!");
		// Both names share one folder; only auditTemplate_file is parsed, while the .done file
		// serves purely as a change marker whose modification time is compared.
		file_path=CustomMessage.getString("sync_file_path")+File.separator+"aim_resource_report_file_url"+File.separator;
		auditTemplate_file=file_path+"aim_resource_report";
		auditTemplate_file_done=file_path+"aim_resource_report.done";
		// Loaded before start() so template is filled when the constructor returns; lastmodify
		// stays 0, so the first pass that finds a .done file reads the data again.
		template = readFile();
		start();
	}
	
	/**
	 * @描述 定时获取是否有文件更新加载线程
	 */
	public void process(){
		try {
			File done_file = new File(auditTemplate_file_done);
			if(done_file.exists()) {
					long done_lastmodify = done_file.lastModified();
					if(done_lastmodify>lastmodify){
						log.info("aim_resource_report file url new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
						Map<String, String> map_tmp = readFile();
						// Only a non-empty result is published, and only then does lastmodify
						// advance, so an empty or failed read keeps the old map and is retried on
						// the next pass.
						if(map_tmp!=null && map_tmp.size()>0){
							template = map_tmp;
							lastmodify = done_lastmodify;
						}
					}
			}else {
				// With no .done file there is no time to compare, so the data file is reread every
				// minute.
				Map<String, String> map_tmp = readFile();
				if(map_tmp!=null && map_tmp.size()>0){
					template = map_tmp;
				}
				log.info("aim_resource_report:no exists");
			}
		} catch (Exception e) {
			log.error("AimTemplateResourceFileUrlThread process error!"+e.getMessage(), e);
		}
	}

	/**
	 * @描述 定时加载线程
	 */
	@Override
	public void run() {
		while (true) {
			process();
			try {
				// An interrupt only ends the current sleep early; the loop keeps running.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @描述 读取配置文件数据
	 * @return 返回一个map
	 */
	private Map<String,String> readFile(){
		LineNumberReader read = null;
		Map<String,String> map = new HashMap<String,String>();
		try {
			log.info("AimTemplateResourceFileUrlThread start read:"+auditTemplate_file);
			File file = new File(auditTemplate_file);
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line_t = null;
				while((line_t=read.readLine())!=null) {
					// Lines are "key%_%url". A line without the separator is skipped. A repeated key
					// keeps the later url.
					String[] info = line_t.split("%_%");
					// split drops trailing empty strings, so a line such as "k%_%" gives one
					// element and is skipped as well.
					if (info.length < 2) {
						continue;
					}

					String key = info[0];
					String resourceFileUrl = info[1];
					map.put(key, resourceFileUrl);
				}
			}

			log.info("AimTemplateResourceFileUrlThread end read:"+map.toString());
		} catch (Exception e) {
			log.error("AimTemplateResourceFileUrlThread readFile error!"+e.getMessage(), e);
			// A failure partway through discards the lines already read; a missing data file also
			// yields an empty map, which process never publishes.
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
