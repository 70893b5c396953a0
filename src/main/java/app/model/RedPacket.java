/*
 * Typed view over a JSON object with amount, id, names, title, user, create time and state fields;
 * parser() lets JsonRecord.parseList build a list of these.
 */
package app.model;

import org.json.JSONObject;

public class RedPacket extends JsonRecord {
    public int count;
    
    public RedPacket(JSONObject record) {
        super(record);
    }

    public RedPacket(String json) {
        super(json);
    }

    public static Parser<RedPacket> parser() {
        return new Parser<RedPacket>() {
            @Override
            public RedPacket parse(JSONObject json) {
                return new RedPacket(json);
            }
        };
    }
    
    /**
     * Stores the state as text in the map, so getState reads it back through Integer.parseInt; the
     * json text returned by toString keeps the old value.
     */
    public void setState(int state) {
        setValue("state", state);
    }
    
	public int getAmount() {
        return getInt("amount");
    }
	
	public String getCreateTime() {
        return getString("createtime");
    }
	
	public int getId() {
        return getInt("id");
    }
	
	public String getName() {
        return getString("name");
    }
	
    public int getRedPackId() {
        return getInt("redpackid");
    }
	
	/**
	 * Returns -1 when state is missing or non-numeric.
	 */
	public int getState() {
        return getInt("state");
    }
	
	public String getTName() {
        return getString("tname");
    }
	
	public String getTAName() {
        return getString("taname");
    }

    public String getTAId() {
        return getString("taid");
    }
	
	public String getTitle() {
        return getString("title");
    }
	
	public String getUsername() {
        return getString("username");
    }
	
	public String getUserId() {
        return getString("userid");
    }
}
