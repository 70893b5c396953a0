/*
 * A TextView that keeps the caller's text unchanged and displays an HTML rendering of it, in which
 * newlines become line breaks and selected non-Latin characters become image tags or a
 * placeholder. setText stores the raw text in rawText, which getText returns, and hands a
 * converted copy through applyLinks and emojiToSpanned to the superclass. Html.fromHtml resolves
 * image tags through the shared DrawableGetter, which looks up a drawable resource by name.
 * replaceImageTags goes the other way, turning quoted four-hex-digit image tags back into
 * characters. setSuperText and getSuperText reach the displayed buffer directly.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对TextView进行了简单包装，可以识别表情
 */
public class CustomText extends TextView {
    /**
     * Static and shared by all instances: each constructor replaces it with a getter for its own
     * context.
     */
    public static Html.ImageGetter imageGetter;

    /**
     * Static; holds the context of the most recently constructed instance.
     */
    public static Context appContext;


    public CustomText(Context context) {
        this(context, null);
    }

    public CustomText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;
        // Captures the four hex digits of a tag written exactly as <img src="XXXX"> with the
        // quotes. replaceImageTags reads that capture.
        imagePattern = Pattern.compile("<img src=\"([0-9A-Fa-f]{4})\">");
        imageGetter = new DrawableGetter(context);
    }

    public Pattern imagePattern;

    // No initializer: TextView's constructor sets it through setText before initializers run.
    public CharSequence rawText;

    /**
     * Returns the text as passed to setText, not the converted spans on screen; getSuperText gives
     * the displayed buffer.
     */
    @Override
    public CharSequence getText() {
        return rawText;

    }

    /**
     * Skips all conversion and uses an editable buffer, which is what the cast in getSuperText
     * expects.
     */
    public void setSuperText(CharSequence text) {
        super.setText(text, BufferType.EDITABLE);

    }

    /**
     * The cast only holds when the displayed text was set with an editable buffer type.
     */
    public Editable getSuperText() {
        return (Editable) super.getText();
    }


    public void setText(String content) {
        setText(content, BufferType.NORMAL);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // setText can run from the TextView constructor before this class's constructor body has
        // assigned the getter, so one is built here if still missing.
        if (imageGetter == null)
            imageGetter = new DrawableGetter(this.appContext);

        rawText = text;
        // Null or an empty String is shown as is, after the onEmptyText hook; it never reaches the
        // HTML conversion.
        if (rawText == null || rawText.equals("")) {
            onEmptyText();
            super.setText(rawText, type);
        } else {
            CharSequence trasferingText = applyLinks(rawText.toString());

            super.setText(trasferingText, type);
            // When enabled and the buffer is editable, the caret is moved to the end of the new
            // text.
            if(this.isEnabled()){
                CharSequence seq= super.getText();
                if(seq instanceof Editable)
                {
                    Editable edit = (Editable)seq;
                    Selection.setSelection(edit,edit.length());
                }
            }
        }

    }

    /**
     * Only when links are clickable does this change link handling. Text containing "<a" relies on
     * its HTML anchors, so auto-linking is turned off and LinkMovementMethod handles taps; other
     * text gets auto-link detection. The conversion result is returned either way.
     */
    private Spanned applyLinks(String txt) {
        if (this.getLinksClickable()) {
            if (txt.indexOf("<a") != -1) {
                this.setAutoLinkMask(0);
                this.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // web URLs, phone numbers and map addresses
                this.setAutoLinkMask(13);
            }
        }
        return emojiToSpanned(txt, true);
    }

    /**
     * Builds an HTML string one char at a time, then parses it. Basic Latin and half/full-width
     * forms are copied unescaped, so markup such as <a> or <b> in the input survives into
     * Html.fromHtml. Every other char is encoded to UTF-16 bytes and tested by appendEmojiIfMatch.
     * Unmatched chars are copied. If an exception is thrown, the loop stops and only the part
     * built so far is rendered. Returns null for null input.
     */
    public Spanned emojiToSpanned(String txt, boolean plain) {
        if (txt == null) return null;
        StringBuilder sb = new StringBuilder();
        try {
            int faceCount = 0;
            char[] _char = txt.toCharArray();
            byte[] _bt;
            for (int i = 0; i < _char.length; i++) {

                if(_char[i]=='\n'){
                    sb.append("<br/>");
                    continue;
                }
                Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(_char[i]);
                if (unicodeBlock == Character.UnicodeBlock.BASIC_LATIN) {
                    sb.append(_char[i]);
                    continue;
                } else if (unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                    sb.append(_char[i]);
                    continue;
                }
                String _s = String.valueOf(_char[i]);
                // The two encodings may give 2 or 4 bytes for one char; appendEmojiIfMatch accepts
                // both lengths.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    _bt = _s.getBytes("UnicodeBigUnmarked");
                else
                    _bt = _s.getBytes("unicode");

                // faceCount counts every match. appendEmoji writes nothing once the count passes
                // MAX_FACE_COUNT, yet the char still counts as matched, so from the 52nd match on
                // (faceCount 51) such chars are dropped from the output.
                if (appendEmojiIfMatch(_bt, sb, _char[i], plain, faceCount))
                    faceCount++;
                else
                    sb.append(_char[i]);

            }
        } catch (Exception e) {
        }
        String htmlText = sb.toString();
        return Html.fromHtml(htmlText, imageGetter, null);
    }

    /**
     * Takes two bytes: both bytes of a 2-byte array in order, or bytes 3 then 2 of a 4-byte array.
     * The first byte picks a case and the second must fall in that case's range, starting at 1.
     * Java bytes are signed, so second bytes of 0x80 or more are negative and never match.
     * Example: bytes {-30, 0x10} give case -30, and 0x10 lies in 1..0x53, so the char is a match.
     */
    private boolean appendEmojiIfMatch(byte[] _bt, StringBuilder sb, char _s, boolean plain, int faceCount) {
        if (_bt.length == 2 || _bt.length == 4) {
            byte[] bt = new byte[2];
            if (_bt.length == 4) {
                bt[0] = _bt[3];
                bt[1] = _bt[2];
            } else {
                bt[0] = _bt[0];
                bt[1] = _bt[1];
            }
            switch (bt[0]) {
                case -30:
                    if (bt[1] >= 1 && bt[1] <= 0x53) {
                        appendEmoji(sb, _s, plain, faceCount);
                        return true;
                    }
                    return false;
                case -29:
                    if (bt[1] >= 1 && bt[1] <= 0x4D) {
                        appendEmoji(sb, _s, plain, faceCount);
                        return true;
                    }
                case -28:
                    if (bt[1] >= 1 && bt[1] <= 0x4C) {
                        appendEmoji(sb, _s, plain, faceCount);
                        return true;
                    }
                    return false;
                case -27:
                    if (bt[1] >= 1 && bt[1] <= 0x37) {
                        appendEmoji(sb, _s, plain, faceCount);
                        return true;
                    }
                    return false;
                case -32:
                case -31:
                    if (bt[1] >= 1 && bt[1] <= 0x5A) {
                        appendEmoji(sb, _s, plain, faceCount);
                        return true;
                    }
                    return false;
            }
        }
        // Arrays of any other length never match.
        return false;
    }

    /**
     * Hook for subclasses; it runs before empty or null text is passed to the superclass.
     */
    public void onEmptyText() {

    }

    public final static int MAX_FACE_COUNT = 50;

    /**
     * With plain set, this writes an unquoted tag with the char's lowercase, unpadded hex value,
     * e.g. char 0xe001 gives <img src=e001>, and Html.fromHtml passes "e001" to the image getter.
     * Otherwise it writes the placeholder text. Nothing is written once faceCount is above
     * MAX_FACE_COUNT.
     */
    public static void appendEmoji(StringBuilder sb, char str, boolean plain, int faceCount) {
        if(faceCount>MAX_FACE_COUNT)
            return;
        if (plain) {
            sb.append("<img src=")
                    .append(Integer.toHexString(str))
                    .append(">");
        } else {
            sb.append("[表情]");
        }


    }

    /**
     * Treats each image source as the name of a drawable in the app's own package.
     */
    public static class DrawableGetter implements Html.ImageGetter {
        public Context context;

        public DrawableGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            try {

                // getIdentifier returns 0 for an unknown name, and loading id 0 throws
                // NotFoundException, which the catch turns into an empty BitmapDrawable.
                int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(id);
                // Html image spans need bounds; the drawable's intrinsic size is used.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                return drawable;
            } catch (Resources.NotFoundException e) {
                return new BitmapDrawable();
            }
        }
    }

    /**
     * Null or empty input is returned unchanged. Each quoted tag is replaced by the single char
     * its hex encodes, e.g. <img src="e001"> becomes char 0xe001. String.replace swaps every copy
     * of that exact tag at once. Then every one-letter tag such as <b> or </i> is removed.
     */
    public String replaceImageTags(String replyContent) {
        if (replyContent == null || replyContent.equals("")) return replyContent;
        final Matcher matcher = imagePattern.matcher(replyContent);
        while (matcher.find()) {
            int cd = Integer.parseInt(matcher.group(1), 0x10);
            String src = String.valueOf(((char) cd));
            replyContent = replyContent.replace(matcher.group(), src);
        }
        replyContent = replyContent.replaceAll("<[a-zA-Z]>", "").replaceAll("</[a-zA-Z]>", "");
        return replyContent;
    }


}
