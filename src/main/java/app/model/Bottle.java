/*
 * Bottle message record read from JSON, with typed getters over fixed keys and a creator() Parser
 * that wraps each JSON object.
 */
package app.model;

import org.json.JSONObject;

public class Bottle extends JsonRecord {
	public Bottle(String text) {
		super(text);
	}

	public Bottle(JSONObject json) {
		super(json);
	}

	public String getBottleId() {
		return getString("bottleid");
	}

	public int getGold() {
		return getInt("gold");
	}

	public String getId() {
		return getString("id");
	}

	public String getMessage() {
		return getString("msg");
	}

	public String getName() {
		return getString("name");
	}

	public String getCreateTime() {
		return getString("createtime");
	}

	public int getSex() {
		return getInt("sex");
	}

	/**
	 * Copies the JSON "tag" value into the public tag field and returns it; until this or setTag
	 * runs, the field keeps its default 0.
	 */
	public int fetchTag() {
		tag = getInt("tag");
		return tag;
	}

	public int getMsgType() {
		return getInt("msgtype");
	}

	public String getUsername() {
		return getString("username");
	}

	public static Parser<Bottle> creator() {
		return new Parser<Bottle>() {

			@Override
			public Bottle parse(JSONObject json) {
				return new Bottle(json);
			}
		};
	}

	public int tag = 0;

	public void setTag(int tag) {
		this.tag = tag;
	}

}
