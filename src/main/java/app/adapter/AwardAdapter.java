/*
 * Shows award entries, each a map with "name" and "num" values, as rows of text with a delete
 * icon. getView reuses row views through an AwardHolder kept in the view tag. A delete tap removes
 * that entry from the list in awards and asks the list view to redraw. The list is held by
 * reference, so a removal also changes the list the caller passed in.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;

import java.util.List;
import java.util.Map;

public class AwardAdapter extends BaseAdapter {
    public List<Map<String, Object>> awards;
    public LayoutInflater inflater;

    public AwardAdapter(Context context, List<Map<String, Object>> awards) {
        this.inflater = LayoutInflater.from(context);
        this.awards = awards;
    }
    @Override
    public int getCount() {
        return awards.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AwardHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_award, null);
            holder = new AwardHolder();
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_del);
            holder.text = (TextView) convertView.findViewById(R.id.tv_award);
            convertView.setTag(holder);
        }
        else {
            holder = (AwardHolder) convertView.getTag();
        }

        // Each map must hold non-null "name" and "num" values, or toString throws; name "Cup" with
        // num 2 shows "CupX2".
        holder.text.setText(awards.get(position).get("name").toString() + "X" + awards.get(position).get("num").toString());
        // A new listener is set on every bind, so after notifyDataSetChanged each recycled row
        // captures its current position rather than an old one.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the position captured when this row was bound, then redraws the list.
                getAwards(AwardAdapter.this).remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public static class AwardHolder {
        public ImageView deleteButton;
        public TextView text;
    }

    /**
     * Returns the same list object the adapter draws from, as a raw List, so removing through it
     * changes what getCount reports.
     */
    public static List getAwards(AwardAdapter adapter) {
        return adapter.awards;
    }
}
