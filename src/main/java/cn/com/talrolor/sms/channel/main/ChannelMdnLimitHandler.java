/*
 * Holds per-channel limit records read from the comma-separated file channel_mdn_limit/limit under
 * connect_file_path, and refreshes them every minute on its own thread. process decides whether to
 * reload. When limit.done exists, it reloads only if the marker's modification time has advanced
 * and limit and limit.tmp have equal lengths. Without the marker, it reloads on every call.
 * readFile builds a new map and process swaps it into the volatile field whole, so
 * getChannelLimitMap callers see either the old map or the new one, never a partly built one.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelMdnLimitHandler extends Thread{
	private static final Logger log = LoggerFactory
			.getLogger(ChannelMdnLimitHandler.class);
	/**
	 * Replaced rather than changed on reload; keyed by channel id, each value holds only the
	 * columns present on that channel's line.
	 */
	private static volatile Map<String,Map<String,String>> channelLimitMap = new ConcurrentHashMap<String,Map<String,String>>();
	private static String file_path = SystemMessage.getString("connect_file_path") + File.separator +"channel_mdn_limit" + File.separator;
	private static String limit_file  = file_path + "limit";
	private static String limit_file_done  = file_path + "limit.done";
	private static String limit_file_tmp = file_path + "limit.tmp";
	/**
	 * Modification time of the last limit.done handled; starting at 0 makes the first marker seen
	 * count as new.
	 */
	private static long lastmodify = 0l;
	private static ChannelMdnLimitHandler instance = null;
	
	/**
	 * Lazily creates the shared instance on first call; the caller still has to start the thread.
	 */
	public static ChannelMdnLimitHandler getInstance(){
		if(instance==null){
			instance = new ChannelMdnLimitHandler();
		}
		return instance;
	}
	
	public void process(){
		try {
				// if file done exist 生成新的map
				File done_file = new File(limit_file_done);
				if (done_file.exists()) {
					long done_lastmodify = done_file.lastModified();
					if (done_lastmodify > lastmodify) {
						log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
						File file_tmp = new File(limit_file_tmp);
						File file = new File(limit_file);
						// Equal lengths of limit and limit.tmp are taken as the sign that the file
						// is complete. If they differ, the map is kept, but lastmodify still
						// advances below. That marker time is then not retried until limit.done
						// changes again.
						if (file.length() == file_tmp.length()) {
							channelLimitMap = readFile();
						}
						lastmodify = done_lastmodify;
					}
				} else {
					// With no marker the file is reread every minute. A missing limit file gives
					// an empty map that replaces the current one.
					channelLimitMap = readFile();
					log.info("sp_file_done no exists");
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				// The wait comes before process, so the first refresh from run happens one minute
				// after the thread starts.
				Thread.sleep(1 * 60 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	
	private static Map<String,Map<String,String>> readFile() {
		LineNumberReader read = null;
		Map<String, Map<String,String>> limitMap = new ConcurrentHashMap<String,Map<String,String>>();
		try {
			log.info("read limit_file:" + limit_file);
			File file = new File(limit_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Columns by position are channel id, oneday, threeday, nday, ntimes, begin,
					// end. For example, "c1,5,10" gives c1 -> {oneday=5, threeday=10}. split drops
					// trailing empty columns, and a later line for the same channel replaces the
					// earlier one.
					String[] ss = line.split(",");
					Map<String,String> record = new HashMap<String,String>();
					if (ss != null && ss.length >= 1) {
						String channelId = ss[0];
						if(ss.length >= 2){
							String oneday = ss[1];
							record.put("oneday", oneday);
						}
						if(ss.length >= 3){
							String threeday = ss[2];
							record.put("threeday", threeday);
						}
						if(ss.length >= 4){
							String nday = ss[3];
							record.put("nday", nday);
						}
						if(ss.length >= 5){
							String ntimes = ss[4];
							record.put("ntimes", ntimes);
						}
						if(ss.length >= 6){
							String begin = ss[5];
							record.put("begin", begin);
						}
						if(ss.length >= 7){
							String end = ss[6];
							record.put("end", end);
						}
						limitMap.put(channelId, record);
						log.info(channelId + ":" + record);
					}
				}
			}
			log.info("limit size:" + limitMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(read!=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return limitMap;
	}
	
	public Map<String,Map<String,String>> getChannelLimitMap(){
		return channelLimitMap;
	}
}
