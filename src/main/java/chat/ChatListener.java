/*
 * The callbacks through which a ChatSession hands its output to the one listener set on it.
 */
package chat;

/**
 * Receives what the chat session pushes. onMessage is called on an Ice thread with the JSON text
 * of one message; onError is posted to the session's Handler when the session is found lost.
 */
public interface ChatListener {
	public void onMessage(String message);

	public void onReady();

	public void onError();
}
