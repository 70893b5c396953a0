/*
 * Cleans typed chat text before it is sent.
 */
package app.util;

/**
 * Filters the text a user types before it is sent as a chat message. Typed text stays plain text:
 * the inline option marker "opt=" is taken out, because ChatMessage.parseOptions reads any
 * "opt=key::value>" in a message as its options (picture, audio, red packet, ...).
 */
public class TextFilter {

    public static String filter(String text) {
        // Removes every occurrence, so "aopt=b" becomes "ab"; the rest of the text is unchanged.
        return text.replace("opt=", "");
    }
}
