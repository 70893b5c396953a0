/*
 * Wraps the per-account DAOs behind one object. setAccount opens a DAO for each table, bound to an
 * account name, and the other methods read or write through those DAOs, often broadcasting an
 * intent afterwards so screens refresh. Conversations and my question bottles share the m_ta table
 * and are told apart by type, so the list and delete methods filter on TYPE_ASK_BOTTLE.
 * setAccount, directly or through init, must run before the other methods, since they use the
 * context and DAOs it sets.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.dao.BottleDao;
import app.dao.ChatDao;
import app.dao.ChatroomDao;
import app.dao.ChatroomMsgDao;
import app.dao.MeetDao;
import app.dao.TaDao;
import app.dao.VisitDao;
import app.image.Preferences;
import app.model.ChatMessage;
import app.model.Visit;
import app.model.Conversation;
import app.model.MessagePart;
import app.model.PushMessage;
import app.model.Room;
import app.util.NumberParser;

/**
 * The local store of the signed-in account: chat history (m_chat), conversations (m_ta), bottles
 * on the beach (m_bottle), visits (m_visit), meets (m_meet) and chat-room messages. My question
 * bottles are kept as m_ta rows of type 1 named "B<id>", with the question as message and the
 * reward coins as summary.
 */
public class LocalStore {

    /**
     * The m_ta type that marks a row as my question bottle rather than a chat conversation.
     */
    public static final int TYPE_ASK_BOTTLE = 1;

    /**
     * Room messages received in this process.
     */
    public static class RoomMessageCache {
        public List<ChatMessage> messages = new LinkedList<ChatMessage>();

        /**
         * Synchronized on the cache, so messages arriving from several threads are appended one at
         * a time.
         */
        public synchronized void addMessage(ChatMessage message) {
            messages.add(message);
        }
    }

    /**
     * Static, so every LocalStore in the process shares it; logout swaps in an empty one rather
     * than clearing the list.
     */
    public static RoomMessageCache roomMessageCache = new RoomMessageCache();

    public Context context;
    public String account;
    public ChatDao chatDao;
    public TaDao taDao;
    public BottleDao bottleDao;
    public VisitDao visitDao;
    public MeetDao meetDao;
    public ChatroomDao chatroomDao;
    public ChatroomMsgDao chatroomMsgDao;
    /**
     * The raw JSON of the owned-goods reply, held only in memory and reset to null on logout.
     */
    public String userGoods;

    /**
     * Opens the tables of the account stored in the settings.
     */
    public void init(Context context, MessagePart config) {
        setAccount(context, config.getString("username"));
    }

    public void setAccount(Context context, String account) {
        // The application context is kept so that the store does not hold an activity alive.
        this.context = context.getApplicationContext();
        this.account = account;
        // Each DAO is bound to the account, so switching accounts means building all seven again.
        chatDao = new ChatDao(this.context, account);
        taDao = new TaDao(this.context, account);
        bottleDao = new BottleDao(this.context, account);
        visitDao = new VisitDao(this.context, account);
        meetDao = new MeetDao(this.context, account);
        chatroomDao = new ChatroomDao(this.context, account);
        chatroomMsgDao = new ChatroomMsgDao(this.context, account);
    }

    /**
     * Tells the screens that the account state (card, VIP) changed.
     */
    public void refreshAccount() {
        context.sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
    }

    /**
     * Ends the local session: the tables are opened again for no account.
     */
    public void logout() {
        // Rebinds every DAO to the empty account name; context must already be set by an earlier
        // setAccount.
        setAccount(context, "");
        roomMessageCache = new RoomMessageCache();
        userGoods = null;
    }

    // ---- chat messages and conversations

    /**
     * Stores the message; its row id becomes the message's local id. A message that already has
     * one (a resent message) replaces that row.
     */
    public void saveMessage(ChatMessage message) {
        // A positive local id means the row already exists; 0 or less means the message is new.
        if (message.getLocalId() > 0) {
            chatDao.updateRecord(message);
        } else {
            // The Long row id from insertRecord is narrowed to int to become the local id.
            message.setLocalId(chatDao.insertRecord(message).intValue());
        }
    }

