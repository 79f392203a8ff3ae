// Stands in for the platform's in-process message bus: receivers registered by topic and name.
package com.meldaria.util.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageBroadcaster {
	private static final MessageBroadcaster SINGLETON = new MessageBroadcaster();
	private final Map<String, Map<String, MessageReceiver>> receivers = new ConcurrentHashMap<>();

	public static MessageBroadcaster getSingleton() {
		return SINGLETON;
	}

	public void addReceiver(String topic, String name, MessageReceiver receiver) {
		receivers.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(name, receiver);
	}
}
