/*
 * Creates a plain Thread around each task; the atomic counter belongs to the instance, so threads
 * made at once never share a number.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names pool threads prefix-1, prefix-2, ...
 */
public class ThreadNameFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger num = new AtomicInteger();

	public ThreadNameFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, prefix + "-" + num.incrementAndGet());
	}
}
