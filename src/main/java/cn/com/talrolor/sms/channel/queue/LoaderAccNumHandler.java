/*
 * Reads accessNumber.data once into a static set of lines, on the first getSingleton call. It
 * looks for the file in the directory from config accessNumber_path and, if it is absent there, in
 * the classpath root directory. Blank lines are skipped and repeats collapse in the set; I/O
 * errors print a trace and keep what was already read.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoaderAccNumHandler {
private static Logger log=LoggerFactory.getLogger(LoaderAccNumHandler.class);
	
	/**
	 * Static and returned as is by getAccNumlist, so callers see, and can change, the loaded
	 * lines.
	 */
	private static Set<String> accNumlist=new HashSet<String>();
	
	private static LoaderAccNumHandler singleton=null;
	
	private static String accessNumber_path=SystemMessage.getString("accessNumber_path");
	
	public static LoaderAccNumHandler getSingleton(){
		if(singleton==null){
			singleton=new LoaderAccNumHandler();
			singleton.init();
		}
		return singleton;
	}
	
	/**
	 * Calling this again adds any new lines to the same set; lines removed from the file stay in
	 * it.
	 */
	public void init() {
		BufferedReader reader  = null;
		try {
			// E.g. accessNumber_path /opt/conf gives /opt/conf/accessNumber.data on Unix.
			File initFile = new File(accessNumber_path+File.separator+"accessNumber.data");
			if(!initFile.exists()){
				URL base = LoaderAccNumHandler.class.getResource("/");
				String fileName = "accessNumber.data";
				// Inside a jar there may be no classpath root; the set then stays empty.
				if (base != null) {
					String dir = base.getFile();
					log.info("accessNumber.data dir:"+dir);
					initFile = new File(dir, fileName);
				}
			}
			if(initFile.exists()){					
				log.info("accessNumber.data path:"+initFile.getPath());			
				// No charset is given, so the platform default decodes the file.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(initFile)));
				String line = null;
				while ( (line = reader.readLine()) != null) {
					if (line==null || "".equals(line)) {
						continue;
					}
					// Lines are stored untrimmed, so "123 " and "123" are distinct entries.
					accNumlist.add(line);
					log.debug("accNumlist add:"+line);
				}
			}
		} catch (FileNotFoundException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    } finally {
	    	try {
				if(reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
    }


	public Set<String> getAccNumlist() {
		return accNumlist;
	}

}
