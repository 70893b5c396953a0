/*
 * Message kinds; ChatMessage.getMessageType maps option utype values onto seven of them.
 */
package app.model;

public enum MessageType {
	Text, Face, Picture, Audio, VoiceBook, Other_type, ToText, ToMore, QA,Redpack,Video,VideoCover
}
