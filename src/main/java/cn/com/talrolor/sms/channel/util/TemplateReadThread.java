/*
 * Loads one channel's message templates from its channel_template sync directory and keeps three
 * views of them. The views are every parsed line; lines whose text holds the .{1,999} wildcard,
 * each with a compiled Pattern; and the remaining plain lines. The constructor reads the file once
 * and starts the thread. run calls process every 60 seconds, which rereads the file when
 * template.done is newer than the last accepted load, or on every pass if the marker is absent.
 * readTemplateFile publishes the two derived views itself, while process publishes the full list.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateReadThread extends Thread {
	private static Logger log = LoggerFactory.getLogger(TemplateReadThread.class);
	/**
	 * These defaults are overwritten by the constructor before any read.
	 */
	private String file_path = CustomMessage.getString("sync_file_path") + File.separator + "rongheyun_template"+File.separator;
	private String auditTemplate_file = file_path + "template";
	private String auditTemplate_file_done = file_path + "template.done";
	private long lastmodify = 0L;
	private volatile List<String[]> template = new ArrayList<>();
	/**
	 * LinkedHashMap keeps file order. The keys are the split arrays, which hash by identity, so a
	 * lookup with an equal but different array finds nothing.
	 */
	private volatile Map<String[], Pattern> templatePattern = new LinkedHashMap<>();
	volatile List<String[]> ordinaryTemp = new ArrayList<>();

	public TemplateReadThread(String channelid) {
		this.file_path = CustomMessage.getString("sync_file_path") + File.separator + "channel_template"+File.separator+ channelid + File.separator;
		auditTemplate_file = file_path + "template";
		auditTemplate_file_done = file_path + "template.done";
		// Assigned even when empty, unlike in process. lastmodify stays 0, so the first pass with
		// a marker present rereads the file.
		template = readTemplateFile();
		this.start();
	}

	public void process() {
		try {
			File done_file = new File(auditTemplate_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify ) {
					log.info("report_file_done new modify time:" + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					List<String[]> map_tmp = readTemplateFile();
					if(map_tmp!=null&&map_tmp.size()>0) {
						this.template = map_tmp;
						lastmodify = done_lastmodify;
					}
				}
			}else {
				List<String[]> map_tmp = readTemplateFile();
				if(map_tmp!=null&&map_tmp.size()>0) {
					this.template = map_tmp;
				}
				 log.info("report_file_done:no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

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
	
	public List<String[]> getTemplate(){
		return this.template;
	}
	
	public Map<String[], Pattern>  getTemplatePattern() {
		return this.templatePattern;
	}
	
	public List<String[]> getOrdinaryTemp(){
		return this.ordinaryTemp;
	}
	
	/**
	 * Replaces only the full list. templatePattern and ordinaryTemp keep what the last read
	 * produced.
	 */
	public void setTemplate(List<String[]> template){
		this.template = template;
	}



	private List<String[]> readTemplateFile() {
		LineNumberReader read = null;
		List<String[]> map = new ArrayList<>();
		try {
			 log.info("TemplateReadThread:" + auditTemplate_file);
			Map<String[], Pattern>  templatePattern = new LinkedHashMap<>();
			List<String[]> ordinaryTemp = new ArrayList<>();
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					try {
						// Fields are separated by the literal %,%, which holds no regex
						// metacharacters. For example, "T1%,%Code .{1,999} sent" goes to
						// templatePattern and "T2%,%Hello" goes to ordinaryTemp.
						String[] codes = line.split("%,%");
						if (codes.length >= 2) {
							map.add(codes);
							if(codes[1]!=null&&codes[1].contains(".{1,999}")) {
								// The line is already in map, so if compiling throws, the line
								// stays in the full list but is in neither templatePattern nor
								// ordinaryTemp.
								Pattern pattern = Pattern.compile(codes[1]);
								templatePattern.put(codes, pattern);
							}else {
								ordinaryTemp.add(codes);
							}
						}
					}catch (Exception e) {
						 log.info("TemplateReadThread readTemplateFile line:" + line +",error:"+ e.getMessage(),e);
					}
					
				}
				// Like template in process, these two are only replaced by a read with usable lines.
				if (map.size() > 0) {
					this.templatePattern = templatePattern;
					this.ordinaryTemp = ordinaryTemp;
				}
				 log.info("TemplateReadThread:" + map.size());
			}else {
				log.info("TemplateReadThread:" + "null");
			}
		} catch (Exception e) {
			e.printStackTrace();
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