    /**
     * Brings the peer's conversation row up to date with the message (text, time); an incoming
     * message (1) is stored first and counts as unread. Broadcasts ta_changed.
     */
    public void handleMessage(Context context, ChatMessage message, int incoming) {
        // Only incoming messages are stored here; an outgoing one (incoming 0) updates just the
        // conversation row.
        if (incoming == 1) {
            saveMessage(message);
        }
        Conversation old = taDao.findTa(message.getSender());
        // incoming doubles as the unread increment: an old row with 2 unread becomes 3 for an
        // incoming message and stays 2 for an outgoing one, while a new peer starts at 1 or 0.
        Conversation conversation = new Conversation(message, 0, (old == null ? 0 : old.getUnread()) + incoming);
        if (old == null) {
            taDao.insertTa(conversation);
        } else {
            taDao.updateTa(conversation);
        }
        // the conversation list and the unread badges refresh on this
        context.sendBroadcast(new Intent("com.meta.chat.action.ta_changed"));
    }

    /**
     * The local id doubles as the state: it is positive once saveMessage has stored the message.
     */
    public int getMessageState(ChatMessage message) {
        return message.getLocalId();
    }

    /**
     * One conversation's messages older than before, newest first, at most limit (the chat screen).
     */
    public List<ChatMessage> listBeforeByUsername(long before, int limit, String username) {
        return chatDao.listBeforeByUsername(before, limit, username);
    }

    /**
     * Records a visit from sender; unread unless read.
     */
    public void updateMessageState(String sender, String name, boolean read) {
        Visit visit = visitDao.findVisit(sender);
        boolean isNew = visit == null;
        if (isNew) {
            visit = new Visit("");
            visit.setUserId(sender);
        }
        visit.setUserName(name);
        visit.setLastTime(System.currentTimeMillis());
        // An existing visit with 3 unread goes to 4 when not read and back to 0 when read.
        visit.setUnreadCount(read ? 0 : visit.getUnreadCount() + 1);
        if (isNew) {
            visitDao.insertVisit(visit);
        } else {
            visitDao.updateVisit(visit);
        }
        // Broadcast on every call, for new and updated visits alike, so the visit list refreshes.
        context.sendBroadcast(new Intent("com.meta.chat.action.visit_changed"));
    }

    /**
     * A stored chat message (local id set) is rewritten; a pushed bottle, not stored yet, is put
     * on the beach.
     */
    public void updateMessage(ChatMessage message) {
        // A local id over 0 marks a stored chat row; anything else is taken as a bottle and
        // inserted through the bottle DAO.
        if (message.getLocalId() > 0) {
            chatDao.updateRecord(message);
        } else {
            bottleDao.insertRecord(message);
        }
    }

    public boolean hasContact(String username, int type) {
        Conversation contact = taDao.findTa(username);
        // False both for an unknown user and for a row of another type, such as an ask bottle.
        return contact != null && contact.getType() == type;
    }

    /**
     * Opens the tables of the signed-in account when another one is open.
     */
    public void initConversations() {
        // Needs the context from an earlier setAccount. account may still be null here, and equals
        // then returns false so the tables are opened; when uid and account match, the DAOs are
        // kept.
        String uid = new Preferences(context).getUid();
        if (!uid.equals(account)) {
            setAccount(context, uid);
        }
    }

    public List<Conversation> getConversations() {
        List<Conversation> conversations = new ArrayList<Conversation>();
        // Ask-bottle rows live in the same table, so they are dropped here.
        for (Conversation c : taDao.listContacts()) {
            if (c.getType() != TYPE_ASK_BOTTLE) {
                conversations.add(c);
            }
        }
        return conversations;
    }

    public void markRead(String username) {
        setUnread(username, 0);
    }

    public void markRead(ChatMessage bottle) {
        markRead(bottle.getSender());
    }

    public void deleteConversation(String username) {
        // Removes both the conversation row and that user's chat history.
        taDao.deleteByUsername(username);
        chatDao.deleteByUsername(username);
    }

    public void deleteAllConversations() {
        // Iterates the filtered list, so ask bottles survive deleting all conversations.
        for (Conversation c : getConversations()) {
            deleteConversation(c.getName());
        }
    }

