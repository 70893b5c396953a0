/*
 * Callbacks through which a login flow reports each of its stages.
 */
package chat;

/**
 * Progress of the connection to the chat server.
 */
public interface LoginListener {
	public void onLoginInProgress();

	public void onLoginError();

	public void onLogin();

	public void onConnectConfirm();
}
