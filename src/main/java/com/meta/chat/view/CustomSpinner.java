/*
 * Spinner whose click opens a ListChoiceDialog listing the adapter's items under a settable title,
 * in place of the standard dropdown, and selects the chosen position.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.widget.ListChoiceDialog;

/**
 * 照成Spinner 的标准样式
 */
public class CustomSpinner extends Spinner {

	public Context context;

	@Override
	public boolean performClick() {
		showItemsDialog(context);
		// Returns true as handled without calling the superclass, so the built-in popup does not
		// open.
		return true;
	}

	public String title = "\u63d0\u793a";

	public void setItemsTitle(String title) {
		this.title = title;
	}

	private void showItemsDialog(Context c) {
		ListChoiceDialog dialog = new ListChoiceDialog(c);
		// Items are copied from the adapter on each click, so adapter changes appear the next time
		// the dialog opens.
		Object[] items = new Object[getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getAdapter().getItem(i);
		}
		dialog.setItems(items, new ListChoiceDialog.OnItemChosenListener() {

			@Override
			public void onItemChosen(int which, Object item) {
				CustomSpinner.this.setSelection(which);
			}
		});
		// Concatenation turns a null title into the text "null".
		dialog.setTitleText("" + title);
		dialog.show();
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public CustomSpinner(Context context) {
		super(context);
		this.context = context;

	}

}