    public int getUnreadCount() {
        int count = 0;
        // Sums every m_ta row, ask bottles included, unlike getConversations.
        for (Conversation c : taDao.listContacts()) {
            count += c.getUnread();
        }
        return count;
    }

    // ---- bottles

    public List<ChatMessage> getBottles(long before, int limit) {
        return bottleDao.listBefore(before, limit);
    }

    public void removeBottle(String sender) {
        bottleDao.deleteByUsername(sender);
    }

    /**
     * A picked bottle that was replied to starts the chat with its sender.
     */
    public void pickBottle(Activity activity, ChatMessage bottle, int incoming) {
        // Takes the same path as a chat message: incoming 1 stores the bottle and counts it
        // unread, and 0 only updates the conversation.
        handleMessage(activity, bottle, incoming);
    }

    /**
     * Keeps my question bottle (sender "B<id>", the question as content) for the ask list.
     */
    public void sendLocalBottle(Activity activity, ChatMessage bottle, int gold, int unread) {
        Conversation ask = new Conversation(bottle, 0, unread);
        ask.setMessage(bottle.getContent());
        // The coins are kept as text in the summary, so 30 is stored as "30" and getAskBottles
        // parses it back.
        ask.setSummary("" + gold);
        ask.setType(TYPE_ASK_BOTTLE);
        taDao.insertTa(ask);
    }

    public List<Conversation> getAskBottles() {
        List<Conversation> bottles = new ArrayList<Conversation>();
        for (Conversation c : taDao.listContacts()) {
            if (c.getType() == TYPE_ASK_BOTTLE) {
                // The row name "B<id>" is reused as the bottle id, and the coins are parsed from
                // the summary with 0 as the fallback passed, so "30" gives 30.
                c.setId(c.getName());
                c.setGold(NumberParser.parseInt(c.getSummary(), 0));
                bottles.add(c);
            }
        }
        return bottles;
    }

    public void setUnread(String id, int unread) {
        Conversation c = taDao.findTa(id);
        // Writes and broadcasts only when the count changes, so marking an already-read
        // conversation does nothing; an unknown id is ignored.
        if (c != null && c.getUnread() != unread) {
            c.setUnread(unread);
            taDao.updateTa(c);
            // the unread badges refresh on this
            context.sendBroadcast(new Intent("com.meta.chat.action.ta_changed"));
        }
    }

    public void deleteAskBottle(String id) {
        taDao.deleteByUsername(id);
    }

    public void deleteAllAskBottles() {
        for (Conversation c : getAskBottles()) {
            // Deletes by id, which getAskBottles set to the row name, the same key
            // deleteByUsername matches.
            deleteAskBottle(c.getId());
        }
    }

    // ---- meets

    public List<Room> queryMeets(long anchor, int count, String filter, int type) {
        return meetDao.queryMeets(anchor, count, type);
    }

    public void clearMeets(int type) {
        meetDao.deleteByFlag(type);
    }

    public void saveMeet(Room meet) {
        meetDao.insertMeet(meet);
    }

    /**
     * Updates the stored meet, or stores it when it is new.
     */
    public void addMeet(Room meet) {
        // The result of updateMeet is taken as the number of rows changed; 0 means the meet was
        // not stored yet, so it is inserted.
        if (meetDao.updateMeet(meet) == 0) {
            meetDao.insertMeet(meet);
        }
    }

    // ---- chat room

    public List<PushMessage> getRoomMessages(int limit) {
        // Reads through the raw-message DAO that addRoomMessage writes to; saveRoomMessage uses
        // the separate chat-room DAO.
        return chatroomMsgDao.listLatest(limit);
    }

    public void clearRoomMessages() {
        chatroomMsgDao.deleteAll();
    }

    public void addRoomMessage(String raw) {
        chatroomMsgDao.insertRecord(raw);
    }

    public void saveRoomMessage(ChatMessage message) {
        chatroomDao.insertRecord(message);
    }

    // ---- goods

    /**
     * Keeps the owned-goods list (getUserGoods reply).
     */
    public void saveUserGoods(String json) {
        // Overwrites any earlier list; nothing is written to disk.
        this.userGoods = json;
    }
}
