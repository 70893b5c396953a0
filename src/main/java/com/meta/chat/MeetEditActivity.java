/*
 * Lets the user type a subject, or fill it by tapping one of the tag views, and returns it to the
 * caller. The confirm button sends the text back under the extra subject with result code 1 and
 * closes the screen. Tapping a tag copies its text into the field and marks only that tag
 * selected. Tag ids come from tagViewIds, which is declared empty here, so both tag loops run zero
 * times.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.driftbottle.app.R;

import app.base.BaseActivity;

public class MeetEditActivity extends BaseActivity implements View.OnClickListener {
	public int[] tagViewIds = {};
	public EditText subjectEdit;

	@Override
	public boolean handleBack() {
		return false;
	}

	public static EditText getSubjectEdit(final MeetEditActivity instance) {
		return instance.subjectEdit;
	}

	@Override
	public void setupViews() {
		subjectEdit = (EditText) findViewById(R.id.et_subject);
		subjectEdit.setOnClickListener(this);
		for (int i = 0; i < tagViewIds.length; i ++) {
			((TextView) findViewById(tagViewIds[i])).setOnClickListener(this);
		}
		setTitle2("");
		setRightButton("", new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent();
				intent.putExtra("subject", getSubjectEdit(MeetEditActivity.this).getText().toString());
				setResult(1, intent);
				finish();
			}
		});
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_meet_edit);
	}

	@Override
	public void registerListeners() {
		// Keeps the soft keyboard shown while this screen is open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		}
		for (int i = 0; i < tagViewIds.length; i ++) {
			if (view.getId() == tagViewIds[i]) {
				// Copies the tag text and moves the cursor to its end, so further typing appends
				// to it.
				subjectEdit.setText("");
				subjectEdit.setText(((TextView) findViewById(tagViewIds[i])).getText().toString());
				subjectEdit.setSelection(((TextView) findViewById(tagViewIds[i])).getText().toString().length());
				setTagSelected((TextView) findViewById(tagViewIds[i]), true);
			} else {
				setTagSelected((TextView) findViewById(tagViewIds[i]), false);
			}
		}
	}

	public void setTagSelected(final TextView textView, final boolean selected) {
		if (selected) {
			textView.setSelected(true);
			textView.setTextColor(Color.parseColor(""));
		} else {
			textView.setSelected(false);
			textView.setTextColor(Color.parseColor(""));
		}
	}
}
