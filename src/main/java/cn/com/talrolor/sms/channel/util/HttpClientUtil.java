/*
 * Each public post builds an HttpEntity (form, JSON, Base64 JSON or XML) and funnels into the
 * private post, which runs it on one shared pooled client. The body is decoded in the same charset
 * used for the request, and the HTTP status is not checked, so an error response's body is
 * returned like any other.
 */
package cn.com.talrolor.sms.channel.util;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP posts on Apache HttpClient 4.5. Each returns the response body and throws on a transport
 * error.
 */
public class HttpClientUtil {
	/**
	 * Milliseconds, default 10000, used alike for connecting, reading and leasing a pooled
	 * connection.
	 */
	private static int timeout = SystemMessage.getInteger("http_timeout", 10000);
	/**
	 * One client for all calls, pooling at most 500 connections in total and 100 per route.
	 */
	private static CloseableHttpClient client = HttpClients.custom().setMaxConnTotal(500).setMaxConnPerRoute(100)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
					.setConnectionRequestTimeout(timeout).build())
			.build();

	/**
	 * Names and values are form-encoded in the given charset.
	 */
	public static String post(String url, Map<String, String> params, String charset) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return post(url, new UrlEncodedFormEntity(pairs, charset), charset);
	}

	public static String post(String url, JSONObject json, String charset, boolean isBase64) throws Exception {
		return post(url, json, charset, isBase64, "application/json");
	}

	public static String post(String url, JSONObject json, String charset, boolean isBase64, String contentType)
			throws Exception {
		String body = json.toJSONString();
		// With isBase64 the JSON text is encoded in the given charset and the Base64 string is
		// sent under the same content type: {} becomes e30=.
		if (isBase64) {
			body = Base64.getEncoder().encodeToString(body.getBytes(charset));
		}
		StringEntity entity = new StringEntity(body, charset);
		// For charset UTF-8 this gives application/json;charset=UTF-8.
		entity.setContentType(contentType + ";charset=" + charset);
		return post(url, entity, charset);
	}

	public static String postXml(String url, String xml, String charset) throws Exception {
		StringEntity entity = new StringEntity(xml, charset);
		entity.setContentType("text/xml;charset=" + charset);
		return post(url, entity, charset);
	}

	private static String post(String url, HttpEntity entity, String charset) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		// The body is read fully before try-with-resources closes the response.
		try (CloseableHttpResponse response = client.execute(post)) {
			return EntityUtils.toString(response.getEntity(), Charset.forName(charset));
		}
	}
}
