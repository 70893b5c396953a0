/*
 * Generic JSON record with no typed getters, read through the inherited accessors.
 */
package app.model;

import org.json.JSONObject;

public class MessagePart extends JsonRecord {
	public MessagePart(JSONObject json) {
		super(json);
	}

	public MessagePart(String text) {
		super(text);
	}
}
