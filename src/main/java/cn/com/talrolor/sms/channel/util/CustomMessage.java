package cn.com.talrolor.sms.channel.util;

import java.util.Properties;

/**
 * 自定义配置: custom.properties (classpath), a -D system property of the same name wins.
 */
public class CustomMessage {
	private static Properties props = SystemMessage.load("custom.properties");

	public static String getString(String key) {
		return System.getProperty(key, props.getProperty(key));
	}
}
