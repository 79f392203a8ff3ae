package br.com.meldaria.jape.dao;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the data layer's transaction locks on named resources. A plain stand-in: the
 * launcher runs one call at a time over one connection, so a lock only records the resource
 * name and never waits.
 */
public final class TXLock {

	private static final TXLock SINGLETON = new TXLock();
	private final Set<String> recursos = new HashSet<String>();

	private TXLock() {
	}

	public static TXLock getSingleton() {
		return SINGLETON;
	}

	public synchronized void lockResource(String resource) {
		recursos.add(resource);
	}
}
