// Stands in for the platform's in-process message bus: one message.
package com.meldaria.util.message;

public class Message {
	private final Object data;

	public Message(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
