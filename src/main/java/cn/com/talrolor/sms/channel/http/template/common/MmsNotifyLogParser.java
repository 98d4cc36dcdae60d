/*
 * Reuses SmsNotifyLogParser's JSON parsing and only redirects the writing to writerNotify, passing
 * the template id only when it is not blank.
 */
package cn.com.talrolor.sms.channel.http.template.common;

import org.apache.commons.lang.StringUtils;

/**
 * 彩信模板审核通知, as SmsNotifyLogParser.
 */
public class MmsNotifyLogParser extends SmsNotifyLogParser {

	@Override
	protected void writer(String result, String desc, String tid, String notifyTime, String local_template) {
		if (StringUtils.isBlank(local_template)) {
			writerNotify(result, desc, tid, notifyTime);
		} else {
			writerNotify(result, desc, tid, notifyTime, local_template);
		}
	}
}
