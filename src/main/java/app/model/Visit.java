/*
 * Wraps a visit record and the user it refers to. The user id and name are copied from the nested
 * "user" JSON when the record is built. The unread count, last time and state are local to the
 * app, and they start at 0, the construction time and 0. creator() gives the Parser that builds
 * one visit for each JSON object.
 */
package app.model;

import org.json.JSONObject;

public class Visit extends JsonRecord {

    public Visit(String text) {
        super(text);
        // Runs after super has loaded the JSON, because initialize reads "user" from it.
        initialize();
    }

    public Visit(JSONObject json) {
        super(json);
        initialize();
    }

    /**
     * Runs from both constructors. Copies username and name out of the nested "user" record, then
     * resets the local fields. unreadCount, lastTime and state are therefore never taken from the
     * JSON, and lastTime is the construction time.
     */
    public void initialize() {
        setUserId(getUser().getUsername());
        setUserName(getUser().getName());
        setUnreadCount(0);
        setLastTime(System.currentTimeMillis());
        setState(0);
    }

    /**
     * These fields keep their values after construction, so changes to "user" made later are not
     * seen through getUserId or getUserName.
     */
    public String userId;
    public String userName;
    public int unreadCount;
    public long lastTime;
    public int state;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Builds a new UserProfile on each call, so initialize() parses "user" twice.
     */
    public UserProfile getUser() {
        return new UserProfile(getString("user"));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Each JSON object parsed this way goes through initialize, like a visit built from text.
     */
    public static Parser<Visit> creator() {
        return new Parser<Visit>() {
            @Override
            public Visit parse(JSONObject json) {
                return new Visit(json);
            }

        };
    }
}
