// Stand-in for the app's chat server: the Glacier2 session manager behind Debian's
// glacier2router. One ChatIce.ChatSession servant per signed-in user; Send(user, msg) and the
// server's own events are pushed as JSON text (the form app.model.PushMessage parses) to the
// addressee's ChatCallback.message; messages for users without a callback wait in the state file.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class Chat {
    static final Map<String, SessionI> SESSIONS = new ConcurrentHashMap<>();
    static Ice.Communicator communicator;

    static void start(int port) {
        Ice.InitializationData init = new Ice.InitializationData();
        init.properties = Ice.Util.createProperties();
        init.properties.setProperty("SessionManager.Endpoints", "tcp -h 127.0.0.1 -p " + port);
        init.properties.setProperty("Ice.Warn.Connections", "0");
        communicator = Ice.Util.initialize(init);
        Ice.ObjectAdapter adapter = communicator.createObjectAdapter("SessionManager");
        adapter.add(new ManagerI(), Ice.Util.stringToIdentity("ChatSessionManager"));
        adapter.activate();
    }

    static final class ManagerI extends Glacier2._SessionManagerDisp {
        @Override
        public Glacier2.SessionPrx create(String user, Glacier2.SessionControlPrx control, Ice.Current current)
                throws Glacier2.CannotCreateSessionException {
            synchronized (Store.LOCK) {
                Map<String, Object> u = Store.user(user);
                if (u == null || !Api.active(u)) throw new Glacier2.CannotCreateSessionException("unknown user " + user);
            }
            SessionI s = new SessionI(user);
            Ice.ObjectPrx proxy = current.adapter.addWithUUID(s);
            s.identity = proxy.ice_getIdentity();
            SESSIONS.put(user, s);
            return Glacier2.SessionPrxHelper.uncheckedCast(proxy);
        }
    }

    static final class SessionI extends ChatIce._ChatSessionDisp {
        final String user;
        volatile ChatIce.ChatCallbackPrx callback;
        Ice.Identity identity;

        SessionI(String user) { this.user = user; }

        @Override
        public void setCallback(ChatIce.ChatCallbackPrx cb, Ice.Current current) {
            callback = cb;
            SESSIONS.put(user, this);
            List<Object> waiting;
            synchronized (Store.LOCK) {
                List<Object> queue = Store.list(Store.map(Store.state, "offline"), user);
                waiting = new ArrayList<>(queue);
                queue.clear();
                Store.save();
            }
            for (Object m : waiting) push(user, castMap(m));
        }

        @Override
        public void Send(String user, String msg, Ice.Current current) {
            deliver(this.user, user, msg);
        }

        @Override
        public void destroy(Ice.Current current) {
            SESSIONS.remove(user, this);
            try {
                current.adapter.remove(current.id);
            } catch (Ice.NotRegisteredException e) {
                // already gone
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    static Set<String> onlineUsers() {
        Set<String> out = new TreeSet<>();
        for (SessionI s : SESSIONS.values()) if (s.callback != null) out.add(s.user);
        return out;
    }

    static String now() { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()); }

    /** A message from one user to another (chat Send, or the HTTP `send` op). */
    static void deliver(String from, String to, String msg) {
        synchronized (Store.LOCK) {
            Map<String, Object> sender = Store.user(from), target = Store.user(to);
            if (sender == null) throw new IllegalStateException("unknown sender");
            if ("admin".equals(to)) {
                Store.list(Store.state, "messages").add(Json.obj("op", "chat", "from", from, "username", to, "msg", msg, "time", now()));
                if ("#visit".equals(msg)) {
                    // asked after a payment: tell the user the entitlements the account holds now
                    if ("1".equals(Store.str(sender.get("isvip")))) push(from, admin("VIP", Json.obj("pay", "2", "vip", "1")));
                    else if ("1".equals(Store.str(sender.get("card")))) push(from, admin("card", Json.obj("pay", "0", "card", "1")));
                }
                Store.save();
                return;
            }
            if (target == null || !Api.active(target)) throw new IllegalStateException("unknown user " + to);
            if (Api.has(target, "denys", from)) return;
            if ("#visit".equals(msg)) {
                Api.visit(from, to);
                push(to, Json.obj("msgtype", 1L, "taname", from, "name", sender.get("name"), "sex", Store.str(sender.get("sex")),
                        "msg", msg, "sendtime", now()));
            } else {
                push(to, Json.obj("msgtype", 0L, "taname", from, "name", sender.get("name"), "sex", Store.str(sender.get("sex")),
                        "msg", msg, "sendtime", now(), "options", Json.obj(), "tag", Json.obj()));
            }
            Store.save();
        }
    }

    static Map<String, Object> admin(String what, Map<String, Object> options) {
        return Json.obj("msgtype", 0L, "taname", "admin", "name", "系统消息", "sex", "0", "msg", what, "sendtime", now(), "options", options);
    }

    /** Pushes one message to the user's callback, or keeps it until the user has one. */
    static void push(final String to, final Map<String, Object> message) {
        SessionI s = SESSIONS.get(to);
        ChatIce.ChatCallbackPrx cb = s == null ? null : s.callback;
        if (cb == null) {
            keep(to, message);
            return;
        }
        cb.begin_message(Json.write(message), new ChatIce.Callback_ChatCallback_message() {
            @Override
            public void response() {
            }

            @Override
            public void exception(Ice.LocalException e) {
                keep(to, message);
            }
        });
    }

    static void keep(String to, Map<String, Object> message) {
        synchronized (Store.LOCK) {
            List<Object> queue = Store.list(Store.map(Store.state, "offline"), to);
            queue.add(message);
            while (queue.size() > 200) queue.remove(0);
            Store.save();
        }
    }
}
