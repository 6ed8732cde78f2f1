/*
 * Lazily creates one shared single-thread scheduled executor whose rejected tasks are silently
 * discarded instead of throwing.
 */
package com.fenreria.sdk;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

final class DiscardingScheduledExecutor extends ScheduledThreadPoolExecutor {
	static DiscardingScheduledExecutor getInstance() {
		return SingletonHolder.instance;
	}

	private DiscardingScheduledExecutor() {
		super(1, new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Initialized on the first getInstance call; JVM class initialization runs once, so one
	 * instance exists.
	 */
	private static final class SingletonHolder {
		private static final DiscardingScheduledExecutor instance = new DiscardingScheduledExecutor();
	}
}
