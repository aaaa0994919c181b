/*
 * Holds a minimum interval (150 ms by default) and the time markTime was last called; log accepts
 * a message and discards it.
 */
package com.Dorvadex.Xposed.XNotifications.dialogs;

public class RateLimiter {
	private long minIntervalMs;
	private long lastTimestamp = 0;
	
	public RateLimiter() {
		this(150);
	}

	public RateLimiter(long minIntervalMs) {
		this.minIntervalMs = minIntervalMs;
	}
	
	public void log(String msg) {
		// intentionally does nothing
	}
	
	public void markTime() {
		lastTimestamp = System.currentTimeMillis();
	}
}
