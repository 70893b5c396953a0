/*
 * Registered with MsService.addMessageListener and removed again with removeMessageListener.
 */
package chat;

import app.model.PushMessage;

/**
 * Receives every pushed message that MsService passes on, on the main thread.
 */
public interface MessageListener {
	public void onMessage(PushMessage message);
}
