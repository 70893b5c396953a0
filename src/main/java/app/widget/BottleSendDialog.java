/*
 * Shows a list dialog of four bottle types and reports the chosen index to onTypeSelected.
 */
package app.widget;

import android.content.Context;

/**
 * Picks the kind of bottle to throw. The chosen index is the bottle type: 0 classic, 1 mood,
 * 2 rich, 3 question.
 */
public abstract class BottleSendDialog extends ListChoiceDialog {

	public BottleSendDialog(Context context) {
		super(context);
		setTitleText("扔瓶子");
		// The item order fixes the type numbers, so inserting an item renumbers every type after
		// it.
		setItems(new String[] { "经典瓶", "情绪瓶", "多金瓶", "提问瓶" }, new OnItemChosenListener() {
			@Override
			public void onItemChosen(int index, Object object) {
				onTypeSelected(index);
			}
		});
	}

	public abstract void onTypeSelected(int type);
}
