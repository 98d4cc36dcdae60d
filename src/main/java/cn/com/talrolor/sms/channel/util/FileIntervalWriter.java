package cn.com.talrolor.sms.channel.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述 内容跟发日志处理
 */
public class FileIntervalWriter { 
    
    protected static final Logger log = LoggerFactory.getLogger(FileIntervalWriter.class);

    private String destDir = null;   
    private FastDateFormat DATE_FORMAT = null;
    private BufferedWriter writer;
    private String datePostfix;
    private File file = null;
    
    private String prefix = "";          
    private String suffix = "";

    /**
	 * @描述 默认构造函数 在用户的主目录下创建文件备份目录, 并设置默认文件前缀和后缀
	 */
    public FileIntervalWriter() {
    	// Minute-level pattern, so a new file starts each minute, e.g. prefix "tmp_" + 12 digits +
    	// ".txt".
    	DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        // Backup directory "fail_file" under the user's home directory, created here if missing.
        destDir = System.getProperty("user.home") + File.separator + "fail_file";
       
        File path = new File(destDir);
        if (!path.exists()) {
        	path.mkdirs();
        }        
        prefix = "tmp_";
        suffix = ".txt";
    } 
    
    /**
     * @描述 带参数的构造函数
     * @param dir 文件保存目录
     * @param prefix 文件前缀
     * @param suffix 文件后缀
     * @param format 用于日期后缀的时间格式
     */
    public FileIntervalWriter(String dir, String prefix, String suffix, String format) {
    	// These constructors do not create the directory. init() creates the parent directories on
    	// the first write.
    	DATE_FORMAT = FastDateFormat.getInstance(format);
        destDir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
    }
    
    /**
     * @描述 带参数的构造函数,默认按分钟分文件,后缀为主机名
     * @param dir 文件保存目录
     * @param prefix 文件前缀
     */
    public FileIntervalWriter(String dir, String prefix) {
    	DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = dir;
        this.prefix = prefix;
        // Suffix becomes "_" plus the host name. If the lookup fails, the suffix stays "".
        try {  
            InetAddress addr = InetAddress.getLocalHost();  
            suffix = "_"+addr.getHostName();  
        } catch (UnknownHostException e) {             
            e.printStackTrace();
        }   
    }
        
    /**
	 * @描述 将数据写入文件
	 * @param s 字符串
	 */
    public synchronized void writeRecord(String s) {
		// Synchronized so that rollover in init() and the write happen under one lock per
		// instance.
		init();
		process(s);
    }  
	/**
	 * @描述 将数据写入文件
	 * @param map 字典数据
	 */
    public synchronized void writeRecord(Map<String, String> map) {
		init();
		process(map);
    }
        
    /**
	 * @描述 初始化writer，如果有日期发生变化则关闭之前的writer，并打开新writer
	 */
    private void init() {
		Date date = new Date();
		String datefix = DATE_FORMAT.format(date);
		
		//如果日期没有发生变化，并且当前文件和writer都存在，则不关闭原writer
		if (file != null && datePostfix!=null && writer!=null && datefix.equals(datePostfix)) {
			String filename = destDir + File.separator + prefix + datePostfix + suffix;
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				close();
				try {
					file = new File(filename);
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
					log.debug("New File " + filename);        		
				} catch (IOException e) {
					log.error("New File Error : " + filename);
					e.printStackTrace();
					return;
				}				
			}
		} else {                 
			// The first call or a period change closes the old writer and opens the file for the
			// new period.
			close();
			datePostfix = datefix;
			String filename = destDir + File.separator + prefix + datefix + suffix;
			log.debug("New Next File : " + filename);        
			file = new File(filename); 			
        	if(!file.getParentFile().exists()) {
        		file.getParentFile().mkdirs();
        	}
        	if(!file.exists()) {
				try {
					// A createNewFile failure is only printed. The FileOutputStream below will
					// still try to create the file.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
			try {
				// Append mode, so restarting within the same period keeps earlier lines.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			} catch (IOException e) {
				log.error("New File Error : " + filename);
				e.printStackTrace();
				return;
			}			
		}
	}

	/**
	 * @描述 将一个MAP中的数据,逐个key/value对,以"KEY=Value"的形式输出.并且键值对之间用\t进行分隔,保存在一行
	 * @param map 字典数据
	 */
	private void process(Map<String, String> map) {
		StringBuffer buffer = new StringBuffer();
		// A null map, or a file that could not be opened, writes nothing, not even a newline.
		if (map!=null && writer!=null) {
			Iterator<String> it = map.keySet().iterator();
			String key; 
			String value;
			int n = 0;
			while(it.hasNext()) {
				key = it.next();
				value = map.get(key);
				value = (value==null) ? "" : value;
				if (n>0) {
					buffer.append("\t");
				}
				// Keys are upper-cased and null values written empty: {id=7, msg=null} gives
				// "ID=7\tMSG=", in the map's iteration order.
				buffer.append(key.toUpperCase()).append("=").append(value);
				n++;
			}       		
			buffer.append("\n");        		  
			try {
				writer.write(buffer.toString());
				// Flushed per record so each line reaches the file without waiting for close().
				writer.flush();
			} catch (IOException e) {			
				e.printStackTrace();
			}  			
		}
	}
	/**
	 * @描述 将内容写入文件
	 * @param s 字符串数据
	 */
	private void process(String s) {
		StringBuffer str = null;
		// A null string, or a file that could not be opened, writes nothing.
		if (s!=null && writer!=null) {
			str = new StringBuffer();
			str.append(s);
			str.append("\n");        		  
			try {
				writer.write(str.toString());
				writer.flush();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	 
	/**
	 * @描述 关闭writer对象
	 */
    private void close() {
    	try {
    		if (writer != null)
    			writer.close();
    		// A period whose file can't be opened then retries the open on the next record.
    		writer = null;

    		log.debug("writer is closed.");
        } catch (Exception e) {
         	log.warn("Failed to closed writer", e);            	
        }
    }
    
    /**
	 * @描述 返回文件备份的目录
	 * @return 返回文件备份的目录
	 */
	public String getDestDir() {
		return destDir;
	}

	/**
	 * @描述 修备份文件保存的目录
	 */
	public void setDestDir(String destDir) {
		this.destDir = destDir;
		
		// Creates the directory at once. Files opened before this call keep their old path until
		// the period changes.
		File path = new File(destDir);
        if (!path.exists()) {
        	path.mkdirs();
        }  
	}
    
	/**
	 * @描述 返回文件名前缀
	 * @return 返回文件名前缀
	 */
    public String getPrefix() {
        return prefix;
    }

    /**
	 * @描述 设置文件前缀
	 */
    public void setPrefix(String prefix) {
        // Takes effect only when the next file is opened.
        this.prefix = prefix;
    }

    /**
	 * @描述 返回文件后缀
	 * @return 返回文件后缀
	 */
    public String getSuffix() {
        return suffix;
    }

    /**
	 * @描述 修改文件后缀
	 */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

}
