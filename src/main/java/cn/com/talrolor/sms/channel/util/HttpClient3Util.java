/*
 * Builds a PostMethod with the given content charset and one form parameter per map entry, runs it
 * on the shared client and returns the body whatever the HTTP status.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Form post through commons-httpclient 3.1. Returns the response body and throws on a transport
 * error.
 */
public class HttpClient3Util {
	/**
	 * One client over a multi-threaded connection manager is shared by all calls, so connections
	 * are pooled across threads.
	 */
	private static HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	public static String post(String url, Map<String, String> params, String charset) throws Exception {
		PostMethod post = new PostMethod(url);
		post.getParams().setContentCharset(charset);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			post.addParameter(entry.getKey(), entry.getValue());
		}
		try {
			client.executeMethod(post);
			return post.getResponseBodyAsString();
		} finally {
			// Releasing in finally returns the connection to the pool even when executing or
			// reading the body throws.
			post.releaseConnection();
		}
	}
}
