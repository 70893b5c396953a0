package chat;

import app.model.Notification2;

/**
 * Receives every pushed message that MsService passes on, on the main thread.
 */
public interface MessageListener {
	public void onMessage(Notification2 message);
}
