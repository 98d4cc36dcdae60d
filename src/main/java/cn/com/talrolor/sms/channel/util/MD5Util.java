package cn.com.talrolor.sms.channel.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {
	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String getMD5(String s) {
		return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
	}
}
