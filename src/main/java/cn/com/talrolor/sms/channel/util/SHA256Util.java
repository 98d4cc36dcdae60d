package cn.com.talrolor.sms.channel.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class SHA256Util {
	/**
	 * Lower-case hex SHA-256 of the UTF-8 text.
	 */
	public static String getSHA256(String s) {
		return DigestUtils.sha256Hex(s.getBytes(StandardCharsets.UTF_8));
	}
}
