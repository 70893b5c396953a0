/*
 * Editable text field, built on CustomText, that mixes text with image emoticons and turns rich
 * content into plain text for the clipboard. insertText and deleteLastChar rebuild the whole
 * content and store it through setSuperText, while the selection helpers act on the Editable from
 * getText. insertEmoticon counts images against MAX_FACE_COUNT and onEmptyText resets that count;
 * cut, copy and paste go through toPlainText.
 */
package com.meta.chat.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 输入框
 *
 */
public class CustomEditText extends CustomText {
	public int emoticonCount;

	public CustomEditText(Context context) {
		this(context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLinksClickable(false);
	}

	@Override
	public boolean getDefaultEditable() {
		return true;
	}

	@Override
	public MovementMethod getDefaultMovementMethod() {
		return ArrowKeyMovementMethod.getInstance();
	}

	@Override
	public Editable getText() {
		return getSuperText();
	}

	/**
	 * @see android.widget.TextView#setText(CharSequence, BufferType)
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Any requested buffer type becomes EDITABLE, so the content stays an Editable that can be
		// changed in place, as the cut branch below does.
		super.setText(text, TextView.BufferType.EDITABLE);
	}

	// Selection methods
	/**
	 * Sets the cursor position in this EditText. This is just a shorthand for
	 * <code>Selection.setSelection(getText(), start)</code>.
	 * 
	 * @param start
	 *            The index of the position to set the selection
	 */
	public void setSelection(int start) {
		Selection.setSelection(getText(), start);
	}

	public void selectAllText() {
		Selection.selectAll(getText());
	}

	/**
	 * Sets the selection in this EditText. Calls <code>Selection.setSelection(getText(),
	 * start, stop)</code>.
	 * 
	 * @param start
	 *            Position in the text buffer where the selection starts
	 * @param stop
	 *            Position in the text buffer where the selection stops
	 */
	public void selectRange(int start, int stop) {
		Selection.setSelection(getText(), start, stop);
	}

	/**
	 * Extends the selection to the given index, keeping its start in place.
	 * 
	 * @param index
	 *            Position in the text buffer to extend the selection to
	 */
	public void extendSelection(int index) {
		Selection.extendSelection(getText(), index);
	}

	/**
	 * Inserts <code>text</code>.
	 * 
	 * @param text
	 *            Text to insert
	 */
	public void insertText(CharSequence text) {
		Editable content = getText();
		// Selection offsets are -1 when there is none; clamping to 0 then inserts at the start.
		int first = Math.max(getSelectionStart(), 0);
		CharSequence last = content.subSequence(Math.max(getSelectionEnd(), 0), content.length());
		SpannableStringBuilder ssb = new SpannableStringBuilder("");
		ssb.append(content.subSequence(0, first));
		ssb.append(text);
		// The selected range is replaced by text, e.g. content "abcd", selection 1 to 3 and text
		// "X" give "aXd" with newPos 2.
		int newPos = ssb.length();
		ssb.append(last);
		setSuperText(ssb);
		int length = getText().length();
		final int selectPosition = Math.min(newPos, length);
		setSelection(selectPosition);
	}

	/**
	 * 插入图片表情
	 * 
	 * @param imageResId
	 *            表情对应的图片资源
	 */
	public void insertEmoticon(int imageResId) {
		// The check is strict, so an insert still goes ahead when the count equals MAX_FACE_COUNT;
		// past that a short toast is shown and nothing is inserted.
		if(emoticonCount > MAX_FACE_COUNT){
			Toast.makeText(getContext(), "\u4f60\u53d1\u9001\u7684\u8868\u60c5\u8fc7\u591a", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			String imageText = getResources().getResourceEntryName(imageResId);
			// The emoticon goes in as an HTML img tag named after the resource entry, which
			// imageGetter turns into a drawable.
			insertText(Html.fromHtml("<img src=" + imageText + ">", imageGetter, null));
			// Counted only after a successful insert; an unknown resource id is skipped without
			// any message.
			emoticonCount++;
		} catch (Resources.NotFoundException e) {

		}

	}

	public void deleteLastChar() {
		SpannableStringBuilder ssb = new SpannableStringBuilder("");
		ssb.append(getText());
		if (ssb.length() > 0) {
			// Removes one char, which for an emoticon is its single placeholder character.
			ssb.delete(ssb.length() - 1, ssb.length());
			setSuperText(ssb);
			setSelection(ssb.length());
		}
	}

	@Override
	public void onEmptyText() {
		emoticonCount = 0;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {

		CharSequence prefText = getText();

		// Without focus the range is the whole text; with focus it is the selection ordered low to
		// high and clamped at 0.
		int min = 0;
		int max = prefText.length();
		if (isFocused()) {
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();

			min = Math.max(0, Math.min(selStart, selEnd));
			max = Math.max(0, Math.max(selStart, selEnd));
		}

		final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
				Context.CLIPBOARD_SERVICE);
		CharSequence copiedText;// 复制的内容
		switch (id) {
			case android.R.id.cut:
				// An empty selection means the whole text is cut.
				if (min == max) {
					min = 0;
					max = getText().length();
				}
				copiedText = getText().subSequence(min, max);
				clipboard.setText(toPlainText(copiedText));
				getText().delete(min, max);
				// Replaces what remains with its plain-text conversion, dropping its spans.
				setText(toPlainText(getText()));
				return true;
			case android.R.id.copy:
				if (min == max) {
					min = 0;
					max = getText().length();
				}
				copiedText = getText().subSequence(min, max);
				clipboard.setText(toPlainText(copiedText));
				return true;
			case android.R.id.paste:
				super.onTextContextMenuItem(id);
				// After the framework paste the content is re-read as plain text and cut to its
				// first 2000 characters, so a 2500-character result keeps 2000.
				String content = getTxt();
				if (content != null) {
					setText(content.subSequence(0, Math.min(2000, content.length())));
				}
				return true;
		}
		return super.onTextContextMenuItem(id);
	}

	private String toPlainText(CharSequence copiedText) {
		// Null input returns null; otherwise the text goes to HTML, its img tags are rewritten by
		// replaceImageTags, and the markup is parsed back to a string.
		if (copiedText == null)
			return null;
		// 当从图文混排的富文本转成字符串时不要只调用copiedText.toString，简单的说就是这样不行
		// 配置表情到Html的处理
		String html = replaceImageTags(Html.toHtml(new SpannedString(copiedText)));

		Spanned span = Html.fromHtml(html);
		String plainText = span.toString();
		if (plainText.length() > 0) {
			// Trims trailing padding: either one final space, or a space followed by two newlines,
			// e.g. "hi \n\n" becomes "hi".
			if (plainText.charAt(plainText.length() - 1) == ' ') {
				plainText = plainText.substring(0, plainText.length() - 1);
			} else if (plainText.length() > 2 && plainText.charAt(plainText.length() - 1) == '\n'
					&& plainText.charAt(plainText.length() - 2) == '\n'
					&& plainText.charAt(plainText.length() - 3) == ' ') {

				// 去掉末尾的空格和两个换行
				plainText = plainText.substring(0, plainText.length() - 3);
			}
		}

		return plainText;
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// Marquee mode throws; every other mode is passed to the superclass.
		if (where == TextUtils.TruncateAt.MARQUEE) {
			throw new IllegalArgumentException("EditText cannot use the ellipsize mode "
					+ "TextUtils.TruncateAt.MARQUEE");
		}
		super.setEllipsize(where);
	}

	public String getTxt() {
		return toPlainText(getText());
	}

}
