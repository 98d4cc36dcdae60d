/*
 * Stand-in for a carrier's HTTP SMS gateway, for trying the "common" channel template by hand.
 * It is not the carriers' gateway: one JVM, memory only. Run: java stubs/CarrierGateway.java 8090
 *
 * POST /send   form account, password, mdn (comma list), content, extend:
 *              {"result":"0","desc":"SUCCESS","smsId":<a new id>} and one pending DELIVRD report a mdn;
 *              with no mdn {"result":"1","desc":"NOMDN"}.
 * POST /report the pending reports [{"smsId","mdn","stat","reportTime"}], then none.
 * POST /reply  the pending uplink replies [{"mdn","content","callMdn","replyTime"}], then none.
 * POST /mo     form mdn, content, callMdn: queues an uplink reply.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CarrierGateway {
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	private static final List<String> reports = new ArrayList<String>();
	private static final List<String> replies = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/send", ex -> {
			Map<String, String> form = form(ex);
			String mdn = form.getOrDefault("mdn", "");
			if (mdn.trim().isEmpty()) {
				answer(ex, "{\"result\":\"1\",\"desc\":\"NOMDN\"}");
				return;
			}
			String smsId = "gw" + ids.incrementAndGet();
			synchronized (reports) {
				for (String one : mdn.split(",")) {
					reports.add("{\"smsId\":\"" + smsId + "\",\"mdn\":\"" + one + "\",\"stat\":\"DELIVRD\",\"reportTime\":\""
							+ now() + "\"}");
				}
			}
			System.out.println("send " + form);
			answer(ex, "{\"result\":\"0\",\"desc\":\"SUCCESS\",\"smsId\":\"" + smsId + "\"}");
		});
		server.createContext("/report", ex -> answer(ex, drain(reports)));
		server.createContext("/reply", ex -> answer(ex, drain(replies)));
		server.createContext("/mo", ex -> {
			Map<String, String> form = form(ex);
			synchronized (replies) {
				replies.add("{\"mdn\":\"" + form.get("mdn") + "\",\"content\":\"" + form.get("content") + "\",\"callMdn\":\""
						+ form.getOrDefault("callMdn", "") + "\",\"replyTime\":\"" + now() + "\"}");
			}
			answer(ex, "{\"result\":\"0\"}");
		});
		server.start();
		System.out.println("carrier gateway stand-in on port " + args[0]);
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
	}

	private static String drain(List<String> pending) {
		synchronized (pending) {
			String json = "[" + String.join(",", pending) + "]";
			pending.clear();
			return json;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
