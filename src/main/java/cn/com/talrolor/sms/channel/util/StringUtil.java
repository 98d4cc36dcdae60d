package cn.com.talrolor.sms.channel.util;

public final class StringUtil {

	/**
	 * 字符串是否为空,空包含null,length为0,trim后length为0</br>
	 * <pre>
	 * StringUtil.isEmpty(null)      = true;
	 * StringUtil.isEmpty("")       = true;
	 * StringUtil.isEmpty("\t  \n") = true;
	 * StringUtil.isEmpty("a")      = false;
	 * StringUtil.isEmpty("abc")    = false;
	 * </pre>
	 * 
	 * @param stringValue
	 *            要检查的字符串
	 * @return 是否为空
	 */
	public static boolean isEmpty(String stringValue) {
		// A whitespace-only string also counts as empty, because trim drops characters up to
		// U+0020.
		return stringValue == null || stringValue.trim().length() == 0;
	}

	/**
	 * 字符串是否为空,空包含null,length为0,trim不做处理</br>
	 * <pre>
	 * StringUtil.isNullOrEmpty(null)      = true;
	 * StringUtil.isNullOrEmpty("")        = true;
	 * StringUtil.isNullOrEmpty("\t  \n")  = false;
	 * StringUtil.isEmpty("a")      = false;
	 * StringUtil.isEmpty("abc")    = false;
	 * </pre>
	 * 
	 * @param stringValue
	 *            要检查的字符串
	 * @return 是否为空
	 */
	public static boolean isNullOrEmpty(String stringValue) {
		// Only null and "" count. Whitespace does not.
		if (stringValue == null || "".equals(stringValue)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 如果字符串是空，则返回空字符串
	 * 
	 * @param nullString
	 *            要转换的字符串
	 * @return 空字符串
	 */
	public static String nullToEmpty(String nullString) {
		// 为空的话，转换为空字符串
		if (isEmpty(nullString)) {
			// Whitespace-only input is also turned into "".
			return "";
		}

		return nullString;
	}

	/**
	 * 如果字符串是国家码+号码的话，去掉国家码
	 * 
	 * @param countryCode
	 *            国家编码
	 * @param phoneNumber
	 *            号码
	 * @return phoneNumberString 去掉国家码后的号码
	 */
	public static String toRawNumber(String countryCode, String phoneNumber) {

		// Any country code other than "CN", including null, yields "". With "CN", a null number
		// throws.
		String rawNumberValue = "";
		// 目前只支持中国大陆的国家码转换
		if ("CN".equals(countryCode)) {
			// Any number starting with "86" loses those two digits. For example, "8612" becomes
			// "12".
			if (phoneNumber.startsWith("86")) {
				rawNumberValue = phoneNumber.substring(2);
			} else if (phoneNumber.startsWith("+86")) {
				rawNumberValue = phoneNumber.substring(3);
			} else {
				rawNumberValue = phoneNumber;
			}
		}

		return rawNumberValue;
	}

}
