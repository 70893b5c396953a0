/*
 * A drop-down menu of strings shown in a PopupWindow. Items are added to a list that the inner
 * adapter reads, and the window is shown either anchored or at a position. A tap reports the row
 * index to the listener, records it as selectedIndex for highlighting, and closes the window.
 */
package app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.driftbottle.app.R;

import java.util.ArrayList;

public class PopupMenu implements AdapterView.OnItemClickListener {

    public static interface OnMenuItemClickListener {

        public void onItemSelected(int index);
    }

    public Context context;
    public ListView listView;
    public ArrayList<String> items;
    public PopupWindow popupWindow;
    public LayoutInflater inflater;
    /**
     * This row is drawn selected. It starts at 0, so the first item is highlighted before any
     * choice is made.
     */
    public int selectedIndex = 0;

    public OnMenuItemClickListener itemClickListener;

    public PopupMenu(Context context) {
        this.context = context;
        items = new ArrayList<String>(5);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.view_menu, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter());
        listView.setOnItemClickListener(this);
        // Width comes from the popmenu_width dimension; height wraps the list.
        int wid = context.getResources().getDimensionPixelSize(
                R.dimen.popmenu_width);
        popupWindow = new PopupWindow(rootView, wid,

                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent ColorDrawable gives the window a background without painting anything.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // selectedIndex changes only when a listener is set; without one, the tap just closes the
        // menu.
        if (itemClickListener != null) {
            itemClickListener.onItemSelected(position);
            selectedIndex = position;
        }
        dismiss();
    }

    public void setItemClickListener(OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Appends in order after any items already present; duplicates are kept.
     */
    public void addItems(String[] listItem) {
        for (String s : listItem) {
            items.add(s);
        }
    }

    public void addItem(String item) {
        items.add(item);
    }

    public void showAt(View anchor, int gravity, int xoff, int yoff) {
        popupWindow.showAtLocation(anchor, gravity, xoff, yoff);
    }

    public void showAsDropDown(View anchor) {
        // Shown 10 px right of the anchor and popmenu_yoff down. Focusable and outside-touchable
        // are set after showing, so update() is called to apply them to the open window.
        int yOffset = context.getResources().getDimensionPixelSize(
                R.dimen.popmenu_yoff);
        popupWindow.showAsDropDown(anchor, 10, yOffset);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * Same setup with a caller-supplied layout, which must contain a ListView with id listView, or
     * findViewById returns null and setAdapter throws.
     */
    public PopupMenu(Context context, int layoutId) {
        this.context = context;
        items = new ArrayList<String>(5);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(layoutId, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter());
        listView.setOnItemClickListener(this);
        int wid = context.getResources().getDimensionPixelSize(
                R.dimen.popmenu_width);
        popupWindow = new PopupWindow(rootView, wid,

                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

    public final class MenuAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses a MenuViewHolder tag to skip findViewById on recycled rows. setSelected is set in
         * both branches because a recycled row may carry the previous row's state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_menu_item, null);
                holder = new MenuViewHolder();
                convertView.setTag(holder);
                holder.label = (TextView) convertView
                        .findViewById(R.id.textView);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position));

            if (position == selectedIndex) {
                holder.label.setSelected(true);
            } else {
                holder.label.setSelected(false);
            }

            return convertView;
        }

        public final class MenuViewHolder {
            public TextView label;
        }
    }
}
