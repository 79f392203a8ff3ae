// Stands in for the platform's in-process message bus: receivers registered by topic and name; a
// message broadcast on a topic goes to each receiver of that topic, in the caller's thread (the
// settlement engine, BaixaHelper, broadcasts "baixatitulos" with the settled title's NUFIN).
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

	public void broadcast(String topic, Message msg) {
		for (MessageReceiver receiver : receivers.getOrDefault(topic, Map.of()).values()) {
			receiver.receive(msg);
		}
	}
}
