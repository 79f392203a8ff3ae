// Stands in for the platform's in-process message bus: a receiver of one topic.
package com.meldaria.util.message;

public interface MessageReceiver {
	void receive(Message msg);
}
