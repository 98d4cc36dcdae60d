/*
 * Keeps an in-memory table of SP records keyed by spId, loaded from a tab-separated key=value file
 * in the sp directory under the configured connect_file_path. process decides whether to reload,
 * and readFile builds a fresh map line by line through parse. The new map replaces the shared
 * static spIdMap as a whole, and getSpIdMap hands that map out to callers. When started as a
 * thread, run calls process once a minute, forever.
 */
package cn.com.talrolor.sms.channel.http;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpInfoHandler extends Thread {
	private static final Logger log = LoggerFactory.getLogger(SpInfoHandler.class);
	// 每行为制表符分隔的 key=value 记录
	private static String parsePattern="([^=\t]+)=([^\t]*)";
	/**
	 * Each reload assigns a newly built map rather than editing this one, so a caller still
	 * holding the earlier map keeps its previous contents.
	 */
	private static volatile Map<String,Map<String, String>> spIdMap = new ConcurrentHashMap<String,Map<String, String>>();
	private static String file_path=SystemMessage.getString("connect_file_path")+File.separator+"sp"+File.separator;
	private static String sp_file =  file_path+"sp_file";
	private static String sp_file_done =  file_path+"sp_file.done";
	private static String sp_file_tmp =  file_path+"sp_file.tmp";
	private static long lastmodify = 0L;
	private static SpInfoHandler  instance=null;
	public static SpInfoHandler getInstance(){
		if (instance==null) {
			instance=new SpInfoHandler();
		}
		return instance;
	}
	
	public void process(){
		try {
			File done_file=new File(sp_file_done);
			//done文件修改时间有变化且tmp文件长度与file一致时才重新读取；done文件不存在时直接读取
			if (done_file.exists()) {
				long done_lastmodify=done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.info("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+ new Date(lastmodify));
					File file_tmp=new File(sp_file_tmp);
					File file=new File(sp_file);
					// Reload only when sp_file and sp_file.tmp have equal length; lastmodify
					// advances even when they differ, so this done timestamp is not retried and
					// the next reload waits for a newer one.
					if (file.length() == file_tmp.length()){
						spIdMap = readFile();	
					}
					lastmodify = done_lastmodify;
				}
			}else{
				spIdMap = readFile();
				log.info("sp_file_done no exists");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void run() {
		while(true){
			try {
				// The first load happens only after the first 60-second sleep unless process is
				// called directly; an interrupt is printed and the loop continues.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	
	private static Map<String,Map<String, String>> readFile() {
		LineNumberReader read=null;
		Map<String,Map<String, String>> spMap = new ConcurrentHashMap<String,Map<String, String>>();
		try {
			log.info("read sp_file:"+sp_file);
			File file = new File(sp_file);
			// A missing sp_file yields an empty map, which process then installs in place of the
			// current one.
			if(file.exists()) {
				read = new LineNumberReader(new InputStreamReader(
			            new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					Map record = parse(line);
					String spId = (String) record.get("spId");
					// 空行或没有spId的行跳过
					if (spId != null) {
						// A later line with the same spId replaces the earlier record.
						spMap.put(spId, record);
					}
				}
				
			} 
			log.info("sp info size:"+spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return spMap;
	}
	
	private static Properties parse(String line) {
		// Example: "spId=100\tname=a b" gives spId→100 and name→a b; in "k=a=b" the value is
		// "a=b", and a tab-delimited segment without '=' matches nothing.
		Matcher m = Pattern.compile(parsePattern).matcher(line);
		Properties result = new Properties();
		while (m.find()) {
			String key   = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}
	
	public Map<String, Map<String, String>> getSpIdMap() {
		return spIdMap;
	}

}
