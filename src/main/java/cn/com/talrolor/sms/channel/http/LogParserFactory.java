/*
 * Creates a LogParser by reflection from a fully qualified class name, using its no-argument
 * constructor. Any failure is printed, logged under the name, and returns null.
 */
package cn.com.talrolor.sms.channel.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(LogParserFactory.class);

	public static LogParser getLogParser(String className) {
		try {
			return (LogParser) Class.forName(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(className, e);
		}
		return null;
	}
}
