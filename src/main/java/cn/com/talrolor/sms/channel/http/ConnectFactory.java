/*
 * Builds a channel's sender, reply receiver or report receiver by loading a class by name from the
 * template package and creating it through its public no-argument constructor. Each factory passes
 * param to setParam before returning, so the object arrives configured. Any failure is logged and
 * yields null, which callers must check. Failures include an unknown template, a class that does
 * not implement the expected interface, and a constructor or setParam that throws.
 */
package cn.com.talrolor.sms.channel.http;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template "x" maps to cn.com.talrolor.sms.channel.http.template.x.SmsConnection, SmsRecvService or
 * SmsRPTService.
 */
public class ConnectFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectFactory.class);

	public static BaseConnection getConnection(String templateName, JSONObject param) {
		try {
			BaseConnection connection = (BaseConnection) Class.forName("cn.com.talrolor.sms.channel.http.template." + templateName+".SmsConnection").newInstance();

			connection.setParam(param);
			return connection;
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return null;
	}

	public static BaseReceive getReply(String templateName, JSONObject param) {
		try {
			BaseReceive receive = (BaseReceive) Class.forName("cn.com.talrolor.sms.channel.http.template." + templateName+".SmsRecvService").newInstance();

			receive.setParam(param);
			return receive;
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return null;
	}

	public static BaseReceive getReport(String templateName, JSONObject param) {
		try {
			BaseReceive receive = (BaseReceive) Class.forName("cn.com.talrolor.sms.channel.http.template." + templateName+".SmsRPTService").newInstance();

			receive.setParam(param);
			return receive;
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return null;
	}
}
