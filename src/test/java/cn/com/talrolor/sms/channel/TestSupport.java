package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.main.Main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * Test helpers: a redis-server on redis_port (started when none answers), the channel files under
 * connect_file_path, and waits on the records the program leaves in Redis.
 */
public class TestSupport {
	public static final int PORT = Integer.getInteger("redis_port", 6390);
	private static boolean started = false;

	static {
		try {
			// channel files of this JVM's own, read by the program from connect_file_path
			System.setProperty("connect_file_path", Files.createTempDirectory("connect").toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Jedis redis(int db) {
		Jedis jedis = new Jedis("127.0.0.1", PORT);
		jedis.select(db);
		return jedis;
	}

	/** Empties Redis, starting redis-server first where none answers. */
	public static void flush() throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
			jedis.flushAll();
			return;
		} catch (Exception e) {
			new ProcessBuilder("redis-server", "--port", "" + PORT, "--save", "", "--appendonly", "no",
					"--daemonize", "yes").inheritIO().start().waitFor();
		}
		await(() -> {
			try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
				return "OK".equals(jedis.flushAll());
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	/** Main once per JVM, on an empty Redis. */
	public static synchronized void startMain() throws Exception {
		if (!started) {
			flush();
			Main.main(new String[0]);
			started = true;
		}
	}

	/** Writes a file under connect_file_path, creating its folder. */
	public static void write(String path, String text) throws Exception {
		File file = new File(System.getProperty("connect_file_path"), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void push(int db, String list, String msg) {
		try (Jedis jedis = redis(db)) {
			jedis.lpush(list, msg);
		}
	}

	/** The oldest record on a db 0 list, waiting up to ms for one. */
	public static String pop(String list, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		try (Jedis jedis = redis(0)) {
			while (System.currentTimeMillis() < end) {
				String msg = jedis.rpop(list);
				if (msg != null) {
					return msg;
				}
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing on " + list + " within " + ms + " ms");
	}

	/** n records holding marker on a db 0 list, taken off it; other records stay. */
	public static List<String> records(String list, String marker, int n) throws Exception {
		List<String> found = new ArrayList<String>();
		await(() -> {
			found.clear();
			try (Jedis jedis = redis(0)) {
				for (String record : jedis.lrange(list, 0, -1)) {
					if (record.contains(marker)) {
						found.add(record);
					}
				}
			}
			return found.size() >= n;
		}, 15000);
		try (Jedis jedis = redis(0)) {
			for (String record : found) {
				jedis.lrem(list, 1, record);
			}
		}
		return found;
	}

	public static long llen(int db, String list) {
		try (Jedis jedis = redis(db)) {
			return jedis.llen(list);
		}
	}

	public static void await(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met within " + ms + " ms", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Wakes the running thread of that class: its sleep ends and its next pass runs now. */
	public static void wake(Class<? extends Thread> type) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread)) {
				thread.interrupt();
			}
		}
	}

	/**
	 * A carrier gateway for the common template on a free loopback port: /send records the form and
	 * answers a new smsId; /report and /reply hand out what report() and reply() queued for the
	 * account.
	 */
	public static class Gateway {
		public final BlockingQueue<Map<String, String>> sent = new LinkedBlockingQueue<Map<String, String>>();
		private final Map<String, List<String>> reports = new ConcurrentHashMap<String, List<String>>();
		private final Map<String, List<String>> replies = new ConcurrentHashMap<String, List<String>>();
		private final AtomicInteger ids = new AtomicInteger();
		private final HttpServer server;

		public Gateway() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/send", ex -> {
				Map<String, String> form = form(ex);
				sent.add(form);
				String smsId = "s" + ids.incrementAndGet();
				answer(ex, "{\"result\":\"0\",\"desc\":\"ok\",\"smsId\":\"" + smsId + "\"}");
			});
			server.createContext("/report", ex -> answer(ex, drain(reports, form(ex).get("account"))));
			server.createContext("/reply", ex -> answer(ex, drain(replies, form(ex).get("account"))));
			server.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		public void report(String account, String json) {
			queue(reports, account, json);
		}

		public void reply(String account, String json) {
			queue(replies, account, json);
		}

		/** Queued by the test thread, drained by the server's: both under the one class lock. */
		private static synchronized void queue(Map<String, List<String>> map, String account, String json) {
			pending(map, account).add(json);
		}

		private static List<String> pending(Map<String, List<String>> map, String account) {
			return map.computeIfAbsent(account, k -> new ArrayList<String>());
		}

		private static synchronized String drain(Map<String, List<String>> map, String account) {
			List<String> list = pending(map, account);
			String json = "[" + String.join(",", list) + "]";
			list.clear();
			return json;
		}

		private static Map<String, String> form(HttpExchange ex) throws IOException {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(readAll(ex), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
			}
			return form;
		}

		private static byte[] readAll(HttpExchange ex) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}

		private static void answer(HttpExchange ex, String body) throws IOException {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
