/*
 * Holds a Guava Bloom filter of hashed phone numbers, loaded from the file "vivo" in a configured
 * directory, and answers whether a number may be in it. readVivoFileInit loads the filter once,
 * and the singleton thread, once started, reloads it every hour. Both replace the static volatile
 * reference, so isIpMobile sees either the old filter or the new one. Until a load succeeds, every
 * lookup returns false.
 */
package cn.com.talrolor.sms.channel.util;

import com.google.common.base.Charsets;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时加载vivo ip短信号码布隆过滤器文件
 *
 */
public class VivoMobileFileThread extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(VivoMobileFileThread.class);


	private static SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd");
	private static String vivoMoblieFilePath = SystemMessage.getString("vivoMoblieFilePath","/data/myshare/vivo/");
	private static volatile BloomFilter bloomFilter;
	/**
	 * Created when the class loads but not started here; run begins only when a caller starts this
	 * thread.
	 */
	private static VivoMobileFileThread instance = new VivoMobileFileThread();
	private static String vivoType = SystemMessage.getString("vivo_type","");
	public static VivoMobileFileThread getInstance() {
		return instance;
	}


	/**
	 * Reloads the filter from the directory plus "vivo" once an hour. A failed load waits the hour
	 * too.
	 */
	public void run() {
		while (true) {
			Date now = new Date();
			fdf.format(now);
			String path = vivoMoblieFilePath + "vivo";
			try {
				File file = new File(path);
				if(file.exists()) {
					logger.info("加载vivo ip短信文件,path:" + path);

					try (FileInputStream in = new FileInputStream(path)) {
						bloomFilter = BloomFilter.readFrom(in, Funnels.stringFunnel(StandardCharsets.UTF_8));
					}

					logger.info("加载vivo ip短信文件成功");
				}else {
					logger.info("加载vivo ip短信文件不存在,path:" + path);
				}
			} catch (Exception e) {
				logger.info("加载vivo ip短信文件不失败,path:" + path);
				logger.info(e.getMessage());
				e.printStackTrace();
			}
			try {
				// An interrupt is caught and the loop goes on, so the thread never ends by itself.
				Thread.sleep(3600 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}


	public static void readVivoFileInit(){
		Date now = new Date();
		fdf.format(now);
		String path = vivoMoblieFilePath + "vivo";
		try {
			File file = new File(path);
			if(file.exists()) {
				logger.info("加载vivo ip短信文件,path:" + path);

				try (FileInputStream in = new FileInputStream(path)) {
					bloomFilter = BloomFilter.readFrom(in, Funnels.stringFunnel(Charsets.UTF_8));
				}

				logger.info("加载vivo ip短信文件成功");
			}else {
				logger.info("加载vivo ip短信文件不存在,path:" + path);
			}

		} catch (Exception e) {
			logger.info("加载vivo ip短信文件不失败,path:" + path);
			logger.info(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 是不是ip短信手机号
	 */
	public static boolean isIpMobile(String phone){
		boolean res = false;
		if(bloomFilter!=null){
			if(StringUtils.isNotBlank(phone)){
				// Numbers are brought to "+86" form before hashing: "13800000000" and
				// "8613800000000" both become "+8613800000000", and any other number is hashed as
				// given.
				if(phone.startsWith("1")){
					phone = "+86"+phone;
				}else if(phone.startsWith("86")){
					phone = "+"+phone;
				}
				// A Bloom filter can report a number that was never added, but it does not miss
				// one that was.
				return bloomFilter.mightContain(SHA256Util.getSHA256(phone));
			}

		}
		return res;
	}
}
