/*
 * One row of a conversation list, holding the other party, display data, unread count, pin state
 * and a timestamp, and able to be seeded from the latest ChatMessage. Question bottle rows also
 * carry a bottle id and gold. All fields are public and are also reachable through getters and
 * setters, some of them under second names.
 */
package app.model;

/**
 * Simple data struct representing conversation.
 *
 */
public class Conversation implements Comparable<Conversation> {

        public String userId;

        /**
         * display name.
         */
        public String name;

        /**
         * avatar key
         */
        public String avatar;

        /**
         * unread message count
         */
        public int unread = 0;

        /**
         * Milliseconds taken from the message's create time; getTime returns the same value.
         */
        public long timestamp;
        /**
         * Pinned and type are plain ints whose values are set by callers; pinned starts at 0.
         */
        public int pinned = 0, type;
        public String preview;
        public String message;

        public String summary;

        /**
         * Question bottle rows only: the bottle id and its gold.
         */
        public String id;
        public int gold;

        public Conversation() {
        }

        /**
         * The message's sender becomes the name and its attachment becomes the user id; preview,
         * message, summary and type stay unset.
         */
        public Conversation(ChatMessage lastMsg, int pinned, int unread) {
                setTimestamp(lastMsg.getCreateTime());
                setName(lastMsg.getSender());
                setAvatar(lastMsg.getContent()); // content 为头像key
                setUnread(unread);
                setUserId(lastMsg.getAttachment());
                setPinned(pinned);
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }

        public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
        }

        public void setPinned(int m) {
                this.pinned = m;
        }

        public void setPreview(String preview) {
                this.preview = preview;
        }

        public void setType(int m) {
                this.type = m;
        }

        public String getPreview() {
                return preview;
        }

        public int getPinned() {
                return pinned;
        }

        public int getType() {
                return type;
        }

        public String getUserId() {
                return userId;
        }

        public void setUserId(String userId) {
                this.userId = userId;
        }

        public void setName(String name) {
                this.name = name;
        }

        public void setUnread(int unread) {
                this.unread = unread;
        }

        public void setMessage(String message) {
                this.message = message;
        }

        public String getMessage() {
                return message;
        }

        public String getAvatar() {
                return avatar;
        }

        /**
         * Every pair compares as equal, so a stable sort keeps the current order.
         */
        @Override
        public int compareTo(Conversation o) {
                return 0;
        }

        public long getTimestamp() {
                return timestamp;
        }

        public long getTime() {
                return getTimestamp();
        }

        /**
         * Returns the user id, not the name field; getUsername returns the name.
         */
        public String getDisplayName() {
                return getUserId();
        }

        public String getUsername() {
                return getName();
        }

        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        public int getGold() {
                return gold;
        }

        public void setGold(int gold) {
                this.gold = gold;
        }

        public int getUnread() {
                return unread;
        }

        public String getName() {
                return name;
        }

        public void setAvatar(String avatar) {
                this.avatar = avatar;
        }

        // 0 resets the counter, any other value is added to it
        public void addUnread(int unread) {
                // Example: with 3 unread, addUnread(2) gives 5 and addUnread(0) gives 0; a
                // negative value lowers the count.
                if (unread == 0) {
                        this.unread = 0;
                } else {
                        this.unread += unread;
                }
        }
}
