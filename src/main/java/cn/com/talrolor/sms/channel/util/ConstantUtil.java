package cn.com.talrolor.sms.channel.util;

/**
 * @描述 常量值定义
 */
public class ConstantUtil {
	
	/*内容跟发日志*/
	public static String LOG_TYPE_FOLLOWSP="0";
	/*模板异常解析日志*/
	public static String LOG_TYPE_PA="1";
	
	/*提交*/
	public static String STEP_SUBMIT="1";
	/*提交响应*/
	public static String STEP_SUBMITRESP="2";
	/*状态报告*/
	public static String STEP_REPORT="3";
	
	/*成功*/
	public static String SUCC="0";
	/*失败*/
	public static String FAIL="1";

}
