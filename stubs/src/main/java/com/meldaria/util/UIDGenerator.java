package com.meldaria.util;

import java.util.UUID;

/** Stands in for the platform's unique identifiers: a random UUID's text. */
public final class UIDGenerator {

	private UIDGenerator() {
	}

	public static String getNextID() {
		return UUID.randomUUID().toString();
	}
}
