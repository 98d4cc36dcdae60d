/*
 * Deserializes a pushed report straight into a DeliverAimReport and hands the whole object to
 * writerReportAim.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import cn.com.talrolor.sms.channel.bo.DeliverAimReport;
import cn.com.talrolor.sms.channel.http.LogParser;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang.StringUtils;

/**
 * AIM状态报告: a DeliverAimReport object, its channelId this parser's where absent.
 */
public class AimReportLogParser extends LogParser {

	@Override
	public void parseMsg(String msg) {
		DeliverAimReport report = JSON.parseObject(msg, DeliverAimReport.class);
		// isBlank treats null, empty and whitespace-only ids alike, so each of them is replaced by
		// the parser's channelId field.
		if (StringUtils.isBlank(report.getChannelId())) {
			report.setChannelId(channelId);
		}
		writerReportAim(report);
	}
}
