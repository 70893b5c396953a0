/*
 * Same list-choice dialog built as a MessageDialog body, but rows are inflated from
 * dialog_list_long_item. Tapping a row passes its position and object to the optional listener,
 * then dismisses.
 */
package app.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;

public class LongListChoiceDialog extends MessageDialog {
    public interface OnLongItemChosenListener {
        void onItemChosen(int index, Object object);
    }

    public LongListChoiceDialog(Context ctx) {
        super(ctx);
    }

    public LongListChoiceDialog(Context ctx, boolean cancelable) {
        super(ctx, cancelable);
    }

    public LongListChoiceDialog(Context ctx, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(ctx, cancelable, cancelListener);
    }

    public Object[] items;
    public OnLongItemChosenListener listener;

    /**
     * Chainable setter. Call it before the body list is shown, because the adapter reads
     * items.length and items[position] directly, and a null array or element throws.
     */
    public LongListChoiceDialog setItems(Object[] items, OnLongItemChosenListener listener) {
        this.items = items;
        this.listener = listener;
        return this;
    }

    @Override
    public View createBodyView() {
        ListView list = (ListView) inflater.inflate(R.layout.dialog_list, null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items directly, as getItemId returns the position itself.
                if (listener != null) listener.onItemChosen(position, items[position]);
                // Dismissal follows the callback, so the listener runs while the dialog is still
                // showing.
                dismiss();
            }
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only a missing convertView is inflated; reused rows keep their view and get the
                // new text.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dialog_list_long_item, null);
                }
                TextView itemText = (TextView) convertView.findViewById(R.id.text_item);
                itemText.setText(items[position].toString());
                return convertView;
            }
        });

        return list;
    }

}
