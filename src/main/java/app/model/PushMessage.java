/*
 * Wraps a pushed message record. Its name, text and type come straight from the JSON. The options
 * and the tag are nested records that are parsed into MessagePart: options on each call, the tag
 * once into tagCache. getDisplayText turns the sender and msgtype into the line shown to the user.
 * state is local and not part of the JSON.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class PushMessage extends JsonRecord {
	/**
	 * Content prefixes; ChatMessage.detectMediaType checks PICTURE_TAG and VOICE_TAG.
	 */
	public static final String HELLO_TAG = "#hello";
	public static final String VISIT_TAG = "#visit";
	public static final String PICTURE_TAG = "#picture";
	public static final String VOICE_TAG = "#voice";

	public PushMessage(String text) {
		super(text);

	}

	public PushMessage(JSONObject json) {
		super(json);
	}

	/**
	 * Local field, not read from the JSON. ChatMessage copies it into localId.
	 */
	public int state = 0;

	public void setState(int state) {
		this.state = state;
	}

	public String getBottleId() {
		// Reads bottleid from a freshly parsed options part, so after resetOptions this no longer
		// finds one.
		return getOptions().getString("bottleid");
	}

	public int getState() {
		return state;
	}

	/**
	 * Replaces options with top 1 and room 0, dropping bottleid and any other entries.
	 */
	public void resetOptions() {
		this.setValue("options", "{'top':'1','room':'0'}");
	}

	public String getName() {
		return getString("name");
	}

	public List<MessagePart> getParts() {
		return JsonRecord.parseAttrList(getString("parts"));
	}

	public void setSendTime(String time) {
		this.setValue("sendtime", time);
	}

	public MessagePart getOptions() {
		// Parses the "options" string again on each call, so getBottleId and getRoom each parse it
		// once.
		return new MessagePart(getString("options"));

	}

	public int getRoom() {
		return getOptions().getInt("room");

	}

	public int getSex() {
		return getInt("sex");
	}

	/**
	 * Parsed once and cached in tagCache, so later changes to "tag" are not seen.
	 */
	public MessagePart getTag() {
		if (tagCache == null) {
			tagCache = new MessagePart(getString("tag"));
		}
		return tagCache;
	}

	public int getTagType() {
		return getTag().getInt("type");
	}

	public String getTaName() {
		return getString("taname");
	}

	public String getTagMessage() {
		return getTag().getString("msg");
	}

	public String getMsg() {
		return getString("msg");
	}

	public static Parser<PushMessage> creator() {
		return new Parser<PushMessage>() {

			@Override
			public PushMessage parse(JSONObject json) {
				return new PushMessage(json);
			}
		};
	}

	public int getMsgType() {
		return getInt("msgtype");
	}

	public String getSendTime() {
		return getString("sendtime");
	}

	/**
	 * Tag type 5 carries "||"-separated text in the tag msg, the same form ChatMessage reads from
	 * extra.
	 */
	public String getTagFirstPart() {
		if (getTagType() == 5) {
			String text = getTagMessage();
			// Splits on the literal "||", so "a||b" gives "a" and a text with no separator is
			// returned whole.
			return text.split("\\|\\|")[0];
		} else {
			return "";
		}
	}

	public String getTagSecondPart() {
		if (getTagType() == 5) {
			String[] parts = getTagMessage().split("\\|\\|");
			// "a||b" gives "b"; "a" alone gives "" instead of an out-of-range index.
			return parts.length > 1 ? parts[1] : "";
		} else {
			return "";
		}
	}

	/**
	 * An admin sender always gets the system prefix before msgtype is checked. Types 1, 0 and 2
	 * use name, and any other type falls back to msg.
	 */
	public String getDisplayText() {
		if (getTaName().equals("admin")) {
			return "系统提示：" + getMsg();
		}
		int messageType = getMsgType();
		if (messageType == 1) {
			// For example msgtype 1 with name X gives "X正在看你".
			return getName() + "正在看你";
		} else if (messageType == 0) {
			return getName() + "发了私信";
		} else if (messageType == 2) {
			return "收到“" + getName() + "”的瓶子";
		} else {
			return "系统提示：" + getMsg();
		}
	}

	/**
	 * Setting this back to null makes the next getTag parse "tag" again.
	 */
	public MessagePart tagCache;
}
