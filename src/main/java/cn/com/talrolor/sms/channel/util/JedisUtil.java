/*
 * Wraps one JedisPool built from settings in a static block; each helper borrows a connection,
 * runs one command and returns it through try-with-resources. The overloads with an int db select
 * that database first. setObject and getObject pair up: values go in as Java-serialized bytes
 * under UTF-8 key bytes and come back out the same way.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 连接池 (redis_host, redis_port, redis_password, redis_max_total). The forms without a db
 * index use db 0; objects are stored with Java serialization.
 */
public class JedisUtil {
	private static JedisPool pool;

	static {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(SystemMessage.getInteger("redis_max_total", 300));
		// Max idle equals max total, so idle connections are not closed just for exceeding an idle
		// limit.
		config.setMaxIdle(config.getMaxTotal());
		String password = SystemMessage.getString("redis_password");
		// A blank password is passed as null; the timeout is in milliseconds, default 5000.
		pool = new JedisPool(config, SystemMessage.getString("redis_host", "127.0.0.1"),
				SystemMessage.getInteger("redis_port", 6379), SystemMessage.getInteger("redis_timeout", 5000),
				StringUtils.isBlank(password) ? null : password);
	}

	public static Jedis getJedis() {
		return getJedis(0);
	}

	/**
	 * Only a non-zero db issues SELECT; callers must close the returned Jedis to give it back to
	 * the pool.
	 */
	public static Jedis getJedis(int db) {
		Jedis jedis = pool.getResource();
		if (db != 0) {
			jedis.select(db);
		}
		return jedis;
	}

	public static void closeJedis(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	/**
	 * The db index is ignored; closing is the same for every db.
	 */
	public static void closeJedis(int db, Jedis jedis) {
		closeJedis(jedis);
	}

	public static Long llen(String key) {
		return llen(0, key);
	}

	public static Long llen(int db, String key) {
		// try-with-resources returns the connection to the pool even when the command throws.
		try (Jedis jedis = getJedis(db)) {
			return jedis.llen(key);
		}
	}

	public static String rpop(String key) {
		return rpop(0, key);
	}

	public static String rpop(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.rpop(key);
		}
	}

	public static long lpush(String key, String... values) {
		return lpush(0, key, values);
	}

	public static long lpush(int db, String key, String... values) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.lpush(key, values);
		}
	}

	public static String get(String key) {
		return get(0, key);
	}

	public static String get(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.get(key);
		}
	}

	public static boolean set(String key, String value) {
		return set(0, key, value);
	}

	public static boolean set(int db, String key, String value) {
		try (Jedis jedis = getJedis(db)) {
			// True only when Redis replied OK.
			return "OK".equals(jedis.set(key, value));
		}
	}

	/**
	 * Takes value before seconds, the reverse of Jedis's setex, and always uses db 0.
	 */
	public static void setex(String key, String value, int seconds) {
		try (Jedis jedis = getJedis(0)) {
			jedis.setex(key, seconds, value);
		}
	}

	public static Long expire(String key, int seconds) {
		return expire(0, key, seconds);
	}

	public static Long expire(int db, String key, int seconds) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.expire(key, seconds);
		}
	}

	/**
	 * Deletes any number of keys in db 0 and returns how many existed.
	 */
	public static Long del(String... keys) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.del(keys);
		}
	}

	public static Long del(int db, String key) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.del(key);
		}
	}

	public static Long incr(String key) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.incr(key);
		}
	}

	public static Long incrBy(String key, long value) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.incrBy(key, value);
		}
	}

	public static String hget(String key, String field) {
		try (Jedis jedis = getJedis(0)) {
			return jedis.hget(key, field);
		}
	}

	public static Long hset(int db, String key, String field, String value) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.hset(key, field, value);
		}
	}

	public static Long hdel(int db, String key, String field) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.hdel(key, field);
		}
	}

	public static void setObject(int db, String key, Object value) {
		setObject(db, key, value, 0);
	}

	/**
	 * seconds 0 or less keeps the key without expiry.
	 */
	public static void setObject(int db, String key, Object value, int seconds) {
		// value must be Serializable; otherwise writeObject throws an IOException, rethrown as a
		// RuntimeException.
		try (Jedis jedis = getJedis(db); ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(value);
			oos.flush();
			// getObject reads with the same UTF-8 key bytes, so a key written here is found there.
			byte[] bkey = key.getBytes(StandardCharsets.UTF_8);
			// SETEX stores the value and its expiry in one command.
			if (seconds > 0) {
				jedis.setex(bkey, seconds, bos.toByteArray());
			} else {
				jedis.set(bkey, bos.toByteArray());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getObject(int db, String key) {
		byte[] data;
		try (Jedis jedis = getJedis(db)) {
			data = jedis.get(key.getBytes(StandardCharsets.UTF_8));
		}
		// A missing key returns null without deserializing.
		if (data == null) {
			return null;
		}
		// Bytes that fail to deserialize, for example because their class is not on the classpath,
		// throw a RuntimeException.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
