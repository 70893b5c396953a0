/*
 * Owns one Ice communicator and the Glacier2 session built on it. Pushed messages reach CallbackI
 * on an Ice thread and go to the current listener, or wait in pending until setListener replays
 * them; both sides use the same lock. keepAlive refreshes the router session at intervals given by
 * getRefreshPeriod, and a failed refresh becomes an onError post on the handler. destroy tears
 * everything down.
 */
package chat;

import android.os.Handler;

import ChatIce.Callback_ChatSession_Send;
import ChatIce.ChatCallbackPrx;
import ChatIce.ChatCallbackPrxHelper;
import ChatIce.ChatSessionPrx;
import ChatIce.ChatSessionPrxHelper;
import ChatIce._ChatCallbackDisp;

import Glacier2.Callback_Router_refreshSession;
import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;
import Glacier2.RouterPrx;
import Glacier2.RouterPrxHelper;

import app.config.ApiConfig;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat session through the Glacier2 router at ApiConfig.HOST. The constructor connects, creates
 * the session for the account and registers the callback the server pushes messages to; it blocks,
 * so it is built on a worker thread.
 */
public class ChatSession {
	public Handler handler;
	public String account;
	public Ice.Communicator communicator;
	public RouterPrx router;
	public ChatSessionPrx session;
	public ChatListener listener;
	/**
	 * Messages pushed before a listener is set; handed to the first listener.
	 */
	public List<String> pending = new ArrayList<String>();
	public long refreshPeriod;

	public ChatSession(Handler handler, String account) throws CannotCreateSessionException, PermissionDeniedException {
		this.handler = handler;
		this.account = account;
		Ice.InitializationData data = new Ice.InitializationData();
		data.properties = Ice.Util.createProperties();
		data.properties.setProperty("Ice.Default.Router", "Glacier2/router:tcp -h " + ApiConfig.HOST + " -p "
				+ System.getProperty("app.router.port", "14063"));
		communicator = Ice.Util.initialize(data);
		// created becomes true only after the callback is registered. Any exception before that,
		// including CannotCreateSessionException from createSession, destroys the communicator in
		// the finally block and still reaches the caller.
		boolean created = false;
		try {
			router = RouterPrxHelper.checkedCast(communicator.getDefaultRouter());
			session = ChatSessionPrxHelper.uncheckedCast(router.createSession(account, ""));
			// Seconds; the session is refreshed at half of it (ACM timeout when the router sets no
			// session timeout).
			long timeout = router.getSessionTimeout();
			int acm = router.getACMTimeout();
			// A positive ACM timeout is applied to the cached router connection with heartbeats
			// always sent, so the connection is not closed as idle between refreshes.
			if (acm > 0) {
				router.ice_getCachedConnection().setACM(new Ice.IntOptional(acm), null,
						new Ice.Optional<Ice.ACMHeartbeat>(Ice.ACMHeartbeat.HeartbeatAlways));
			}
			if (timeout <= 0) {
				// Example: a session timeout of 0 and an ACM timeout of 30 give a timeout of 30
				// and a refresh period of 15000 ms. With neither set, the fallback is 60 s, which
				// gives 30000 ms.
				timeout = acm > 0 ? acm : 60;
			}
			refreshPeriod = timeout * 1000 / 2;

			// The adapter receives calls through the router. The identity's category must be the
			// router's client category for Glacier2 to forward the server's callbacks to this
			// client; the random UUID keeps each identity distinct.
			Ice.ObjectAdapter adapter = communicator.createObjectAdapterWithRouter("", router);
			Ice.Identity id = new Ice.Identity(java.util.UUID.randomUUID().toString(), router.getCategoryForClient());
			ChatCallbackPrx callback = ChatCallbackPrxHelper.uncheckedCast(adapter.add(new CallbackI(), id));
			adapter.activate();
			session.setCallback(callback);
			created = true;
		} finally {
			if (!created) {
				communicator.destroy();
			}
		}
	}

	public class CallbackI extends _ChatCallbackDisp {
		@Override
		public void message(String msg, Ice.Current current) {
			ChatListener l;
			// The lock pairs with setListener: an incoming message either sees the listener or is
			// queued before setListener copies pending, so none falls between the two. onMessage
			// itself runs outside the lock, on the Ice thread.
			synchronized (ChatSession.this) {
				l = listener;
				if (l == null) {
					pending.add(msg);
					return;
				}
			}
			l.onMessage(msg);
		}
	}

	public void send(String user, String msg, Callback_ChatSession_Send cb) {
		// Asynchronous; the outcome goes only to cb, never to the listener.
		session.begin_Send(user, msg, cb);
	}

	/**
	 * Refreshes the session at the router; if that fails the listener's onError is posted to the
	 * handler.
	 */
	public void keepAlive() {
		// begin_refreshSession can also throw a local exception at once; that is handled the same
		// way as a failed reply.
		try {
			router.begin_refreshSession(new Callback_Router_refreshSession() {
				@Override
				public void response() {
				}

				@Override
				public void exception(Ice.LocalException e) {
					notifyError(e);
				}

				@Override
				public void exception(Ice.UserException e) {
					notifyError(e);
				}
			});
		} catch (Ice.LocalException e) {
			notifyError(e);
		}
	}

	private void notifyError(Exception e) {
		Logger.info("ice", "keepAlive failed: " + e.toString());
		// The listener is read once, so the error goes to whichever listener was set at that
		// moment. With no listener, the failure is only logged.
		final ChatListener l = listener;
		if (l != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onError();
				}
			});
		}
	}

	/**
	 * Closing the communicator closes the router connection, which ends the session there.
	 */
	public void destroy() {
		// Errors while closing are logged and not thrown, so callers need no try block of their
		// own.
		try {
			communicator.destroy();
		} catch (Ice.LocalException e) {
			Logger.info("ice", "destroy: " + e.toString());
		}
	}

	public String getUser() {
		return account;
	}

	/**
	 * The flag's meaning is shown by no caller (MsService passes false); it is not used.
	 */
	public void setListener(ChatListener l, boolean flag) {
		List<String> held;
		// Queued messages are copied and cleared under the lock, then replayed outside it. Setting
		// a null listener drops whatever was queued.
		synchronized (this) {
			listener = l;
			held = new ArrayList<String>(pending);
			pending.clear();
		}
		if (l != null) {
			for (String msg : held) {
				l.onMessage(msg);
			}
		}
	}

	/**
	 * Milliseconds between keep-alives.
	 */
	public long getRefreshPeriod() {
		return refreshPeriod;
	}
}
