/*
 * The single callback handed to MsService.sendChatMessage; ChatActivity implements it.
 */
package chat;

import app.model.ChatMessage;

/**
 * Result of sending one chat message: the stored message (direction 1 sent, 2 failed).
 */
public interface MessageCallback {
	public void onResult(ChatMessage message, boolean success);
}
