/*
 * A TextView that builds its content from a list of MessagePart entries. It joins them into one
 * HTML string, parses it with Html.fromHtml, and then lays clickable, coloured spans over the user
 * mentions. Text parts go through convertText, which turns newlines into <br/> and turns
 * characters that pass a byte-range test into face image tags. Image parts become <img> tags, with
 * BASE_URL prefixed to relative sources. Images are resolved by the static FaceGetter, either from
 * a URL through ImageLoader or from a drawable resource of the same name, and decodeFaceTags maps
 * quoted four-hex-digit image tags back to single characters.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.config.ApiConfig;

import app.image.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.MessagePart;

import app.util.Logger;

/**
 * 可以显示表情和支持@的文本框
 */
public class RichText extends TextView {
    /**
     * Limit checked by appendFace against the running face count. Matches with counts 0 to 50 are
     * written, so the first 51 faces appear. Later matches are dropped entirely, written neither
     * as tags nor as text.
     */
    public static final int MAX_FACE_COUNT = 50;
    /** 上下文对象 */
    public Context context;
    /** 表情过滤正则 */
    public Pattern faceCodePattern;

    /**
     * Static and replaced by every constructor, so all instances share the getter holding the
     * context of the most recently constructed view. setText passes it to Html.fromHtml.
     */
    public static Html.ImageGetter imageGetter = null;
    public void reset() {
    }

    public RichText(Context context) {
        this(context, null);
    }

