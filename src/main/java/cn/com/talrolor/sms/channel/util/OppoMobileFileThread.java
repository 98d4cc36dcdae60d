/*
 * Holds a Guava Bloom filter of SHA-1 hex strings of phone numbers, loaded from the fixed file
 * "/data/myshare/oppo/oppo". readOppoFileInit loads the file once, and run reloads it every hour;
 * both replace the shared static filter only after a full read succeeds. isIpMobile normalizes a
 * number to the "+86" form, hashes it, and asks the filter. Until a load has succeeded, isIpMobile
 * returns false for every number.
 */
package cn.com.talrolor.sms.channel.util;

import com.google.common.base.Charsets;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * guava BloomFilter 定时加载ip短信数据
 */

public class OppoMobileFileThread extends Thread{
	
	private final static Logger logger = LoggerFactory.getLogger(OppoMobileFileThread.class);
	private static SimpleDateFormat fdf = new SimpleDateFormat("yyMMdd");
	private static String oppoMoblieFilePath = "/data/myshare/oppo/";
	
	/**
	 * Static and volatile, so a filter swapped in by the loader thread becomes visible to
	 * isIpMobile callers; it stays null until the first successful load.
	 */
	private static volatile BloomFilter bloomFilter;
	
	private static OppoMobileFileThread instance=new OppoMobileFileThread();
	
	public static OppoMobileFileThread getInstance(){
		return instance;
	}
	
	@Override
	public void run() {
		while (true) {
			Date now = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(now);
			c.add(Calendar.DATE, -1);
			fdf.format(c.getTime());
			String path = oppoMoblieFilePath + "oppo";
			try {
				File file = new File(path);
				if (file.exists()) {
					logger.info("加载oppo ip短信文件,path:"+path);
					try (FileInputStream in = new FileInputStream(path)) {
						// readFrom needs the file to have been written with the same UTF-8 string
						// funnel; if the read throws, the earlier filter stays in place.
						bloomFilter = BloomFilter.readFrom(in, Funnels.stringFunnel(Charsets.UTF_8));
					}
					logger.info("加载oppo ip短信文件成功");
				} else {
					logger.info("加载oppo ip短信文件不存在,path:"+path);
				}
			} catch (Exception e) {
				logger.info("加载oppo ip短信文件不失败,path:"+path);
				logger.info(e.getMessage());
				e.printStackTrace();
			}
			// A failed load waits the hour too.
			try {
				Thread.sleep(1000*60*60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void readOppoFileInit() {
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		c.add(Calendar.DATE, -1);
		fdf.format(c.getTime());
		String path = oppoMoblieFilePath + "oppo";
		try {
			File file = new File(path);
			if (file.exists()) {
				logger.info("加载oppo ip短信文件,path:"+path);
				try (FileInputStream in = new FileInputStream(path)) {
					// Same one-shot load as an iteration of run, for use before the periodic
					// thread takes over.
					bloomFilter = BloomFilter.readFrom(in, Funnels.stringFunnel(Charsets.UTF_8));
				}
				logger.info("加载oppo ip短信文件成功");
			} else {
				logger.info("加载oppo ip短信文件不存在,path:"+path);
			}
		} catch (Exception e) {
			logger.info("加载oppo ip短信文件不失败,path:"+path);
			logger.info(e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static boolean isIpMobile(String phone) {
		boolean res = false;
		// A null filter, meaning nothing has been loaded yet, or a blank number returns false.
		if (bloomFilter==null || StringUtils.isBlank(phone)) {
			return res;
		}
		// 号码统一转换为+86开头的格式后再做sha1匹配
		if (phone.startsWith("1")) {
			// For example, "13800000000" becomes "+8613800000000", and "8613800000000" becomes the
			// same string; a number that already starts with "+" is left unchanged.
			phone = "+86" + phone;
		} else if (phone.startsWith("86")) {
			phone = "+" + phone;
		} 
		// mightContain can return true for a number that was never added, but a false result means
		// the hash is definitely not in the filter.
		res = bloomFilter.mightContain(DigestUtils.shaHex(phone));
		return res;
	}
}
