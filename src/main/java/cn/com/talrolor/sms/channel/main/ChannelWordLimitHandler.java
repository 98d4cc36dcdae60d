/*
 * Keeps a map from channel id to a list of words, read from channel_word/word under
 * connect_file_path and refreshed every minute on its own thread. process checks the word.done
 * marker: it reloads when the marker's time has advanced and word and word.tmp are the same
 * length, and on every call when the marker is absent. readFile builds a new map, which is swapped
 * into the volatile field whole for getChannelWordMap readers.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelWordLimitHandler extends Thread{
	private static final Logger log = LoggerFactory
			.getLogger(ChannelWordLimitHandler.class);
	/**
	 * Each channel's list holds its words in file order; the map is replaced, not changed, on each
	 * reload.
	 */
	private static volatile Map<String,List<String>> channelWordMap = new ConcurrentHashMap<String,List<String>>();
	private static String file_path = SystemMessage.getString("connect_file_path") + File.separator +"channel_word" + File.separator;
	private static String word_file  = file_path + "word";
	private static String word_file_done  = file_path + "word.done";
	private static String word_file_tmp = file_path + "word.tmp";
	/**
	 * Starts at 0 so the first word.done found is treated as new.
	 */
	private static long lastmodify = 0l;
	private static ChannelWordLimitHandler instance = null;
	
	/**
	 * Created lazily on first call; starting the thread is left to the caller.
	 */
	public static ChannelWordLimitHandler getInstance(){
		if(instance==null){
			instance = new ChannelWordLimitHandler();
		}
		return instance;
	}
	
	public void process(){
		try {
				// if file done exist 生成新的map
				File done_file = new File(word_file_done);
				if (done_file.exists()) {
					long done_lastmodify = done_file.lastModified();
					if (done_lastmodify > lastmodify) {
						log.info("word_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
						File file_tmp = new File(word_file_tmp);
						File file = new File(word_file);
						// A length mismatch keeps the old map, yet lastmodify is still updated, so
						// the same marker time will not trigger a reload again.
						if (file.length() == file_tmp.length()) {
							channelWordMap = readFile();
						}
						lastmodify = done_lastmodify;
					}
				} else {
					// A missing marker forces a full reread each minute; if word is also missing,
					// the map becomes empty.
					channelWordMap = readFile();
					log.info("word_file_done no exists");
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1 * 60 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	
	private static Map<String,List<String>> readFile() {
		LineNumberReader read = null;
		Map<String, List<String>> wordMap = new ConcurrentHashMap<String,List<String>>();
		try {
			log.info("read word_file:" + word_file);
			File file = new File(word_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// The limit of 2 splits only at the first comma, so a word keeps any later
					// commas: "c1,a,b" adds "a,b" to c1.
					String[] ss = line.split(",",2);
					if (ss != null && ss.length >= 1) {
						String channelId = ss[0];
						List<String> record = wordMap.get(channelId);
						// Lines for the same channel add to one list; a line with no comma
						// registers the channel with an empty list.
						if(record==null){
							record = new ArrayList<String>();
							wordMap.put(channelId, record);
						}
						if(ss.length >= 2){
							String word = ss[1];
							record.add(word);
						}
					}
				}
			}
			log.info("word size:" + wordMap.size());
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
		return wordMap;
	}
	
	public Map<String,List<String>> getChannelWordMap(){
		return channelWordMap;
	}
}
