/*
 * Holds one chat message in public fields, filled from a push notification, from locally composed
 * text, or as a time-only marker. Setting the content also scans it for an inline opt= marker and
 * merges that marker into the options JSON. getOptions re-parses the options into a MessagePart on
 * every call, and the room, top, id, gold and message-type getters read from that parse. The
 * message JSON falls back to a text part built from the content, and contentType 5 messages split
 * extra into ||-separated parts.
 */
package app.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.util.Logger;
import app.util.NumberParser;

public class ChatMessage implements Comparable<ChatMessage> {
	public long createTime;
	public int contentType;
	public int sortLevel;
	/**
	 * Direction is 0 for messages built from a notification, 1 for locally composed ones, and 3
	 * for time markers from ofTime.
	 */
	public int direction;
	public String content;
	public String sender;
	public String attachment;
	public String extra;
	public String remark;
	/**
	 * Starts as an empty string, so parseOptions builds a fresh object instead of merging into
	 * one.
	 */
	public String optionsJson = "";
	public String messageJson;
	public int localId;
	public int sortOrder = 0;
	public int mediaType;
	public boolean selected = false;

	public ChatMessage() {

	}

	public ChatMessage(PushMessage notification) {
		try {
			setLocalId(notification.getState());
			setContentType(notification.getTagType());
			setSender(notification.getTaName());
			setDirection(0);
			setAttachment(notification.getName());
			setExtra(notification.getTagMessage());
			// Options are set before the content so that the opt= marker found by setContent is
			// merged into them.
			setOptionsJson(notification.getString("options"));
			setContent(notification.getMsg());
			setSortLevel(notification.getSex());
			setMessageJson(notification.getString("parts"));
			// Date.parse throws on unreadable sendtime, which ends up in the catch below with
			// every other field already set.
			setCreateTime(Date.parse(notification.getSendTime()));
		} catch (Exception ex) {
			Logger.verbose("httpTask", ex);
		}

	}

	/**
	 * Created with direction 1. The text goes into the message JSON as a quoted string.
	 */
	public ChatMessage(String sender, String attachment, String text) {
		this.setCreateTime(System.currentTimeMillis());
		this.setContent(text);
		this.setMediaType(0);
		this.setDirection(1);
		this.setSender(sender);
		this.setAttachment(attachment);
		// JSONObject.quote escapes the text and wraps it in double quotes, so quotes or newlines
		// in it stay valid inside the JSON.
		this.setMessageJson("{'type':'text','text':" + JSONObject.quote(text) + "}");
	}

	public ChatMessage(String sender, String attachment, String text, int type, int room, int top) {
		this.setCreateTime(System.currentTimeMillis());
		this.setContent(text);
		this.setMediaType(0);
		this.setDirection(1);
		this.setSender(sender);
		this.setAttachment(attachment);
		this.setSortLevel(type);
		// Room and top are stored as quoted strings inside the options JSON.
		this.setOptionsJson("{'room':'" + room + "','top':'" + top + "'}");
		this.setMessageJson("{'type':'text','text':" + JSONObject.quote(text) + "}");
	}

	/**
	 * Marker entry carrying only a time, with direction 3 and every other field at its default.
	 */
	public static ChatMessage ofTime(long time) {
		ChatMessage message = new ChatMessage();
		message.setCreateTime(time);
		message.setDirection(3);
		return message;
	}

	public String getRoom() {
		return getOptions().getString("room");
	}

	public String getChatroomId() {
		return getRoom();
	}

	public int getTop() {
		return getOptions().getInt("top");
	}

	public String getId() {
		return getOptions().getString("id");
	}

	public String getGold() {
		return getOptions().getString("gold");
	}

	public int getBottleType() {
		return getOptions().getInt("bottletype");
	}

	public int getArgs() {
		return getOptions().getInt("args");
	}

	public String getContent() {
		return content;
	}

