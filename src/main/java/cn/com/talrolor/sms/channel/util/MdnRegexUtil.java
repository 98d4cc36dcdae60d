/*
 * Lazily created singleton thread that holds compiled regex Patterns for the three carrier number
 * ranges used to classify phone numbers. Each regex is read from a Redis key and falls back to a
 * config entry when the Redis value is blank. The private constructor compiles the patterns once
 * and then starts the thread, which recompiles them every five minutes. Callers get the current
 * patterns through getLt, getDx and getYd.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdnRegexUtil extends  Thread{
	private static Logger log = LoggerFactory.getLogger(MdnRegexUtil.class);
	private static final String REDIS_UNICOM_SEGMENT_NUMBER = "unicom_segment_number";
	private static final String REDIS_MOBILE_SEGMENT_NUMBER = "mobile_segment_number";
	private static final String REDIS_TELECOM_SEGMENT_NUMBER = "telecom_segment_number";
	private static MdnRegexUtil instance = null;
	
	private static String lt_regexp = null;
	private static String dx_regexp = null;
	private static String yd_regexp = null;
	
	private Pattern lt = null;
	private Pattern dx = null;
	private Pattern yd = null;
	
	/**
	 * Synchronized, so concurrent first callers create and start only one instance.
	 */
	public static synchronized MdnRegexUtil getInstance(){
		if(instance == null){
			instance=new MdnRegexUtil();
		}
		return instance;
	}
	
	private MdnRegexUtil(){
		process();
		start();
	}
	
	/**
	 * 获取联通号段
	 */
	public String getUnicomRegex() {
		String unicomRegex = JedisUtil.get(REDIS_UNICOM_SEGMENT_NUMBER);
		// isBlank treats null, empty and whitespace-only Redis values alike, and each of them
		// switches to the config file.
		if(StringUtils.isBlank(unicomRegex)) {
			log.info("get lt_regexp from config file");
			unicomRegex = SystemMessage.getString("lt_regexp");
		}
		log.debug("lt_regexp: " + unicomRegex);
		return unicomRegex;
	}
	
	/**
	 * 获取移动号段
	 */
	public String getMobileRegex() {
		String mobileRegex = JedisUtil.get(REDIS_MOBILE_SEGMENT_NUMBER);
		if(StringUtils.isBlank(mobileRegex)) {
			log.info("get yd_regexp from config file");
			mobileRegex = SystemMessage.getString("yd_regexp");
		}
		log.debug("yd_regexp: " + mobileRegex);
		return mobileRegex;
	}
	
	/**
	 * 获取电信号段
	 */
	public String getTelecomRegex() {
		String telecomRegex = JedisUtil.get(REDIS_TELECOM_SEGMENT_NUMBER);
		if(StringUtils.isBlank(telecomRegex)) {
			log.info("get dx_regexp from config file");
			telecomRegex = SystemMessage.getString("dx_regexp");
		}
		log.debug("dx_regexp: " + telecomRegex);
		return telecomRegex;
	}
	
	public void process(){
		try {
			// Patterns are compiled in the order lt, dx, yd. If one regex is null or invalid, the
			// exception stops the remaining compiles, so the patterns compiled before it are
			// updated while the later ones keep their previous values.
			lt_regexp = getUnicomRegex();
			dx_regexp = getTelecomRegex();
			yd_regexp = getMobileRegex();
			
			lt = Pattern.compile(lt_regexp);
			dx = Pattern.compile(dx_regexp);
			yd = Pattern.compile(yd_regexp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while(true){
			process();
			try {
				// Five minutes between refreshes, so a changed Redis value takes effect within
				// about that time.
				Thread.sleep(1000*60*5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}
	public Pattern getLt() {
		return lt;
	}

	public void setLt(Pattern lt) {
		this.lt = lt;
	}

	public Pattern getDx() {
		return dx;
	}

	public void setDx(Pattern dx) {
		this.dx = dx;
	}

	public Pattern getYd() {
		return yd;
	}

	public void setYd(Pattern yd) {
		this.yd = yd;
	}
}
