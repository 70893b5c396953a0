/*
 * Holds a record whose "quest" and "state" fields are themselves JSON text; load() turns them into
 * two MessagePart objects, and every getter reads from one of those rather than from the top-level
 * map. Both constructors call load() after super, so quest and state are set before any getter
 * runs.
 */
package app.model;

import org.json.JSONObject;

public class Quest extends JsonRecord {
    
    public MessagePart quest;
    public MessagePart state;

    public Quest(JSONObject record) {
        super(record);
        load();
    }
    
    public Quest(String record) {
        super(record);
        load();
    }

    public static Parser<Quest> parser() {
        return new Parser<Quest>() {
            @Override
            public Quest parse(JSONObject json) {
                return new Quest(json);
            }
        };
    }
    
    public int getAmount() {
        return quest.getInt("amount");
    }
    
    public int getCount() {
        return quest.getInt("count");
    }
    
    public String getDescription() {
        return quest.getString("description");
    }
    
    public int getFactor() {
        return quest.getInt("factor");
    }
    
    public String getFun() {
        return quest.getString("fun");
    }
    
    public int getId() {
        return quest.getInt("id");
    }
    
    public int getMax() {
        return quest.getInt("max");
    }
    
    public int getStateAmount() {
        return state.getInt("amount");
    }
    
    public int getStateCount() {
        return state.getInt("count");
    }
    
    public int getStateDays() {
        return state.getInt("days");
    }
    
    public int getStateLastDay() {
        return state.getInt("lastday");
    }
    
    public String getTitle() {
        return quest.getString("title");
    }
    
    /**
     * Re-reads both fields from the map, so call it again after setValue replaces "quest" or
     * "state"; a missing field is passed on as an empty string.
     */
    public void load() {
        quest = new MessagePart(getString("quest"));
        state = new MessagePart(getString("state"));
    }
    
}