	// Merges an inline "opt=key::value;key::value" marker from the content into the options JSON
	private void parseOptions() {
		// Matches opt= up to the first | or > after at least one character. Example: content "hi
		// opt=room::12;top::1>" gives option "room::12;top::1", which is rewritten to
		// "room':'12','top':'1" and wrapped as {'room':'12','top':'1'}.
		Pattern pattern = Pattern.compile("opt=[^>]+?[|>]");
		Matcher matcher = pattern.matcher(this.content);
		if (matcher.find()) {
			String option = matcher.group();
			option = option.substring(4, option.length() - 1).replaceAll("::", "':'").replaceAll(";", "','");
			// A longer existing object is merged by dropping its opening brace, so {'id':'3'}
			// becomes {'room':'12','top':'1','id':'3'}.
			if (optionsJson != null && optionsJson.length() > 3) {
				optionsJson = "{'" + option + "'," + optionsJson.substring(1);
			} else {
				optionsJson = "{'" + option + "'}";
			}
		}
	}

	/**
	 * Content must be non-null here, because parseOptions runs a matcher over it.
	 */
	public void setContent(String content) {
		this.content = content;
		parseOptions();
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public List<MessagePart> getParts() {
		return JsonRecord.parseAttrList(getMessageJson());
	}

	/**
	 * For contentType 5, extra holds ||-separated parts, so "a||b||7" yields "a", "b" and 7 from
	 * the three getters; other types give "" or 0.
	 */
	public String getFirstPart() {
		return getContentType() == 5 ? getExtra().split("\\|\\|")[0] : "";
	}

	public String getSecondPart() {
		if (getContentType() == 5) {
			String[] parts = getExtra().split("\\|\\|");
			return parts.length > 1 ? parts[1] : "";
		} else {
			return "";
		}
	}

	/**
	 * A missing third part gives 0; the text is parsed by NumberParser with 0 as its fallback
	 * argument.
	 */
	public int getThirdPartNumber() {
		if (getContentType() == 5) {
			String[] parts = getExtra().split("\\|\\|");
			return parts.length > 2 ? NumberParser.parseInt(parts[2], 0) : 0;
		} else {
			return 0;
		}
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int value) {
		this.mediaType = value;
	}

	/**
	 * A picture prefix gives 1, a voice prefix gives 2, and anything else gives 0; the prefixes
	 * come from PushMessage.
	 */
	public void detectMediaType() {
		if (getContent().startsWith(PushMessage.PICTURE_TAG)) {
			setMediaType(1);
		} else if (getContent().startsWith(PushMessage.VOICE_TAG)) {
			setMediaType(2);
		} else {
			setMediaType(0);
		}
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Every pair compares as equal, so a stable sort keeps the current order.
	 */
	public int compareTo(ChatMessage msg) {
		return 0;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentType() {
		return contentType;
	}

	/**
	 * Empty JSON is replaced by a text part built from the content and kept in the field, so later
	 * content changes do not rebuild it.
	 */
	public String getMessageJson() {
		if (TextUtils.isEmpty(messageJson)) {
			messageJson = "{'type':'text','text':" + JSONObject.quote(content) + "}";
		}
		return messageJson;
	}

	public void setMessageJson(String messageJson) {
		this.messageJson = messageJson;
	}

	public String getOptionsJson() {
		return optionsJson;
	}

	public void setOptionsJson(String options) {
		this.optionsJson = options;
	}

	/**
	 * Parses a new MessagePart from the options string on each call; changes to that object are
	 * not stored here.
	 */
	public MessagePart getOptions() {
		return new MessagePart(getOptionsJson());
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getSortLevel() {
		return sortLevel;
	}

	public void setSortLevel(int sortLevel) {
		this.sortLevel = sortLevel;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	/**
	 * Compares the options' utype with fixed names in order; any value not listed gives Text.
	 */
	public MessageType getMessageType() {
		if (getOptions().getString("utype").equals("sharebook")) {
			return MessageType.VoiceBook;
		}
		if (getOptions().getString("utype").equals("picture")) {
			return MessageType.Picture;
		}
		if (getOptions().getString("utype").equals("audio")) {
			return MessageType.Audio;
		}
		if (getOptions().getString("utype").equals("video")) {
			return MessageType.Video;
		}
		if (getOptions().getString("utype").equals("qa")) {
			return MessageType.QA;
		}
		if (getOptions().getString("utype").equals("redpack")) {
			return MessageType.Redpack;
		}
		return MessageType.Text;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Boolean isSelected() {
		return selected;
	}
}