    public RichText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Matches the quoted form with exactly four hex digits and captures the digits; only
        // decodeFaceTags uses it.
        faceCodePattern = Pattern.compile("<img src=\"([0-9A-Fa-f]{4})\">");
        imageGetter = new FaceGetter(context);
    }

    public static class FaceGetter implements Html.ImageGetter {
        public Context context;

        public FaceGetter(Context context) {
            this.context = context;
        }

        /**
         * Sources starting with http are fetched through ImageLoader at 100 by 100 and drawn at 80
         * by 80. Anything else is looked up as a drawable resource name in this package and drawn
         * at its own size. A name with no resource resolves to id 0, whose lookup throws
         * Resources.NotFoundException, and an empty BitmapDrawable is returned instead.
         */
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable;
            try {
                Logger.info("RichText.class","FaceGetter.getDrawable() source= " + source);
                if (source.startsWith("http")) {
                    Bitmap bitmap = ImageLoader.getInstance(context).loadImage(source, 100, 100, 0, new ImageLoader.ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap, String source) {
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
                    drawable = new BitmapDrawable(bitmap);
                    drawable.setBounds(0, 0, 80, 80);
                } else {
                    int rid = context.getResources().getIdentifier(source,
                                                                   "drawable", context.getPackageName());
                    drawable = context.getResources().getDrawable(rid);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                       drawable.getIntrinsicHeight());
                }

            } catch (Resources.NotFoundException e) {
                drawable = new BitmapDrawable();
            }

            return drawable;
        }
    }

    /**
     * 将文本中的表情字符转换成html格式的表情
     *
     * @param useFace
     *            是否使用表情
     * @return 转化成HTML格式后的字符串
     */
    public String convertText(String str, boolean useFace) {
        // Null input returns null. Each character is handled on its own: a newline becomes <br/>,
        // and Basic Latin and half/full-width forms pass through unchanged. Any other character is
        // offered to appendFaceIfMatched with its bytes in the "unicode" charset, and if that
        // declines, the character is copied as is.
        if (str == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        char[] ch = null;
        Character.UnicodeBlock ub = null;
        int faceCount = 0;
        try {
            ch = str.toCharArray();
            for (int i = 0; i < ch.length; i++) {
                // 针对/n符号进行处理
                if (ch[i] == '\n') {
                    result.append("<br/>");
                    continue;
                }
                ub = Character.UnicodeBlock.of(ch[i]);
                // 针对英文字符
                if (ub == Character.UnicodeBlock.BASIC_LATIN) {
                    result.append(ch[i]);
                    // 针对半角转全角的符号
                } else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                    result.append(ch[i]);
                } else if (appendFaceIfMatched(String.valueOf(ch[i]).getBytes("unicode"), result, ch[i], useFace, faceCount))
                    faceCount++;
                else
                    result.append(ch[i]);
            }
        } catch (Exception e) {
        }

        // Also reached after an exception, which is swallowed, so the result may hold only the
        // characters before the one that failed.
        return result.toString();
    }

    /**
     * 判断给定的字符是否在表情字符中，如果在，将其追加到innerHtml中。
     *
     * @param byteUnicode
     *            需要判断的字符
     * @param innerHtml
     *            装载表情自定义标签的缓冲区
     * @param nowChar
     *            需要加入缓冲区的字符
     * @param useFace
     *            是否使用表情
     * @return 如果匹配成功，返回true，否则返回false。
     */
    private boolean appendFaceIfMatched(byte[] byteUnicode, StringBuilder innerHtml, char nowChar, boolean useFace, int faceCount) {

        // Only 2-byte or 4-byte encodings are considered. For 4 bytes the last two are taken in
        // reverse order; for 2 bytes they are taken as they are. unicode[0] selects an upper bound
        // from the table below, and unicode[1] must then fall between 1 and that bound.
        if (byteUnicode.length != 2 && byteUnicode.length != 4)
            return false;

        byte[] unicode = new byte[2];

        if (byteUnicode.length == 4) {
            unicode[0] = byteUnicode[3];
            unicode[1] = byteUnicode[2];
        } else {
            unicode[0] = byteUnicode[0];
            unicode[1] = byteUnicode[1];
        }

        int codeRange = 0;
        switch (unicode[0]) {
        case (byte) 0xe1: {
            codeRange = 90;
            break;
        }
        case (byte) 0xe0: {
            codeRange = 90;
            break;
        }
        case (byte) 0xe2: {
            codeRange = 83;
            break;
        }
        case (byte) 0xe3: {
            codeRange = 77;
            break;
        }
        case (byte) 0xe4: {
            codeRange = 76;
            break;
        }
        case (byte) 0xe5: {
            codeRange = 55;
            break;
        }
        default:
        }

        // Bytes are signed, so values of 0x80 and above are negative and fail the lower bound. A
        // unicode[0] that is not in the table leaves codeRange at 0, which no value can pass.
        if (unicode[1] < 1 || unicode[1] > codeRange)
            return false;
        appendFace(innerHtml, nowChar, useFace, faceCount);
        return true;
    }

    /**
     * 将给定的自定义表情标签字符追加到HTMLbuffer中，以备后续显示用
     */
    public static void appendFace(StringBuilder innerHtml, char nowChar, boolean useFace, int faceCount) {

        if (faceCount > MAX_FACE_COUNT)
            return;

        // When useFace is false, a fixed placeholder text is written instead of a tag. The tag
        // carries the character code in lowercase hex, without leading zeros and without quotes
        // around it.
        if (useFace) {
            innerHtml.append("<img src=");
            innerHtml.append(Integer.toHexString(nowChar));
            innerHtml.append(">");
        } else {
            innerHtml.append("[表情]");
        }
    }

    public OnPartClickListener partClickListener;

    public void setOnPartClickListener(OnPartClickListener listener) {
        partClickListener = listener;
    }

    /**
     * Skips the parts-based setText and stores the given text as an EDITABLE buffer.
     */
    public void setSuperText(CharSequence text) {
        super.setText(text, TextView.BufferType.EDITABLE);
    }

    public void setText(List<MessagePart> parts) {
        // Builds the HTML string part by part and records, for every user part, the range its span
        // will occupy in the parsed text. The spans can only be placed after the whole string has
        // been parsed once with the image getter. Each recorded offset costs a fresh Html.fromHtml
        // parse of the text so far.
        Map<MessagePart, int[]> userInfoMap = new HashMap<MessagePart, int[]>();

        String text = "";
        int begIndex = 0;
        int endIndex;

        for (MessagePart p : parts) {
            String partType = p.getString("type");
            String subtext = p.getString("text");

            if (partType.equals("user")) {
                subtext = " @" + subtext + " ";
                // Offsets are counted in the text Html.fromHtml makes, the one the spans are set
                // on. Example: "bob" after the text "hi" gives "hi @bob ", so begIndex is 2,
                // endIndex is 7 and the span [2,7) covers " @bob" without the trailing space.
                endIndex = Html.fromHtml(text + TextUtils.htmlEncode(subtext.substring(0, subtext.length() - 1))).length();
                userInfoMap.put(p, new int[]{begIndex, endIndex});
                subtext = TextUtils.htmlEncode(subtext);
            } else if (partType.equals("text")) {
                // Text is HTML-escaped first, so any markup in it shows literally; it is then
                // converted, so only the tags made by appendFace act as markup.
                subtext = convertText(subtext == null ? null : TextUtils.htmlEncode(subtext), true);
            } else if (partType.equals("image")) {
                String src = p.getString("src");
                if (src.length() > 0) {
                    // Absolute http or https sources are used as given, and others get BASE_URL in
                    // front; both are then escaped for the attribute.
                    if (src.startsWith("http://") || src.startsWith("https://"))
                        subtext = "<img src=\"" + TextUtils.htmlEncode(src) + "\">";
                    else
                        subtext = "<img src=\"" + TextUtils.htmlEncode(ApiConfig.BASE_URL + src) + "\">";
                }
            }

            text += subtext;
            // The next part's offsets start where this part's parsed text ends.
            begIndex = Html.fromHtml(text).length();
        }

        SpannableString ss = new SpannableString(Html.fromHtml(text, RichText.imageGetter, null));

        int begin, end, color;
        // Each mention has its own range, so the HashMap's iteration order does not matter. The
        // colour defaults to blue, and a listener chooses it per part.
        for (MessagePart part: userInfoMap.keySet()) {
            begin = userInfoMap.get(part)[0];
            end = userInfoMap.get(part)[1];

            if (part.getString("type").equals("user")) {
                ss.setSpan(createUserSpan(part), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                color = Color.BLUE;
                if (partClickListener != null)
                    color = partClickListener.getPartColor(part);
                ss.setSpan(new ForegroundColorSpan(color), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // LinkMovementMethod passes taps on to the ClickableSpans; without it, the mentions would
        // not respond. The setText call below uses TextView's CharSequence overload.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(ss);
    }

    /**
     * The listener is read at click time, so a listener set after setText still receives the
     * click. With no listener, the tap does nothing.
     */
    public ClickableSpan createUserSpan(final MessagePart part) {
        return new ClickableSpan() {
            @Override
            public void onClick(View v) {
                if (getPartClickListener(RichText.this) != null)
                    getPartClickListener(RichText.this).onPartClick(part);
            }
        };
    }

    public static OnPartClickListener getPartClickListener(RichText view) {
        return view.partClickListener;
    }

    public ImageSpan createImageSpan(MessagePart part) {
        String src;

        // Uses the same address rule as setText. The drawable is sized to the loaded bitmap's
        // intrinsic size.
        src = part.getString("src");
        // BASE_URL is prefixed only to relative addresses.
        if (!src.startsWith("http://") && !src.startsWith("https://"))
            src = ApiConfig.BASE_URL + src;

        Bitmap bitmap = ImageLoader.getInstance(context).loadImage(src, 100, 100, 0, new ImageLoader.ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, String source) {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        Drawable d = new BitmapDrawable(bitmap);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        return new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
    }

    /**
     * getPartColor is asked for each mention during setText, and onPartClick fires when a mention
     * is tapped.
     */
    public static interface OnPartClickListener {
        int getPartColor(MessagePart p);
        void onPartClick(MessagePart p);
    }

    /**
     * 将给定字符串中的自定义表情HTML标签解析为表情字符
     */
    public String decodeFaceTags(String text) {

        // Null or empty text comes back unchanged. The four hex digits of each found tag become
        // one char: a tag holding 00e9 becomes the character U+00E9. String.replace swaps every
        // copy of that exact tag while the matcher keeps scanning the original string. Finally,
        // any one-letter opening or closing tag, such as <b> or </b>, is removed.
        String result = text;
        if (result == null || result.equals(""))
            return result;

        Matcher m = faceCodePattern.matcher(result);
        while (m.find()) {
            String aFace = m.group(1);
            int faceCode = Integer.parseInt(aFace, 16);

            String charStr = String.valueOf((char) faceCode);
            String matchStr = m.group();
            result = result.replace(matchStr, charStr);
        }

        result = result.replaceAll("<[a-zA-Z]>", "");
        result = result.replaceAll("</[a-zA-Z]>", "");

        return result;
    }

}
