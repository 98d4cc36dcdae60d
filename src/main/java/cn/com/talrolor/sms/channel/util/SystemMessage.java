/*
 * Loads a classpath properties file into a static table on first use; each lookup prefers a JVM
 * system property of the same key, then the file, then the caller's default.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置: system.properties (classpath), a -D system property of the same name wins.
 */
public class SystemMessage {
	/**
	 * Declared before props, so it is already set when load runs during static initialization and
	 * needs to log.
	 */
	private static Logger log = LoggerFactory.getLogger(SystemMessage.class);
	private static Properties props = load("system.properties");

	static Properties load(String name) {
		Properties p = new Properties();
		try (InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				p.load(new InputStreamReader(in, "utf-8"));
			}
		} catch (Exception e) {
			log.error(name + "_" + e.getMessage(), e);
		}
		return p;
	}

	public static String getString(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public static String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public static int getInteger(String key, int defaultValue) {
		try {
			// A missing key gives null, whose trim throws; that case and non-numeric text both
			// return defaultValue.
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
