/*
 * Room record read from JSON, with its member list and current user stored as nested JSON text and
 * parsed on each call.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class Room extends JsonRecord {
	public Room(String text) {
		super(text);

	}

	public Room(JSONObject json) {
		super(json);
	}

	public Room() {
		super("");

	}

	public List<MessagePart> getUsers() {
		return JsonRecord.parseAttrList(getString("users"));

	}

	/**
	 * Reads any key by name, for fields that have no typed getter.
	 */
	public String getField(String key) {
		return getString(key);
	}

	public MessagePart getUser() {
		return new MessagePart(getString("user"));
	}

	public static Parser<Room> creator() {
		return new Parser<Room>() {

			@Override
			public Room parse(JSONObject json) {
				return new Room(json);
			}
		};
	}
}
