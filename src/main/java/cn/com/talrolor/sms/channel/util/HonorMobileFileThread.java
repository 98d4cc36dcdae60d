/*
 * Loads a serialized Guava Bloom filter of hashed phone numbers and answers membership checks
 * against it. readHonorFileInit must run first and can run again to reload; until a load succeeds,
 * isIpMobile returns false for every number.
 */
package cn.com.talrolor.sms.channel.util;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载honor ip短信号码布隆过滤器文件
 */
public class HonorMobileFileThread {
	private final static Logger logger = LoggerFactory.getLogger(HonorMobileFileThread.class);
	private static String honorMobileFilePath = SystemMessage.getString("honorMobileFilePath", "/data/myshare/honor/");
	/**
	 * Volatile so a filter loaded by one thread is seen by isIpMobile in others.
	 */
	private static volatile BloomFilter bloomFilter;

	/**
	 * The path is plain concatenation, so the configured directory needs its trailing slash; a
	 * failed load keeps any earlier filter.
	 */
	public static void readHonorFileInit() {
		String path = honorMobileFilePath + "honor";
		try {
			File file = new File(path);
			if (file.exists()) {
				logger.info("加载honor ip短信文件,path:" + path);
				try (FileInputStream in = new FileInputStream(path)) {
					bloomFilter = BloomFilter.readFrom(in, Funnels.stringFunnel(StandardCharsets.UTF_8));
				}
				logger.info("加载honor ip短信文件成功");
			} else {
				logger.info("加载honor ip短信文件不存在,path:" + path);
			}
		} catch (Exception e) {
			logger.info("加载honor ip短信文件失败,path:" + path);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 是不是ip短信手机号, numbers hashed in +86 form as vivo's are.
	 */
	public static boolean isIpMobile(String phone) {
		if (bloomFilter == null || StringUtils.isBlank(phone)) {
			return false;
		}
		// Normalizes to +86 form before hashing: 1XXXXXXXXXX becomes +861XXXXXXXXXX, 861XXXXXXXXXX
		// only gains the plus, and anything else is hashed as given.
		if (phone.startsWith("1")) {
			phone = "+86" + phone;
		} else if (phone.startsWith("86")) {
			phone = "+" + phone;
		}
		// A Bloom filter can report a number it never stored, but never misses one it did.
		return bloomFilter.mightContain(SHA256Util.getSHA256(phone));
	}
}
