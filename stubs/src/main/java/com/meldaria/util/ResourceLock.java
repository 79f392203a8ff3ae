package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the platform's lock on a named resource shared by the servers of a cluster: here one
 * server, so a lock per name in this JVM, held until its handle is released.
 */
public final class ResourceLock {

	private static final Map<String, ReentrantLock> LOCKS = new HashMap<String, ReentrantLock>();

	private ResourceLock() {
	}

	/** Waits for the resource of that name and holds it. */
	public static LockHandle getDistributedLock(String name) {
		ReentrantLock lock;
		synchronized (LOCKS) {
			lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
		}
		lock.lock();
		return new LockHandle(lock);
	}

	/** A held lock. */
	public static final class LockHandle {
		private final ReentrantLock lock;

		LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		public void release() {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
}
