package com.meldaria.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the platform's named locks shared by the servers of a cluster: here one server, so a
 * lock by name in this one process, waited for without end or up to a timeout, and held until its
 * handle is released.
 */
public final class ResourceLock {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	private ResourceLock() {
	}

	/** Waits for the resource of that name and holds it. */
	public static LockHandle getDistributedLock(String name) {
		ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
		lock.lock();
		return new LockHandle(lock);
	}

	/** The lock of that name, held until released; null when it could not be had within the timeout (ms). */
	public static LockHandle getDistributedLock(String name, long timeout) throws InterruptedException {
		ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
		return lock.tryLock(timeout, TimeUnit.MILLISECONDS) ? new LockHandle(lock) : null;
	}

	/** Releases the lock; nothing when there is no handle. */
	public static void release(LockHandle handle) {
		if (handle != null) {
			handle.release();
		}
	}

	/** A lock held. */
	public static final class LockHandle {
		private final ReentrantLock lock;

		LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		/** Releases the lock, when this thread holds it. */
		public void release() {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	/** The lock of that name when it is free now; null when another holds it (the flag, wait, is not needed here). */
	public static LockHandle getLock(String name, boolean esperar) {
		ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
		return lock.tryLock() ? new LockHandle(lock) : null;
	}
}
