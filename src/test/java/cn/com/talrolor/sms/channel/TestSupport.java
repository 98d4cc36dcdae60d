package cn.com.talrolor.sms.channel;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.main.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * Test helpers: a redis-server on redis_port (started when none answers), the channel files under
 * connect_file_path, and waits on the records the program leaves in Redis.
 */
public class TestSupport {
	public static final int PORT = Integer.getInteger("redis_port", 6390);
	private static boolean started = false;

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
}
